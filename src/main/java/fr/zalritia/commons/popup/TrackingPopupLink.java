package fr.zalritia.commons.popup;

/** The action of a TrackingPopup row. */
public interface TrackingPopupLink {
    void onClick();
}
