package fr.zalritia.core.model.terminalCaisse;

/* SKELETON */
public class TiroirCaisseMoveType {
    public enum MOUVEMENT_TYPE { ouverture, fermeture, apport, prelevement, correction, erreur, reglement }
}
