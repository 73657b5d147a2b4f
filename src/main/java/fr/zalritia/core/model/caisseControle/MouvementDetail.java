package fr.zalritia.core.model.caisseControle;

/* SKELETON */
public class MouvementDetail {
}
