/*
 * Daemon manager for the PAD mode. It adds the PadCommunicationDaemon singleton to the inherited
 * working processes and sets hasToRestart. Events queued from a CSEventMaker become client-server
 * events that run at once. Any other maker is only logged, without a call to the inherited queue.
 */
package fr.zalritia.core.clientServeur;

import fr.zalritia.core.clientServeur.services.PadCommunicationDaemon;
import fr.zalritia.core.connecteurs.IConnecteurProcess;
import fr.zalritia.core.connecteurs.esb2.LMBDaemonManager;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBEventMaker;

import java.util.List;

public class PadDaemonManager extends LMBDaemonManager {
    public PadDaemonManager() {
        super();
        hasToRestart = true;
    }

    @Override
    protected List<IConnecteurProcess> getWorkingProcess() {
        List<IConnecteurProcess> workingProcess = super.getWorkingProcess();
        workingProcess.add(PadCommunicationDaemon.getInstance());
        return workingProcess;
    }

    @Override
    public <T extends LMBEventMaker> void queue(T maker, LMBEvent.Type event) {
        boolean eventTreated = true;
        if (maker instanceof CSEventMaker) {
            CSEventMaker dpe = (CSEventMaker) maker;
            dpe.getCSE(event).execute();
        } else {
            eventTreated = false;
        }
        // The log names the event when it was handled, or flags the model as not supported on the
        // PAD.
        Log_Dev.pad.i(getClass(), "queue", (!eventTreated ? "Model pas pris en charge sur PAD: " : event.name() + " ") + (maker.toString()));
    }
}
