package fr.zalritia.commons;

import android.app.Activity;
import android.content.Intent;

import fr.zalritia.commons.PermissionsManager.Permissions;
import fr.zalritia.core.appBridge.ActivityBridge;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.logger.Log_Dev;

/**
 * Entering and leaving the self-checkout (SCO) mode, and calling a seller: the customer's screen
 * shows the message and waits for a seller to identify.
 */
public class SCOFonctionnalities {

    /** Set when the SCO mode was left; the SCO screen then restarts from its first page. */
    public static boolean leaveFlag = false;

    /** Opens the SCO screen; false (nothing opened) when the shop does not allow the SCO mode. */
    public static boolean start(Activity activity) {
        if (!RoverCashVariableInstance.MODE_SCO.get()) {
            return false;
        }
        ApplicationTemplate.updateSCOMode(true, activity.getClass().getSimpleName());
        Log_Dev.sco.i(SCOFonctionnalities.class, "start", "Start SCO from " + activity.getClass().getSimpleName());
        Intent intent = new Intent(activity, ActivityBridge.getInstance().getScoActivity());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        return true;
    }

    /** Leaves the SCO mode for the seller's home screen. */
    public static void leaveSCO(Activity activity) {
        ApplicationTemplate.updateSCOMode(false, activity.getClass().getSimpleName());
        leaveFlag = true;
        Log_Dev.sco.i(SCOFonctionnalities.class, "leaveSCO", "Leave SCO from " + activity.getClass().getSimpleName());
        Intent intent = new Intent(activity, ActivityBridge.getInstance().getAccueilActivityClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    public static void callVendeur(Activity activity, boolean leaveSco) {
        callVendeur(activity, activity.getString(R.string.please_contact_seller), leaveSco, null);
    }

    public static void callVendeur(Activity activity, String message, boolean leaveSco) {
        callVendeur(activity, message, leaveSco, null);
    }

    /**
     * Shows the message until a seller identifies; then the SCO mode is left when leaveSco is set,
     * and onVendeurIdentified runs.
     */
    public static void callVendeur(final Activity activity, String message, final boolean leaveSco, final Runnable onVendeurIdentified) {
        Log_Dev.sco.i(SCOFonctionnalities.class, "callVendeur", message);
        PermissionsManager.getInstance().askSuperviseurPermissions(activity, Permissions.VENDEUR_PERMISSIONS.get(), message,
                (PermissionsManager.OnSuperviseurLogged) vendeur -> {
                    if (leaveSco) {
                        leaveSCO(activity);
                    }
                    if (onVendeurIdentified != null) {
                        onVendeurIdentified.run();
                    }
                });
    }
}
