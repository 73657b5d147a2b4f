package fr.zalritia.commons.activities.configurationsNew.windows.commons;

import android.app.Activity;

import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;

/**
 * The sellers' NFC badges page of the phone configuration.
 */
public class PhoneConfigBadgesNFCWindow extends ConfigBadgesNFCWindow {

    public PhoneConfigBadgesNFCWindow(Activity activity, ConfigurationWindowManager windowManager) {
        super(activity, windowManager);
    }
}
