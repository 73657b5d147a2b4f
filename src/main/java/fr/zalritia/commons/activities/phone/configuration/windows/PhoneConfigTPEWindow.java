/*
 * Reuses the shared payment terminal configuration page on the phone without adding behaviour.
 */
package fr.zalritia.commons.activities.phone.configuration.windows;

import android.app.Activity;

import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.commons.activities.configurationsNew.windows.commons.ConfigTPEWindowNew;

/**
 * The payment terminals page of the phone configuration.
 */
public class PhoneConfigTPEWindow extends ConfigTPEWindowNew {

    /**
     * The activity, window manager and profondeur go unchanged to ConfigTPEWindowNew.
     */
    public PhoneConfigTPEWindow(Activity activity, ConfigurationWindowManager windowManager, int profondeur) {
        super(activity, windowManager, profondeur);
    }
}
