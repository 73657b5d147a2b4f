/*
 * Phone configuration menu that supplies the concrete window for each section the base
 * PhoneConfigurationMenuFragment asks for. Each override builds a new window from the activity and
 * the ConfigurationWindowManager it is given, so every call returns a fresh instance and nothing
 * is cached here. Preferences, catalogue, peripherals and certification come from this app's own
 * windows package. The enterprise and NFC badge sections reuse the commons windows unchanged.
 */
package fr.zalritia.rovercash.smartphone.ui.activity.configuration_new;

import android.app.Activity;

import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.commons.activities.configurationsNew.windows.ConfigurationWindow;
import fr.zalritia.commons.activities.configurationsNew.windows.commons.PhoneConfigBadgesNFCWindow;
import fr.zalritia.commons.activities.phone.configuration.PhoneConfigurationMenuFragment;
import fr.zalritia.commons.activities.phone.configuration.windows.PhoneConfigEntrepriseWindow;
import fr.zalritia.rovercash.smartphone.ui.activity.configuration_new.windows.RCPhoneCertificationWindow;
import fr.zalritia.rovercash.smartphone.ui.activity.configuration_new.windows.RCPhoneConfigCatalogueWindow;
import fr.zalritia.rovercash.smartphone.ui.activity.configuration_new.windows.RCPhoneConfigPeriphWindow;
import fr.zalritia.rovercash.smartphone.ui.activity.configuration_new.windows.RCPhoneConfigPreferenceWindow;

class RCPhoneConfigurationMenuFragment extends PhoneConfigurationMenuFragment {

    /**
     * Package-private, so only classes in configuration_new can create this menu. The activity is
     * handed straight to the base class.
     */
    RCPhoneConfigurationMenuFragment(Activity activity) {
        super(activity);
    }

    @Override
    protected ConfigurationWindow getEntrepriseWindow(Activity activity, ConfigurationWindowManager configurationActivity) {
        return new PhoneConfigEntrepriseWindow(activity, configurationActivity);
    }

    @Override
    protected ConfigurationWindow getPreferencesWindow(Activity activity, ConfigurationWindowManager configurationActivity) {
        return new RCPhoneConfigPreferenceWindow(activity, configurationActivity);
    }

    @Override
    protected ConfigurationWindow getCatalogueWindow(Activity activity, ConfigurationWindowManager configurationActivity) {
        return new RCPhoneConfigCatalogueWindow(activity, configurationActivity);
    }

    @Override
    protected ConfigurationWindow getPeriphWindow(Activity activity, ConfigurationWindowManager configurationActivity) {
        // The peripherals window implements Peripherique and builds a sub-window for each device
        // type on request.
        return new RCPhoneConfigPeriphWindow(activity, configurationActivity);
    }

    @Override
    protected ConfigurationWindow getCertificationWindow(Activity activity, ConfigurationWindowManager configurationActivity) {
        return new RCPhoneCertificationWindow(activity, configurationActivity);
    }

    @Override
    protected ConfigurationWindow getBadgesNFCLine(Activity activity, ConfigurationWindowManager configurationActivity) {
        return new PhoneConfigBadgesNFCWindow(activity, configurationActivity);
    }
}
