/*
 * Certification page of the phone settings, reusing the tablet certification window and passing it
 * the certification string resource together with the activity and window manager.
 */
package fr.zalritia.rovercash.smartphone.ui.activity.configuration_new.windows;

import android.app.Activity;

import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.configurations.RCConfigCertificationWindow;

/**
 * Certification page of the phone settings: the same window as on tablet.
 */
public class RCPhoneCertificationWindow extends RCConfigCertificationWindow {

    /**
     * The string resource is the only argument this class adds; the rest goes to the tablet window
     * unchanged.
     */
    public RCPhoneCertificationWindow(Activity activity, ConfigurationWindowManager configurationActivity) {
        super(activity, R.string.config_certification, configurationActivity);
    }
}
