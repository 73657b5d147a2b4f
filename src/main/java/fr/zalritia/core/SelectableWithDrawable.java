package fr.zalritia.core;

/**
 * Choix affiché avec une icône.
 */
public interface SelectableWithDrawable extends Selectable {
	int getDrawableID();
}
