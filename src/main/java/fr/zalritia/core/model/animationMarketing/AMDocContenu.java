package fr.zalritia.core.model.animationMarketing;

/* SKELETON */
public class AMDocContenu {
}
