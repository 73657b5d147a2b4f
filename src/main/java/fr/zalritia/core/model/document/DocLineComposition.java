package fr.zalritia.core.model.document;



/* SKELETON */
public class DocLineComposition  {
}
