/*
 * Runs queued bulk imports one at a time and relays their results and progress. A single shared
 * instance keeps at most one running process and a first-in, first-out queue of later posts. It
 * acts as the listener of the running process, so each result or progress call first goes to the
 * caller that posted the process and then updates the optional screen listener. A fast process is
 * started at once and also announced to the important-message service. When a process ends, the
 * next queued one is started, or the screen listener is told that no work remains.
 */
package fr.zalritia.core.connecteurs.esb2.bulk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import fr.zalritia.core.internal.MSMasks;
import fr.zalritia.core.internal.RoverCashMessageImportantService;
import fr.zalritia.core.logger.Log_Dev;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BulkManager implements BulkProcessListener {

    /**
     * Created eagerly. Its monitor also guards the queue and the running slot in post and
     * onResponse.
     */
    private static final BulkManager INSTANCE = new BulkManager();
    /**
     * The slot for the single active process, or null when nothing runs.
     */
    private ProcessAndListener runningProcess = null;
    /**
     * Posts waiting while a process runs. The head of the list is started in onResponse.
     */
    private List<ProcessAndListener> bulkMessageProcessors = new ArrayList<>();
    private BulkListener bulkListener;
    /**
     * The last total and done counts that were reported. Both are reset to zero when a process
     * ends, and setOnListener replays them to a listener that attaches later.
     */
    private int currentMax = 0;
    private int currentNbValues = 0;

    public static BulkManager getInstance() {
        return INSTANCE;
    }

    private BulkManager() {
    }

    public void post(JSONObject com, BulkParams bulkParams, BulkProcessListener listener) {
        // Building the processor calls BulkMessageHolder.get straight away, so whether saved state
        // is resumed is decided at post time, not at start time.
        BulkMessageProcessor msgProcessor = new BulkMessageProcessor(com, bulkParams);
        post(new ProcessAndListener(msgProcessor, listener));
    }

    private void post(ProcessAndListener processAndListener) {
        synchronized (INSTANCE) {
            if (runningProcess == null) {
                runningProcess = processAndListener;
                // A fast process is started right away through startFastProcess, and a FAST_BULK
                // message bound to the main looper is posted to the important-message service.
                if (runningProcess.process.isFast()) {
                    Log_Dev.synchro_bulk.i(getClass(), "post", "Message à traiter en mode FAST");
                    BulkManager.getInstance().startFastProcess();
                    RoverCashMessageImportantService.getInstance().post(Message.obtain(new Handler(Looper.getMainLooper()), MSMasks.FAST_BULK));
                } else {
                    runningProcess.process.start(this);
                }
                if (bulkListener != null) {
                    bulkListener.onNewBulkReceive();
                }
            } else {
                // The process is queued and is started from onResponse when every earlier process
                // has finished.
                bulkMessageProcessors.add(processAndListener);
            }
        }
    }

    public void onUserInteraction() {
        // A fast process ignores user interaction. Only non-fast runs are interrupted.
        if (runningProcess != null && !runningProcess.process.isFast()) {
            runningProcess.process.onUserInteraction();
        }
    }

    public boolean hasFastWaitingProcess() {
        // This is true for the current fast process whether or not it has already been started.
        return runningProcess != null && runningProcess.process.isFast();
    }

    public void startFastProcess() {
        // Does nothing when the slot is empty or the current process is not fast.
        if (runningProcess != null && runningProcess.process.isFast()) {
            runningProcess.process.start(this);
            if (bulkListener != null) {
                bulkListener.onNewBulkReceive();
            }
        }
    }

    void goFast(boolean fast) {
        if (runningProcess != null) {
            runningProcess.process.goFast(fast);
            // Leaving fast mode closes the screen listener with end(), while the process itself
            // keeps running.
            if (!fast && bulkListener != null) {
                Log_Dev.synchro_bulk.i(getClass(), "goFast", "On annule la popup");
                bulkListener.end();
            }
        }
    }

    public void setOnListener(BulkListener bulkListener) {
        this.bulkListener = bulkListener;
        // When the running process has been interrupted, a newly attached listener is given the
        // stored counts, for example onProgressUpdated(120, 500).
        if (runningProcess != null && runningProcess.process.isInterrupted()) {
            this.bulkListener.onProgressUpdated(currentNbValues, currentMax);
        }
    }

    public void removeListener() {
        this.bulkListener = null;
    }

    @Override
    public void onResponse(BulkResult result) {
        // The posting caller is notified first and outside the lock. The slot is cleared
        // afterwards, under the lock, before the next queued process starts.
        if (runningProcess != null && runningProcess.listener != null) {
            runningProcess.listener.onResponse(result);
        }
        synchronized (INSTANCE) {
            runningProcess = null;
            currentMax = 0;
            currentNbValues = 0;
            if (!bulkMessageProcessors.isEmpty()) {
                runningProcess = bulkMessageProcessors.remove(0);
                runningProcess.process.start(this);
                if (bulkListener != null) {
                    bulkListener.onNewBulkReceive();
                }
            } else if (bulkListener != null) {
                bulkListener.end();
            }
        }
    }

    /**
     * Stores the total and pushes the stored done count with it. For example, max 500 before any
     * rows are done gives onProgressUpdated(0, 500).
     */
    @Override
    public void injectMax(int max) {
        if (runningProcess != null && runningProcess.listener != null) {
            runningProcess.listener.injectMax(max);
        }
        currentMax = max;
        if (bulkListener != null) {
            bulkListener.onProgressUpdated(currentNbValues, max);
        }
    }

    @Override
    public void injectValues(int values) {
        if (runningProcess != null && runningProcess.listener != null) {
            runningProcess.listener.injectValues(values);
        }
        // The value is already a running total, because BulkMessageProcessor sums the per-file
        // deltas, so it replaces the stored count instead of being added to it.
        currentNbValues = values;
        if (bulkListener != null) {
            bulkListener.onProgressUpdated(values, currentMax);
        }
    }

    /**
     * Work called from the main looper is moved to the bulk executor. From any other thread it
     * runs inline, on the calling thread, before this method returns.
     */
    static void doOnExecutor(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            BulkMessageProcessor.BULK_PROCESS_EXECUTOR.execute(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Pairs a process with the listener given to post, which receives that process's result and
     * progress.
     */
    private static class ProcessAndListener {
        BulkMessageProcessor process;
        BulkProcessListener listener;

        public ProcessAndListener(BulkMessageProcessor processor, BulkProcessListener listener) {
            process = processor;
            this.listener = listener;
        }
    }

    /**
     * Screen-side listener. Only one is held at a time, and removeListener detaches it.
     */
    public interface BulkListener {
        void onNewBulkReceive();

        default void onProgressUpdated(int doneValues, int maxValues){}

        void end();
    }
}
