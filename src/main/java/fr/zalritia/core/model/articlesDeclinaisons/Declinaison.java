package fr.zalritia.core.model.articlesDeclinaisons;

/* SKELETON */
public class Declinaison {
}
