/*
 * Wraps YesNoPopupNice so a question is built together with its activity and shown later by
 * show(); the listener is handed straight to the inner popup.
 */
package fr.zalritia.commons.activities.phone.popup;

import android.app.Activity;

import fr.zalritia.commons.popup.communication.YesNoPopupNice;

/**
 * Yes/no question of the phone screens, shown on the given activity.
 */
public class PhoneYesNoPopup {

    private final Activity activity;
    private final YesNoPopupNice popup;

    public PhoneYesNoPopup(Activity activity, String question) {
        this.activity = activity;
        this.popup = new YesNoPopupNice(question);
    }

    public void setOnValidateListener(YesNoPopupNice.OnPopupValidatedListener listener) {
        popup.setOnValidateListener(listener);
    }

    public void show() {
        popup.show(activity);
    }
}
