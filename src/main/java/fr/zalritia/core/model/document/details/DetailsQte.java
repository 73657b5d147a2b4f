package fr.zalritia.core.model.document.details;



/* SKELETON */
public class DetailsQte  {
}
