package fr.zalritia.core.model.document;

import fr.zalritia.core.model.caracteristique.ModelArticleCarac;

/* SKELETON */
public class DocLineCarac extends ModelArticleCarac {
}
