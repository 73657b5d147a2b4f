package fr.zalritia.core.connecteurs.esb2;

import fr.zalritia.core.config.manager.LMBVersionning;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.connecteurs.ConnecteurManager;
import fr.zalritia.core.connecteurs.IConnecteurProcess;
import fr.zalritia.core.connecteurs.esb2.handle.LMBHandleMessagesDaemon;
import fr.zalritia.core.connecteurs.esb2.images.LMBImagesDaemon;
import fr.zalritia.core.connecteurs.esb2.pull.LMBGetMessagesDaemon;
import fr.zalritia.core.connecteurs.esb2.push.LMBPushMessagesDaemon;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBEventMaker;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Connector manager for the V2 connector. It builds four daemons (pull, handle, push and images)
 * as its processes and keeps the pull and handle daemons in fields, so handling can be stopped and
 * restarted on its own. Events are queued by saving them as LMBEvent records. Starting is allowed
 * only when the stored LMB version passes the minimum check.
 */
public class LMBDaemonManager extends ConnecteurManager {
    /**
     * Assigned in getWorkingProcess, which runs from the superclass constructor. With no
     * initializer here, those values survive construction.
     */
    private LMBGetMessagesDaemon getMessagesDaemon;
    private LMBHandleMessagesDaemon handleMessagesDaemon;

    public LMBDaemonManager() {
        Log_Dev.edi.i(LMBDaemonManager.class, "LMBDameonManager", "Utilisation du connecteur V2");
    }

    @Override
    protected List<IConnecteurProcess> getWorkingProcess() {
        // The order of the list is the order in which restart and stop walk the daemons.
        List<IConnecteurProcess> processes = new ArrayList<>();

        getMessagesDaemon = new LMBGetMessagesDaemon();
        processes.add(getMessagesDaemon);

        handleMessagesDaemon = new LMBHandleMessagesDaemon();
        processes.add(handleMessagesDaemon);

        processes.add(new LMBPushMessagesDaemon());

        processes.add(new LMBImagesDaemon());

        return processes;
    }

    @Override
    public void stopTraitementsDaemons() {
        Log_Dev.edi.i(getClass(), "stopTraitementsDaemons");
        // Acts on the handling daemon only; the pull, push and images daemons keep running.
        handleMessagesDaemon.stop();
    }

    @Override
    public void restartTraitementsDaemons() {
        Log_Dev.edi.i(getClass(), "restartTraitementsDaemons");
        handleMessagesDaemon.start();
    }

    @Override
    public <T extends LMBEventMaker> void queue(T maker, LMBEvent.Type type) {
        // Nothing is held in memory: each event is persisted straight away through save.
        LMBEvent evt = new LMBEvent(type, maker);
        evt.save();
    }

    @Override
    protected boolean canStart() {
        // Despite its name, skip = true means start is allowed. A blank version allows it.
        // Otherwise it is allowed only when the version isMoreThan LMB_MIN_VERSION_ALLOWED, called
        // with false.
        String lmb_version = RoverCashVariableInstance.LMB_VERSION.get();
        boolean skip = false;
        if (!StringUtils.isBlank(lmb_version)) {
            if (!new LMBVersionning.Version(lmb_version).isMoreThan(LMBVersionning.LMB_MIN_VERSION_ALLOWED, false)) {
                skip = false;
            } else {
                skip = true;
            }
        } else {
            skip = true;//si on ne connoit pas la version on part du principe que c'est une bonne version.
        }

        if(!skip) {
            // Logged only when start is refused; restart then leaves the daemons stopped.
            Log_Dev.edi.w(getClass(), "canStart", "Can't restart: version " + lmb_version);
        }
        return skip;
    }
}
