/*
 * Acts as the Peripherique factory for the devices page: each get...Window method returns the
 * sub-page for one device type, and all of them use depth 1 so they open below this page.
 * getConfigurationVariableBlocWindows passes this window's own activity and manager to the
 * two-argument form, which builds the list. The printer page is an anonymous ConfigPrinterWindow
 * whose adapter is swapped so that its rows are NewRCConfigPrinterHolder. isGestionEtiquette is
 * always true here.
 */
package fr.zalritia.commons.activities.configurationsNew.windows.commons;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.commons.activities.configurationsNew.adapters.PrinterAdapter;
import fr.zalritia.commons.activities.configurationsNew.holders.ConfigPrinterHolder;
import fr.zalritia.commons.activities.configurationsNew.holders.NewRCConfigPrinterHolder;
import fr.zalritia.commons.activities.configurationsNew.peripheriques.Peripherique;
import fr.zalritia.commons.activities.configurationsNew.windows.ConfigurationWindow;
import fr.zalritia.commons.activities.configurationsNew.windows.tablet.TabletConfigTPEWindow;
import fr.zalritia.commons.activities.phone.configuration.PhoneConfigElementWindow;
import fr.zalritia.core.printer.PrinterModel;

import java.util.List;

/**
 * Devices settings page of the tablet configuration: one entry per device type the terminal may
 * use (the choice of entries is made by Peripherique). The phone build has its own twin,
 * RCPhoneConfigPeriphWindow, which differs only in the printer rows and the phone variants.
 */
public class ConfigPeriphWindow extends PhoneConfigElementWindow implements Peripherique {

    public ConfigPeriphWindow(Activity activity, ConfigurationWindowManager windowManager) {
        // The title is the peripheriques string; the rest is set up by PhoneConfigElementWindow.
        super(activity, R.string.peripheriques, windowManager);
    }

    @Override
    public List<ConfigurationWindow> getConfigurationVariableBlocWindows() {
        // Passes this window's activity and manager to the overload that takes them as arguments.
        return getConfigurationVariableBlocWindows(activity, windowManager);
    }

    /**
     * The activity and manager parameters shadow the fields, and the returned page is built from
     * the parameters.
     */
    @Override
    public ConfigurationWindow getPrinterWindow(Activity activity, ConfigurationWindowManager manager) {
        // Printer rows are NewRCConfigPrinterHolder, as PrinterAdapter expects.
        return new ConfigPrinterWindow(activity, manager, 1) {
            @Override
            protected PrinterAdapter createPrinterAdapter(LinearLayout container, List<PrinterModel> printers, PrinterAdapter.dataSetChangedListener listener, boolean defaultExpanded) {
                return new PrinterAdapter(container, printers, listener, defaultExpanded) {
                    @Override
                    public ConfigPrinterHolder initHolder(LayoutInflater inflater, ViewGroup parent) {
                        // The holder is built from the activity captured from getPrinterWindow and
                        // the parent group.
                        return new NewRCConfigPrinterHolder(activity, parent);
                    }
                };
            }
        };
    }

    @Override
    public ConfigurationWindow getTPEConfigWindow(Activity activity, ConfigurationWindowManager manager) {
        // The tablet subclass of ConfigTPEWindowNew.
        return new TabletConfigTPEWindow(activity, manager, 1);
    }

    @Override
    public ConfigurationWindow getCashDrawerConfigWindow(Activity activity, ConfigurationWindowManager manager) {
        // The drawer page, whose button opens the drawer-choice popup.
        return new ConfigCashDrawerWindow(activity, manager, 1);
    }

    @Override
    public ConfigurationWindow getMonnayeurConfigWindow(Activity activity, ConfigurationWindowManager manager) {
        // Shows the connection state of the cash machine.
        return new ConfigMonnayeurWindow(activity, manager, 1);
    }

    @Override
    public ConfigurationWindow getAfficheurConfigWindow(Activity activity, ConfigurationWindowManager manager) {
        return new ConfigAfficheurClientWindow(activity, manager, 1);
    }

    @Override
    public ConfigurationWindow getEtiquettePrinterWindow(Activity activity, ConfigurationWindowManager manager) {
        // The label printer page, offered alongside the other device pages.
        return new ConfigEtiquettePrinter(activity, manager, 1);
    }

    @Override
    public ConfigurationWindow getRfidConfigWindow(Activity activity, ConfigurationWindowManager manager) {
        // The RFID reader page; it refreshes itself on onResume.
        return new ConfigRFIDWindow(activity, manager, 1);
    }

    @Override
    public ConfigurationWindow getDevicesPoleConfigWindow(Activity activity, ConfigurationWindowManager manager) {
        // Lists the pole devices, or a none line when there are none.
        return new ConfigDevicesPoleWindow(activity, manager, 1);
    }

    @Override
    public boolean isGestionEtiquette() {
        return true;
    }
}
