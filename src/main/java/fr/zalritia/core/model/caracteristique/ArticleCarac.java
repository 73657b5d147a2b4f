package fr.zalritia.core.model.caracteristique;



/* SKELETON */
public class ArticleCarac extends ModelArticleCarac {
}
