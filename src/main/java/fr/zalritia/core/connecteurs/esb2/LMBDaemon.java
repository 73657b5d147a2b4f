/*
 * Runs a periodic background job. Each start hands a fresh AsyncTask worker to a shared executor,
 * and the worker reads the active profile and calls the subclass's work with a callback. The
 * callback, the non-LMB path and the exception path each schedule the next start on the
 * main-thread handler after the per-key delay kept by ConfigAPK. That delay grows when nothing was
 * processed and resets otherwise, while a failure waits a fixed 60 seconds. mDaemonState tracks
 * the phase, and a start asked for during RUNNING_UNSTOPPABLE is deferred through shouldStart and
 * replayed on the next state change. isRunning and runningWorker keep a second worker from
 * executing and stop stale workers from rescheduling.
 */
package fr.zalritia.core.connecteurs.esb2;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import fr.zalritia.core.RCCore;
import fr.zalritia.core.ThreadPoolsManager;
import fr.zalritia.core.config.variable.datas.ConfigAPK;
import fr.zalritia.core.connecteurs.IConnecteurProcess;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.profile.RoverCashProfile;

import java.util.concurrent.ThreadPoolExecutor;

public abstract class LMBDaemon implements IConnecteurProcess {

    /**
     * In seconds; callStartAfterDelayError scales it by 1000 for postDelayed.
     */
    private static final int ERROR_DELAY = 60;
    /**
     * Static, so every daemon instance shares this one pool.
     */
    private static final ThreadPoolExecutor EDI_EXECUTOR = new ThreadPoolsManager.RCThreadPoolExecutor("EDI_EXECUTOR", 5, 20, 1);

    private LMBDaemonState mDaemonState = LMBDaemonState.STOPPED;
    private DaemonWorkerThread daemonWorkerThread;
    /**
     * The worker last handed to the executor, null once stopped. Only its end schedules the next
     * run: a worker that a stop or a restart left behind ends without waking the daemon again.
     */
    private volatile DaemonWorkerThread runningWorker;
    /**
     * The scheduled start is posted here, so start runs on the main thread. doStop removes it
     * through this same handler and runnable.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            start();
        }
    };
    private boolean shouldStart = false;
    private volatile boolean isRunning = false;



    public interface WorkCallback {
        void worked(int worked);
        void echec();
    }
    /**
     * Reset by forceStart for each run; above 1 it only triggers a warning, not a rejection.
     */
    private int countCallBack=0;

    protected LMBDaemon() {
        ConfigAPK.resetDelay(getKey());
    }

    @Override
    public void start() {
        // Three cases. With no worker, the delay is reset and a run starts. With a worker in
        // RUNNING_UNSTOPPABLE, the start is only recorded in shouldStart. Otherwise the current
        // worker is cancelled and a new one is started.
        if (daemonWorkerThread != null) {
            if (mDaemonState == LMBDaemonState.RUNNING_UNSTOPPABLE) {
                shouldStart = true;
            } else {
                daemonWorkerThread.cancel(true);
                forceStart();
            }
        }else{
            resetDelay();
            forceStart();
        }
    }

    private void forceStart() {
        String logIn = "Debut du travail du daemon " + getName() + " delay " + ConfigAPK.getCurrentDelay(getKey()) + " " +
                getIdClass();
        Log_Dev.edi.d(getaClass(), "forceStart", logIn);
        daemonWorkerThread = new DaemonWorkerThread();
        // While isRunning is true, the new worker replaces the reference but is not executed.
        // callStartAfterDelay clears the flag so the next start runs. The flag is set before the
        // worker runs: a quick worker's callStartAfterDelay must not come before it.
        boolean wasRunning = isRunning;
        isRunning = true;
        countCallBack =0;
        if(!wasRunning) {
            runningWorker = daemonWorkerThread;
            daemonWorkerThread.executeOnExecutor(EDI_EXECUTOR);
        }else{
            Log_Dev.edi.w(getaClass(),"forceStart","Le daemon est déja en cours d'execution");
        }
    }








    /**
     * Implementations report through worked or echec. If work returns without calling either,
     * nothing schedules the next run until something calls start again. Callbacks from a worker
     * that is no longer runningWorker are ignored.
     */
    protected abstract void work(RoverCashProfile activeProfile, WorkCallback workCallback) throws InterruptedException;

    @Override
    public void stop() {
        // Either way doStop removes any pending scheduled start, the deferred start and the
        // running flag.
        if (daemonWorkerThread == null) {
            doStop();
        } else {
            daemonWorkerThread.cancel(true);
            daemonWorkerThread = null;
            doStop();
        }
    }

    private void doStop() {
        String logIn = "Stop du daemon " + getName() + " " + getIdClass();
        Log_Dev.edi.d(LMBDaemon.class, "doStop", logIn);
        handler.removeCallbacks(runnable);
        // Clearing this makes every later callback of the cancelled worker return early, and makes
        // its onCancelled set STOPPED.
        runningWorker = null;
        shouldStart = false;
        setDaemonState(LMBDaemonState.STOPPED);
        isRunning = false;
    }

    @Override
    public boolean isRunning() {
        // Any state other than STOPPED counts as running, SLEEPING between runs included.
        return mDaemonState != LMBDaemonState.STOPPED;
    }

    private Class<? extends LMBDaemon> getaClass() {
        return getClass();
    }

