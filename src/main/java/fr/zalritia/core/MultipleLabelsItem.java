package fr.zalritia.core;

import android.content.Context;

/**
 * Objet à deux libellés : une clé fixe (getLabel) et son texte traduit (getDisplayableLabel).
 */
public interface MultipleLabelsItem {
	String getLabel();

	String getDisplayableLabel(Context context);
}
