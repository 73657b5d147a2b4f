package fr.zalritia.core.model.articles.liaisons;



/* SKELETON */
public class ArticleLinkedObject  {
}
