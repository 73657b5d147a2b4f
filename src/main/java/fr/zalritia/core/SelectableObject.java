package fr.zalritia.core;

import android.content.Context;

/**
 * Élément cochable d'une liste à choix multiples, qui garde son état coché.
 */
public abstract class SelectableObject {

	private boolean selected = false;

	public abstract String getLib(Context context);

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
