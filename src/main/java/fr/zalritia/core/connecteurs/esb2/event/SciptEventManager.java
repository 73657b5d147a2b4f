/*
 * Lists script event names in EventScript and clears the ELK logs through elkLogClear, logging the
 * purge afterwards.
 */
package fr.zalritia.core.connecteurs.esb2.event;

import fr.zalritia.core.logger.ELKLogger;
import fr.zalritia.core.logger.Log_Dev;

public class SciptEventManager {

    public enum EventScript {
        elk_logs_clear;
    }

    public static void elkLogClear() {
        ELKLogger.clearLogs();
        Log_Dev.maintenance.i(SciptEventManager.class, "elkLogClear", "Purge des logs de la caisse");
    }

}
