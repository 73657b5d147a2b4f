/*
 * Preferences page of the phone settings. The preferences string is passed as the title, and the
 * page's windows come from the PreferencesGenerales interface, so phone and tablet list the same
 * preference windows.
 */
package fr.zalritia.rovercash.smartphone.ui.activity.configuration_new.windows;

import android.app.Activity;

import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.commons.activities.configurationsNew.windows.ConfigurationWindow;
import fr.zalritia.commons.activities.phone.configuration.PhoneConfigElementWindow;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.configurations.preferences.PreferencesGenerales;

import java.util.List;

/**
 * Preferences page of the phone settings: the application's preferences windows.
 */
public class RCPhoneConfigPreferenceWindow extends PhoneConfigElementWindow implements PreferencesGenerales {

    public RCPhoneConfigPreferenceWindow(Activity activity, ConfigurationWindowManager configurationActivity) {
        super(activity, R.string.preferences, configurationActivity);
    }

    @Override
    public List<ConfigurationWindow> getConfigurationVariableBlocWindows() {
        // The no-argument override delegates to the PreferencesGenerales overload, passing the
        // activity and windowManager fields inherited from PhoneConfigElementWindow.
        return getConfigurationVariableBlocWindows(activity, windowManager);
    }
}
