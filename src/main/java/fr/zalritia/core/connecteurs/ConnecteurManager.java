/*
 * Keeps one process-wide connector manager in a static field that init sets, and getInstance
 * returns it, or a fresh no-op Fake while none is set. Each subclass supplies its list of
 * processes once, from the constructor, through getWorkingProcess. restart stops every process,
 * then starts each one only if canStart allows it. queueIn is the static entry for events: it
 * logs, then forwards to the installed instance's queue, and drops the event when there is none. A
 * restart requested before init only sets hasToRestart on a Fake, and init replays it after a
 * delay.
 */
package fr.zalritia.core.connecteurs;

import android.os.Handler;
import android.os.Looper;

import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBEventMaker;
import fr.zalritia.core.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class ConnecteurManager {
    protected static ConnecteurManager INSTANCE;

    /**
     * Set by Fake.restart and cleared by init, which consumes it once.
     */
    public static boolean hasToRestart = false;

    /**
     * A new Fake is built on every call while INSTANCE is null, so nothing done through it is kept
     * except the hasToRestart flag.
     */
    public static ConnecteurManager getInstance() {
        if (INSTANCE != null) {
            return INSTANCE;
        } else return new Fake();
    }

    private final static class Fake extends ConnecteurManager {
        @Override
        protected List<IConnecteurProcess> getWorkingProcess() {
            return new ArrayList<>(0);
        }

        @Override
        protected <T extends LMBEventMaker> void queue(T maker, LMBEvent.Type data) {

        }

        @Override
        public void restart() {
            hasToRestart = true;
        }
    }


    private List<IConnecteurProcess> processes;

    public ConnecteurManager() {
        // Runs inside the superclass constructor, before a subclass's own field initializers. Any
        // field that getWorkingProcess assigns must have no initializer, or the initializer would
        // overwrite it.
        processes = getWorkingProcess();
    }

    public void restart() {
        Log_Dev.edi.i(getClass(), "restart", "Try Restarting connecteur process");
        // The stop happens before the canStart check, so a refused restart leaves every process
        // stopped.
        stop();
        if (canStart()) {
            Log_Dev.edi.i(getInstance().getClass(), "restart", "Restarting connecteur process");
            // Processes start in list order.
            for (IConnecteurProcess process : processes) {
                process.start();
            }
        }
    }

    protected boolean canStart() {
        return true;
    }

    public void restartTraitementsDaemons() {
    }

    public final void stop() {
        Log_Dev.edi.i(getClass(), "stop", "Stopping connecteur process");
        for (IConnecteurProcess process : processes) {
            process.stop();
        }
    }

    protected abstract List<IConnecteurProcess> getWorkingProcess();

    public void stopTraitementsDaemons() {
    }

    public static void init(ConnecteurManager connecteurManager) {
        Log_Dev.edi.i(ConnecteurManager.class, "init", "Initialisation du ConnecteurManageur : " + connecteurManager.getClass());
        INSTANCE = connecteurManager;
        // Replays a restart that was asked for through a Fake before any manager existed. The
        // Handler is bound to the calling thread's Looper, so init must run on a thread that has
        // one for the restart to be posted. It runs 2000 ms later, on the manager installed by
        // then.
        if (hasToRestart) {
            hasToRestart = false;
            new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    INSTANCE.restart();
                }
            }, 2000);
        }
    }

    protected abstract  <T extends LMBEventMaker> void queue(T maker, LMBEvent.Type type);


    public static <T extends LMBEventMaker> void queueIn(T maker, LMBEvent.Type type) {
        // The message is built only when info logging is enabled, and a stack trace is added only
        // for the "caisse_vente" model.
        if (Log_Dev.edi.i()) {
            String log = "";
            if (maker.getEvtModelName().equals("caisse_vente")) {
                log = "\n" + Utils.getLogStack();
            }
            Log_Dev.edi.i(ConnecteurManager.class, "queueIn", type.name() + "_" + maker.getEvtModelName() + " | " + (INSTANCE != null ? INSTANCE.getClass().getSimpleName() : "null") + log);
        }
        // With no installed manager the event is dropped after logging.
        if (INSTANCE != null) {
            INSTANCE.queue(maker, type);
        }
    }

    /**
     * Permet de savoir si un ou plusieurs daemons est / sont arreté
     * @return retourne true si les daemons sont en route, retourne false si ils sont arretés
     */
    public boolean isRunningDaemons() {
        // An empty process list gives true.
        for (IConnecteurProcess process : processes) {
            if (!process.isRunning()) {
                return false;
            }
        }
        return true;
    }
}
