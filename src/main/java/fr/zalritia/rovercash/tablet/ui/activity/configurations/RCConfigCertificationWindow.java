/*
 * Makes the certification window's company link open the application's company window instead of
 * the shared one. Everything else comes from ConfigCertificationWindow.
 */
package fr.zalritia.rovercash.tablet.ui.activity.configurations;

import android.app.Activity;

import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.commons.activities.configurationsNew.windows.ConfigCertificationWindow;
import fr.zalritia.commons.activities.configurationsNew.windows.commons.ConfigEntrepriseWindow;

/**
 * NF525 certification settings; their company link opens the application's company window.
 */
public class RCConfigCertificationWindow extends ConfigCertificationWindow {

    public RCConfigCertificationWindow(Activity activity, int priority, ConfigurationWindowManager windowManager) {
        super(activity, priority, windowManager);
    }

    @Override
    protected ConfigEntrepriseWindow getEntrepriseWindow() {
        // Built from the same activity and window manager, so the company window opens within the
        // same configuration screen.
        return new RCConfigEntrepriseWindow(getActivity(), getWindowManager());
    }
}