    protected void callStartAfterDelay() {
        // Each finished run also posts RCCore::checkLMBState on the main thread.
        new Handler(Looper.getMainLooper()).post(RCCore::checkLMBState);

        // Cleared before the next start is posted, so that start can execute a worker.
        isRunning = false;
        // The delay is scaled by 1000 for milliseconds: a current delay of 30 waits 30000 ms.
        handler.postDelayed(runnable, ConfigAPK.getCurrentDelay(getKey()) * 1000);
    }
    protected void callStartAfterDelayError() {
        new Handler(Looper.getMainLooper()).post(RCCore::checkLMBState);

        isRunning = false;
        // The failure path does not touch the key's delay; it always waits 60 × 1000 = 60000 ms.
        handler.postDelayed(runnable, ERROR_DELAY*1000);
    }

    private String getIdClass() {
        String id = toString();
        // Takes the seven characters before the last one of toString. For a string ending in
        // "@1a2b3c4d" it gives "1a2b3c4". toString must be at least 8 characters long, or
        // substring throws.
        return id.substring(id.length() - 8, id.length() - 1);
    }

    protected void incrementDelay() {
        ConfigAPK.incrementDelay(getKey());
    }

    /**
     * Subclasses override this to keep their own delay in ConfigAPK.
     */
    protected ConfigAPK.DaemonConfig.DaemonKey getKey() {
        return ConfigAPK.DaemonConfig.DaemonKey.defaultDaemon;
    }

    public abstract String getName();

    protected void resetDelay() {
        ConfigAPK.resetDelay(getKey());
    }

    protected void setDaemonState(LMBDaemonState newState) {
        // Setting the same state does nothing, so a deferred start is only replayed on a real
        // transition.
        if (mDaemonState == newState) {
            return;
        } else {
            // Leaving RUNNING_UNSTOPPABLE with a start pending cancels the worker, drops any
            // scheduled start and starts again, all before the new state is stored.
            if (mDaemonState == LMBDaemonState.RUNNING_UNSTOPPABLE && shouldStart) {
                daemonWorkerThread.cancel(true);
                handler.removeCallbacks(runnable);
                forceStart();
                shouldStart = false;
            }
            mDaemonState = newState;
        }
    }

    private class DaemonWorkerThread extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread before the background work.
            setDaemonState(LMBDaemonState.RUNNING_STOPPABLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Renames the pool thread to the daemon's name, so log lines show which daemon ran.
            Thread.currentThread().setName(getName());
            RoverCashProfile activeProfile = ProfileHolder.getInstance().getActiveProfile();

            try {
                if (activeProfile != null && activeProfile.isLMBProfile()) {
                    WorkCallback work = new WorkCallback() {
                        @Override
                        public void worked(int worked) {
                            if (runningWorker != DaemonWorkerThread.this) return;
                            countCallBack++;
                            if (countCallBack > 1)
                                Log_Dev.edi.w(getaClass(),"doInBackground","Le callback a été appelé "+ countCallBack +" fois");
                            // Held in RUNNING_UNSTOPPABLE while the delay is updated, so a start
                            // arriving meanwhile is deferred rather than cancelling this worker.
                            setDaemonState(LMBDaemonState.RUNNING_UNSTOPPABLE);
                            //rien n'a été traité : on augmente le délai, sinon on le réinitialise
                            if (worked == 0) {
                                incrementDelay();
                            } else {
                                resetDelay();
                            }

                            String logOut = "Fin du travail du daemon " + getName() + " " + getIdClass();
                            Log_Dev.edi.d(getaClass(), "worked", logOut);
                            // Passing through RUNNING_STOPPABLE is the transition out of
                            // RUNNING_UNSTOPPABLE, where setDaemonState replays a deferred start.
                            setDaemonState(LMBDaemonState.RUNNING_STOPPABLE);
                            setDaemonState(LMBDaemonState.SLEEPING);
                            callStartAfterDelay();
                        }

                        @Override
                        public void echec() {
                            if (runningWorker != DaemonWorkerThread.this) return;
                            countCallBack++;
                            if (countCallBack > 1)
                                Log_Dev.edi.w(getaClass(),"doInBackground","Le callback a été appelé "+ countCallBack +" fois");
                            // Same state steps as worked, but the delay is left unchanged and the
                            // fixed error wait applies.
                            setDaemonState(LMBDaemonState.RUNNING_UNSTOPPABLE);
                            String logOut = "Fin du travail EN ERREUR du daemon " + getName() + " " + getIdClass();
                            Log_Dev.edi.d(getaClass(), "echec", logOut);
                            setDaemonState(LMBDaemonState.RUNNING_STOPPABLE);
                            setDaemonState(LMBDaemonState.SLEEPING);
                            callStartAfterDelayError();
                        }
                    };
                    work(activeProfile, work);
                    return null;
                } else {
                    // On this path the delay grows and the next run is scheduled with it.
                    incrementDelay();
                    Log_Dev.edi.w(getaClass(), "doInBackground", "Le profile actif "
                            + (activeProfile == null ? "" : activeProfile.getAppLogin())
                            + " n'est pas un profile LMB, impossible d'utiliser le daemon " + getName());
                    // A worker replaced or stopped meanwhile does not schedule another run.
                    if (runningWorker != this) return null;
                    callStartAfterDelay();
                }
            } catch (Exception e) {
                // Sets the interrupt flag again on this pool thread after any exception, including
                // InterruptedException from work.
                Thread.currentThread().interrupt();
                Log_Dev.edi.w(getaClass(), "doInBackground", e.getMessage(), e);
                if (runningWorker != this) return null;
                incrementDelay();
                callStartAfterDelay();
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log_Dev.edi.d(getaClass(), "onCancelled", "Le daemon " + getName() + " a été annulé");
            if (runningWorker != null && runningWorker != this) return; // a restart's new worker runs
            setDaemonState(LMBDaemonState.STOPPED);
        }
    }
}
