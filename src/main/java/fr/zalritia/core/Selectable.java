package fr.zalritia.core;

import android.content.Context;

/**
 * Élément proposé dans une liste de choix : son libellé et l'id qui le distingue.
 */
public interface Selectable {
	String getLabel(Context context);

	/** An element without an id of its own is told apart by its identity. */
	default long getId() {
		return hashCode();
	}
}
