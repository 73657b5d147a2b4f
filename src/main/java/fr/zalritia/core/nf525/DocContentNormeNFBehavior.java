package fr.zalritia.core.nf525;

public interface DocContentNormeNFBehavior {
}
