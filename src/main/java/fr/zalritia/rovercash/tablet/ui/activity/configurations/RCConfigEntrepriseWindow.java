/*
 * Company settings window for the application, reached from the certification window; every
 * behaviour comes from ConfigEntrepriseWindow.
 */
package fr.zalritia.rovercash.tablet.ui.activity.configurations;

import android.app.Activity;

import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.commons.activities.configurationsNew.windows.commons.ConfigEntrepriseWindow;

/**
 * The application's company settings: the shared window as it is.
 */
public class RCConfigEntrepriseWindow extends ConfigEntrepriseWindow {

    public RCConfigEntrepriseWindow(Activity activity, ConfigurationWindowManager windowManager) {
        super(activity, windowManager);
    }
}
