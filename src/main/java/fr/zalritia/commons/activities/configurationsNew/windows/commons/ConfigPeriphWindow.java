package fr.zalritia.commons.activities.configurationsNew.windows.commons;

import android.app.Activity;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.commons.activities.configurationsNew.peripheriques.Peripherique;
import fr.zalritia.commons.activities.configurationsNew.windows.ConfigurationWindow;
import fr.zalritia.commons.activities.configurationsNew.windows.tablet.TabletConfigTPEWindow;
import fr.zalritia.commons.activities.phone.configuration.PhoneConfigElementWindow;

import java.util.List;

/**
 * Devices settings page of the tablet configuration: one entry per device type the terminal may
 * use (the choice of entries is made by Peripherique). The phone build has its own twin,
 * RCPhoneConfigPeriphWindow, which differs only in the printer rows and the phone variants.
 */
public class ConfigPeriphWindow extends PhoneConfigElementWindow implements Peripherique {

    public ConfigPeriphWindow(Activity activity, ConfigurationWindowManager windowManager) {
        super(activity, R.string.peripheriques, windowManager);
    }

    @Override
    public List<ConfigurationWindow> getConfigurationVariableBlocWindows() {
        return getConfigurationVariableBlocWindows(activity, windowManager);
    }

    @Override
    public ConfigurationWindow getPrinterWindow(Activity activity, ConfigurationWindowManager manager) {
        return new ConfigPrinterWindow(activity, manager, 1);
    }

    @Override
    public ConfigurationWindow getTPEConfigWindow(Activity activity, ConfigurationWindowManager manager) {
        return new TabletConfigTPEWindow(activity, manager, 1);
    }

    @Override
    public ConfigurationWindow getCashDrawerConfigWindow(Activity activity, ConfigurationWindowManager manager) {
        return new ConfigCashDrawerWindow(activity, manager, 1);
    }

    @Override
    public ConfigurationWindow getMonnayeurConfigWindow(Activity activity, ConfigurationWindowManager manager) {
        return new ConfigMonnayeurWindow(activity, manager, 1);
    }

    @Override
    public ConfigurationWindow getAfficheurConfigWindow(Activity activity, ConfigurationWindowManager manager) {
        return new ConfigAfficheurClientWindow(activity, manager, 1);
    }

    @Override
    public ConfigurationWindow getEtiquettePrinterWindow(Activity activity, ConfigurationWindowManager manager) {
        return new ConfigEtiquettePrinter(activity, manager, 1);
    }

    @Override
    public ConfigurationWindow getRfidConfigWindow(Activity activity, ConfigurationWindowManager manager) {
        return new ConfigRFIDWindow(activity, manager, 1);
    }

    @Override
    public ConfigurationWindow getDevicesPoleConfigWindow(Activity activity, ConfigurationWindowManager manager) {
        return new ConfigDevicesPoleWindow(activity, manager, 1);
    }

    @Override
    public boolean isGestionEtiquette() {
        return true;
    }
}
