package fr.zalritia.commons.popup.communication;

import android.text.Spanned;

/** The message popup of the phone screens: the title comes first; cancellable tells if it can be closed without validating. */
public class PhoneMessagePopup extends MessagePopupNice {

    public PhoneMessagePopup(String title, Spanned message) {
        super(message, title);
    }

    public PhoneMessagePopup(String title, String message, boolean cancellable) {
        super(message, title);
        setCancellable(cancellable);
    }
}
