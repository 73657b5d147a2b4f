/*
 * Process-wide singleton that remembers when the sync state was last refreshed. Each refresh
 * stores the current time and sets the app sync mode to non-blocking synchronising. newInstance
 * replaces the singleton, which resets the timestamp to zero.
 */
package fr.zalritia.core.connecteurs.esb2.state;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;

public class LMBSynchronisator {

    private static LMBSynchronisator SINGLETON = null;

    private long lastTimeSynchroUpdated = 0;
    private boolean canBeUnblocked = true;

    private LMBSynchronisator() {
    }

    public static LMBSynchronisator getInstance() {
        if (SINGLETON == null) {
            newInstance();
        }
        return SINGLETON;
    }

    public static void newInstance() {
        SINGLETON = new LMBSynchronisator();
    }

    public long getLastTimeSynchroUpdated() {
        // Zero means it was never refreshed, so the first read stamps the current time and, as a
        // side effect, also switches the sync mode.
        if (lastTimeSynchroUpdated == 0) {
            updateLastTimeSynchro();
        }
        return lastTimeSynchroUpdated;
    }

    public void updateLastTimeSynchro() {
        lastTimeSynchroUpdated = System.currentTimeMillis();
        MappingManager.getInstance().setVariableValue(RoverCashVariableInstance.APP_SYNC_MODE, "app_sync_mode_synchronising_not_blocking");
    }
}
