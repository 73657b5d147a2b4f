/*
 * Builds the list of device configuration windows for the settings screen. The default method runs
 * one access or licence check per device kind, in a fixed order, and adds a window only when its
 * check passes. Implementers supply the window for each device kind, plus the label-printer flag.
 * The order of the returned list follows the order of the checks, and the list is empty when no
 * check passes.
 */
package fr.zalritia.commons.activities.configurationsNew.peripheriques;

import android.app.Activity;

import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.commons.activities.configurationsNew.windows.ConfigurationWindow;
import fr.zalritia.core.ActionAccess;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.core.profile.ProfileHolder;

import java.util.ArrayList;
import java.util.List;

public interface Peripherique {

    /**
     * Returns a new list on each call. The checks run in this order: printers, payment terminal,
     * cash drawer, RFID, pole devices, monnayeur, display, then label printer.
     */
    default List<ConfigurationWindow> getConfigurationVariableBlocWindows(Activity activity, ConfigurationWindowManager windowManager) {
        List<ConfigurationWindow> blocWindows = new ArrayList<>();
        if(ActionAccess.getInstance().imprimantes()){
            blocWindows.add(getPrinterWindow(activity, windowManager));
        }

        // The payment terminal window is added when the licence feature is on, or whenever the
        // active profile is the demo profile.
        if(Fonctionnalites.materiel.terminalPaiement.get() || ProfileHolder.isActiveProfileDemo()) {
            blocWindows.add(getTPEConfigWindow(activity, windowManager));
        }

        // The cash drawer window depends on whether the till terminal is shared, not on an
        // ActionAccess right.
        if(TerminalCaisseHolder.getInstance().isCaissePartage()) {
            blocWindows.add(getCashDrawerConfigWindow(activity, windowManager));
        }

        if(ActionAccess.getInstance().gestionRfid()) {
            blocWindows.add(getRfidConfigWindow(activity, windowManager));
        }

        if(ActionAccess.getInstance().polePerifs()) {
            // A null from the implementation means there is no pole window, and it is left out of
            // the list.
            if (getDevicesPoleConfigWindow(activity, windowManager) != null) {
                blocWindows.add(getDevicesPoleConfigWindow(activity, windowManager));
            }
        }

        if(ActionAccess.getInstance().monnayeur()){
            // The result is fetched once, and a null is skipped, so implementations may return
            // null when there is nothing to configure.
            ConfigurationWindow monnayeurConfigWindow = getMonnayeurConfigWindow(activity, windowManager);
            if(monnayeurConfigWindow != null) {
                blocWindows.add(monnayeurConfigWindow);
            }
        }

        if(ActionAccess.getInstance().gestionAfficheur()){
            blocWindows.add(getAfficheurConfigWindow(activity, windowManager));
        }

        // This needs the same display right as the window above. When present, the label printer
        // window therefore always comes right after the display window.
        if(ActionAccess.getInstance().gestionAfficheur() && isGestionEtiquette()) {
            blocWindows.add(getEtiquettePrinterWindow(activity, windowManager));
        }
        return blocWindows;
    }

     /**
      * Only the pole and monnayeur getters are null-checked by the default method. The results of
      * the others are added exactly as returned.
      */
     ConfigurationWindow getPrinterWindow(Activity activity, ConfigurationWindowManager windowManager);
     ConfigurationWindow getTPEConfigWindow(Activity activity, ConfigurationWindowManager windowManager);
     ConfigurationWindow getCashDrawerConfigWindow(Activity activity, ConfigurationWindowManager windowManager);
     ConfigurationWindow getMonnayeurConfigWindow(Activity activity, ConfigurationWindowManager windowManager);
     ConfigurationWindow getAfficheurConfigWindow(Activity activity, ConfigurationWindowManager windowManager);
     ConfigurationWindow getEtiquettePrinterWindow(Activity activity, ConfigurationWindowManager windowManager);
     ConfigurationWindow getRfidConfigWindow(Activity activity, ConfigurationWindowManager windowManager);
     ConfigurationWindow getDevicesPoleConfigWindow(Activity activity, ConfigurationWindowManager windowManager);
     /**
      * This is only consulted when the display right is granted, because && short-circuits.
      */
     boolean isGestionEtiquette();
}
