package fr.zalritia.core.model.animationMarketing;

/* SKELETON */
public class AMDoc {
    public enum Attribut { ART_CATEG, CLIENT_CARAC, REF_INTERNE_ARTICLE, PROMOTION, OPTION_PERSO, CARAC }
}
