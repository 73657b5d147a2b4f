/*
 * Phone peripherals section of the configuration screens: a PhoneConfigElementWindow that also
 * acts as the Peripherique factory for each device sub-window. Every factory method builds a new
 * window from the activity and manager it receives. All device windows take the same trailing
 * constant 1. The payment terminal and RFID windows switch between a tablet and a phone variant
 * according to CommonsCore.isTabMode(). The printer window is subclassed so that its rows use this
 * app's printer holder.
 */
package fr.zalritia.rovercash.smartphone.ui.activity.configuration_new.windows;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.commons.activities.configurationsNew.adapters.PrinterAdapter;
import fr.zalritia.commons.activities.configurationsNew.holders.ConfigPrinterHolder;
import fr.zalritia.commons.activities.configurationsNew.holders.NewRCConfigPrinterHolder;
import fr.zalritia.commons.activities.configurationsNew.peripheriques.Peripherique;
import fr.zalritia.commons.activities.configurationsNew.windows.ConfigurationWindow;
import fr.zalritia.commons.activities.configurationsNew.windows.commons.ConfigAfficheurClientWindow;
import fr.zalritia.commons.activities.configurationsNew.windows.commons.ConfigCashDrawerWindow;
import fr.zalritia.commons.activities.configurationsNew.windows.commons.ConfigDevicesPoleWindow;
import fr.zalritia.commons.activities.configurationsNew.windows.commons.ConfigEtiquettePrinter;
import fr.zalritia.commons.activities.configurationsNew.windows.commons.ConfigMonnayeurWindow;
import fr.zalritia.commons.activities.configurationsNew.windows.commons.ConfigPrinterWindow;
import fr.zalritia.commons.activities.configurationsNew.windows.commons.ConfigRFIDWindow;
import fr.zalritia.commons.activities.configurationsNew.windows.tablet.TabletConfigTPEWindow;
import fr.zalritia.commons.activities.phone.configuration.PhoneConfigElementWindow;
import fr.zalritia.commons.activities.phone.configuration.windows.PhoneConfigRFIDWindow;
import fr.zalritia.commons.activities.phone.configuration.windows.PhoneConfigTPEWindow;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.printer.PrinterModel;
import fr.zalritia.rovercash.R;

import java.util.List;

public class RCPhoneConfigPeriphWindow extends PhoneConfigElementWindow implements Peripherique {

    public RCPhoneConfigPeriphWindow(Activity activity, ConfigurationWindowManager configurationActivity) {
        // The section title comes from the R.string.peripheriques resource and is handed to the
        // base window together with the manager.
        super(activity, R.string.peripheriques, configurationActivity);
    }

    @Override
    public ConfigurationWindow getPrinterWindow(Activity windowActivity, ConfigurationWindowManager manager) {
        // An anonymous ConfigPrinterWindow whose only change is the adapter it creates for the
        // printer list.
        return new ConfigPrinterWindow(windowActivity, manager, 1) {
            @Override
            protected PrinterAdapter createPrinterAdapter(LinearLayout container, List<PrinterModel> printers, PrinterAdapter.dataSetChangedListener listener, boolean useClientDisplay) {
                return new PrinterAdapter(container, printers, listener, useClientDisplay) {
                    @Override
                    public ConfigPrinterHolder initHolder(LayoutInflater inflater, ViewGroup parent) {
                        // Every printer row is built as a NewRCConfigPrinterHolder attached to the
                        // given parent. The inflater argument is not passed on.
                        return new NewRCConfigPrinterHolder(activity, parent);
                    }
                };
            }
        };
    }

    @Override
    public ConfigurationWindow getTPEConfigWindow(Activity activity, ConfigurationWindowManager manager) {
        // In tablet mode this returns TabletConfigTPEWindow; in every other case it returns
        // PhoneConfigTPEWindow. getRfidConfigWindow applies the same switch between
        // ConfigRFIDWindow and PhoneConfigRFIDWindow.
        if(CommonsCore.isTabMode())
            return new TabletConfigTPEWindow(activity, manager, 1);
        else return new PhoneConfigTPEWindow(activity, manager, 1);
    }

    @Override
    public ConfigurationWindow getCashDrawerConfigWindow(Activity activity, ConfigurationWindowManager manager) {
        return new ConfigCashDrawerWindow(activity, manager, 1);
    }

    @Override
    public ConfigurationWindow getDevicesPoleConfigWindow(Activity activity, ConfigurationWindowManager manager) {
        return new ConfigDevicesPoleWindow(activity, manager, 1);
    }

    @Override
    public List<ConfigurationWindow> getConfigurationVariableBlocWindows() {
        // The no-argument form delegates to the two-argument overload, passing the activity and
        // windowManager fields held by this window.
        return getConfigurationVariableBlocWindows(activity, windowManager);
    }

    @Override
    public ConfigurationWindow getRfidConfigWindow(Activity activity, ConfigurationWindowManager manager) {
        if(CommonsCore.isTabMode())
            return new ConfigRFIDWindow(activity, manager, 1);
        else return new PhoneConfigRFIDWindow(activity, manager, 1);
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
    public boolean isGestionEtiquette() {
        // Returns true unconditionally, whatever the device or mode.
        return true;
    }
}
