package fr.zalritia.core.model.payment;

/* SKELETON */
public class ReglementIdentity {
}
