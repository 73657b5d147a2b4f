package fr.zalritia.core.model.MetaFilter;



/* SKELETON */
public class ArticleFilters  {
}
