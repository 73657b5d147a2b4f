package fr.zalritia.commons.popup;

import android.graphics.drawable.Drawable;

/** A row of a TrackingPopup: its label, its icon (may be null) and its action. */
public class TrackingPopupLine {

    private final String libelle;
    private final Drawable icon;
    private final TrackingPopupLink action;

    public TrackingPopupLine(String libelle, Drawable icon, TrackingPopupLink action) {
        this.libelle = libelle;
        this.icon = icon;
        this.action = action;
    }

    public String getLibelle() {
        return libelle;
    }

    public Drawable getIcon() {
        return icon;
    }

    public TrackingPopupLink getAction() {
        return action;
    }
}
