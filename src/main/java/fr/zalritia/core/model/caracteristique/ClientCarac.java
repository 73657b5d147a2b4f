package fr.zalritia.core.model.caracteristique;



/* SKELETON */
public class ClientCarac extends ModelCarac {
}
