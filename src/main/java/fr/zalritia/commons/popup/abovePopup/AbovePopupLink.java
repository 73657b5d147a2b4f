package fr.zalritia.commons.popup.abovePopup;

/** The action of an AbovePopup row. */
public interface AbovePopupLink {
    void onClick();
}
