package fr.zalritia.rovercash.smartphone.ui.activity.configuration_new.windows;

import android.app.Activity;

import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.rovercash.tablet.ui.activity.configurations.RCConfigCatalogueWindow;

/**
 * Catalogue page of the phone settings: the same settings as on tablet.
 */
public class RCPhoneConfigCatalogueWindow extends RCConfigCatalogueWindow {

    public RCPhoneConfigCatalogueWindow(Activity activity, ConfigurationWindowManager configurationActivity) {
        super(activity, configurationActivity);
    }
}
