package fr.zalritia.core;

import android.content.Context;

/**
 * Élément proposé dans une liste de choix : son libellé et l'id qui le distingue.
 */
public interface Selectable {
	String getLabel(Context context);

	long getId();
}
