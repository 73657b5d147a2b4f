package fr.zalritia.core.model.articles;

/* SKELETON */
public class LMBArticlesValorisations {
}
