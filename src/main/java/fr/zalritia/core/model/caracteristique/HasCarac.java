package fr.zalritia.core.model.caracteristique;



/* SKELETON */
public interface HasCarac<CARAC> {
}
