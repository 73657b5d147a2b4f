package fr.zalritia.core.model.document;



/* SKELETON */
public abstract class OnResultAddDocLine  {
}
