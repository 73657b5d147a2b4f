/*
 * Reuses the shared company configuration page on the phone without changing its behaviour.
 */
package fr.zalritia.commons.activities.phone.configuration.windows;

import android.app.Activity;

import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.commons.activities.configurationsNew.windows.commons.ConfigEntrepriseWindow;

/**
 * The company page of the phone configuration.
 */
public class PhoneConfigEntrepriseWindow extends ConfigEntrepriseWindow {

    /**
     * Both arguments go unchanged to ConfigEntrepriseWindow.
     */
    public PhoneConfigEntrepriseWindow(Activity activity, ConfigurationWindowManager windowManager) {
        super(activity, windowManager);
    }
}
