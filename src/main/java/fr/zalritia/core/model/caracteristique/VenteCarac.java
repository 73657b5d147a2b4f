package fr.zalritia.core.model.caracteristique;



/* SKELETON */
public class VenteCarac extends ModelCarac {
}
