/*
 * Reuses the shared RFID reader configuration page on the phone without adding behaviour.
 */
package fr.zalritia.commons.activities.phone.configuration.windows;

import android.app.Activity;

import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.commons.activities.configurationsNew.windows.commons.ConfigRFIDWindow;

/**
 * The RFID reader page of the phone configuration.
 */
public class PhoneConfigRFIDWindow extends ConfigRFIDWindow {

    /**
     * The activity, window manager and profondeur go unchanged to ConfigRFIDWindow.
     */
    public PhoneConfigRFIDWindow(Activity activity, ConfigurationWindowManager windowManager, int profondeur) {
        super(activity, windowManager, profondeur);
    }
}
