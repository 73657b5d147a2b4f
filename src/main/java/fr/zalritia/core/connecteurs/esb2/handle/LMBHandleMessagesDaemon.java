/*
 * Loads pending received messages, dispatches them as events and reports through the callback how
 * many were handled. When the dispatcher returns STOP_CODE, the run ends with no callback and no
 * sync update. Otherwise the message count is reported, and the last sync time is refreshed only
 * when messages were handled and the given profile is still the active one.
 */
package fr.zalritia.core.connecteurs.esb2.handle;

import fr.zalritia.core.config.variable.datas.ConfigAPK;
import fr.zalritia.core.connecteurs.esb2.LMBDaemon;
import fr.zalritia.core.connecteurs.esb2.LMBMessage;
import fr.zalritia.core.connecteurs.esb2.event.EventDispacher;
import fr.zalritia.core.connecteurs.esb2.process.LMBLoadNewMessagesProcess;
import fr.zalritia.core.connecteurs.esb2.state.LMBSynchronisator;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.profile.RoverCashProfile;

import java.util.List;

public class LMBHandleMessagesDaemon extends LMBDaemon {

    public static final int STOP_CODE = -404;
    private final String NAME = getClass().getSimpleName();

    @Override
    synchronized protected void work(RoverCashProfile profile, WorkCallback callback) {
        List<LMBMessage> messages = new LMBLoadNewMessagesProcess().process();
        if(messages.isEmpty()){
            noMessagesSynced(profile);
            callback.worked(0);
            return;
        }

        Integer status = EventDispacher.getInstance().dispachEvents(messages);
        // Any other non-zero result is logged as the number of messages that failed, yet those
        // messages still count as handled below.
        if (status != 0 && status != STOP_CODE) {
            Log_Dev.edi.w(LMBHandleMessagesDaemon.class, "work", "Erreur lors du traitement de " + status + " messages");
        }
        if (status != STOP_CODE) {
            manageSyncState(profile, messages.size());
            callback.worked(messages.size());
        }
    }

    private void noMessagesSynced(RoverCashProfile profile){
        manageSyncState(profile,0);
    }

    private void manageSyncState(RoverCashProfile profile, int messagesSyncedSize){
        RoverCashProfile profileActive = ProfileHolder.getInstance().getActiveProfile();
        // With a size of zero nothing happens, so noMessagesSynced never changes the sync time.
        if (profileActive != null && profileActive.isSameAs(profile) && messagesSyncedSize != 0) {
            LMBSynchronisator.getInstance().updateLastTimeSynchro();
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected ConfigAPK.DaemonConfig.DaemonKey getKey() {
        return ConfigAPK.DaemonConfig.DaemonKey.handleMessages;
    }
}
