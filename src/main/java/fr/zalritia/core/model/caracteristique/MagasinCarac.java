package fr.zalritia.core.model.caracteristique;



/* SKELETON */
public class MagasinCarac  {
}
