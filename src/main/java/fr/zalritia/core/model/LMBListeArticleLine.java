package fr.zalritia.core.model;

/* SKELETON */
public class LMBListeArticleLine {
}
