/*
 * Holds app-wide static state: the app key name and flavor, the LMB sync state with its listeners,
 * and one seller-update callback. The first registered listener starts a main-thread poll that
 * calls checkLMBState every 2 seconds. Each call derives a state from the active profile, the
 * license, the network and the APP_SYNC_MODE variable, and on a change notifies every listener
 * before storing the new state. The poll reposts itself only while at least one listener remains.
 */
package fr.zalritia.core;

import android.os.Handler;
import android.os.Looper;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.connecteurs.esb2.state.LMBState;
import fr.zalritia.core.connecteurs.esb2.state.LMBStateChangeListener;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.profile.RoverCashProfile;

import java.util.ArrayList;
import java.util.List;

public class RCCore {
    public static String flavor = "";
    private static String mAppKeyName;

    public static void setAppName(String appKeyName) {
        mAppKeyName = appKeyName;
    }

    public static String getAppKeyName() {
        return mAppKeyName;
    }

    //region SYNC STATUS

    private static LMBState STATE = LMBState.NOT_CONNECTED_TO_INTERNET;
    private static final long STATE_CHECK_DELAY = 2 * 1000;
    private static List<LMBStateChangeListener> lmbStateChangeListeners = new ArrayList<>();

    /**
     * The first check comes after one delay, and the runnable reposts itself only while listeners
     * exist, so unregistering the last one stops the poll after its current tick.
     */
    private static void startLMBStateChecking() {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkLMBState();
                if (!lmbStateChangeListeners.isEmpty()) {
                    handler.postDelayed(this, STATE_CHECK_DELAY);
                }
            }
        }, STATE_CHECK_DELAY);
    }

    /**
     * Returns null when there is no active profile, when the profile is a demo, or when
     * APP_SYNC_MODE is null, and none of these touch STATE. Otherwise the first matching branch
     * wins: an unconnected license reports SYNCHRONISED even when offline.
     */
    public static LMBState checkLMBState() {
        RoverCashProfile profile = ProfileHolder.getInstance().getActiveProfile();
        if (profile != null && !profile.isDemo()) {
            String stateCode = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.APP_SYNC_MODE);
            if (stateCode == null) {
                Log_Dev.general.w(RCCore.class, "checkLMBState", "La variable APP_SYNC_MODE est nulle!");
                return null;
            }
            LMBState state;

            if (!RoverCashLicense.getInstance().isLicenseConnected()) {
                state = LMBState.SYNCHRONISED;
            } else if (!CommonsCore.isNetworkAvailable(CommonsCore.getContext())) {
                state = LMBState.NOT_CONNECTED_TO_INTERNET;
            } else if ("app_sync_mode_synchronising_blocking".matches(stateCode)) {
                state = LMBState.SYNCHRONISING_BLOCKING;
            } else if ("app_sync_mode_synchronising_not_blocking".matches(stateCode)) {
                state = LMBState.SYNCHRONISING_NOT_BLOCKING;
            } else if ("app_sync_mode_synchronised".matches(stateCode)) {
                state = LMBState.SYNCHRONISED;
            } else {
                state = LMBState.NOT_CONNECTED_TO_INTERNET;
            }

            // Listeners fire only on a change, but the fresh state is returned either way.
            if (STATE != state) notifyLMBStateChanged(STATE, state);
            return state;
        }
        return null;
    }

    private static void notifyLMBStateChanged(LMBState previous, LMBState next) {
        for (LMBStateChangeListener xRegisteredReceiver : lmbStateChangeListeners) {
            xRegisteredReceiver.onLMBStateChanged(previous, next);
        }
        // Set after the loop, so getLMBState still returns the previous state inside the
        // callbacks.
        STATE = next;
    }


    public static void registerStateChangeListener(LMBStateChangeListener listener) {
        if (!lmbStateChangeListeners.contains(listener)) {
            lmbStateChangeListeners.add(listener);
        }
        // Starts the poll when the list goes from empty to one entry.
        if (lmbStateChangeListeners.size() == 1) {
            startLMBStateChecking();
        }
    }

    public static void unregisterStateChangeListener(LMBStateChangeListener listener) {
        //On enlève son abonnement
        lmbStateChangeListeners.remove(listener);
    }


    public static LMBState getLMBState() {
        return STATE;
    }

    //endregion

    //region UPDATE VENDEUR
    private static OnUpdateVendeurListener onUpdateVendeurListener;

    public static void setOnUpdateVendeurListener(OnUpdateVendeurListener onUpdateVendeurListener) {
        RCCore.onUpdateVendeurListener = onUpdateVendeurListener;
    }

    /**
     * Does nothing if no listener was set; each set replaces the previous listener.
     */
    public static void onUpdateVendeur() {
        if (onUpdateVendeurListener != null) {
            onUpdateVendeurListener.onUpdateVendeur();
        }
    }

    public interface OnUpdateVendeurListener {
        void onUpdateVendeur();
    }
    //endregion
}
