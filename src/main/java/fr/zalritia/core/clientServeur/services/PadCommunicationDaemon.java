/*
 * Schedules ClientServerComm exchanges with the active master device, one at a time, as a lazily
 * created singleton. Events enter through queue, and blocking actions enter through execute. When
 * no master or device is known, the exchange is answered locally by its own reply method.
 * queueTask decides, on a fresh thread and under a shared lock, whether to park a task, skip an
 * outdated document event, or start it. A started task sets booleanLock, and onTaskFinished clears
 * it, schedules one retry for a failed event, and picks the next task or falls back to a
 * background ping every PING_TIME milliseconds.
 */
package fr.zalritia.core.clientServeur.services;

import fr.zalritia.core.BridgeListener;
import fr.zalritia.core.clientServeur.DocCSEEvent;
import fr.zalritia.core.clientServeur.devices.TabletDevice;
import fr.zalritia.core.clientServeur.devices.TabletDeviceHolder;
import fr.zalritia.core.clientServeur.devices.WifiDevice;
import fr.zalritia.core.clientServeur.exchange.CSE_Actions;
import fr.zalritia.core.clientServeur.exchange.ClientServerComm;
import fr.zalritia.core.clientServeur.exchange.ClientServerExchange;
import fr.zalritia.core.clientServeur.exchange.SocketMsg;
import fr.zalritia.core.connecteurs.IConnecteurProcess;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.tpe.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PadCommunicationDaemon implements IConnecteurProcess {
    /**
     * Interval in milliseconds between ping attempts.
     */
    public static final long PING_TIME = 3000;
    
    /**
     * States reported to the listener's serviceState while tasks run and finish.
     */
    public enum ServiceState{
        running, ok, ko
    }
    
    /**
     * Pour l'instance unique
     */
    private static PadCommunicationDaemon INSTANCE;
    
    /**
     * piles de tâches à effectuer
     */
    private HashMap<Integer, ClientServerComm> tasks = new HashMap<>();
    
    /**
     * piles de tâches en cours d'execution
     */
    private HashMap<Integer, ClientServerComm> runningTask = new HashMap<>();

    /**
     * The default listener does nothing, so lock and state calls are no-ops until setOnPadListener
     * replaces it.
     */
    private PadDaemonListener padListener = new PadDaemonListener() {
        @Override
        public void lock() {

        }

        @Override
        public void unLock() {

        }

        @Override
        public void onPause() {

        }
    };
    /**
     * Date of the most recent document event that was started; later document events not newer
     * than it are skipped.
     */
    private Date lastDocUpdate = null;
    /**
     * Static monitor guarding tasks, runningTask, booleanLock and lastDocUpdate in queueTask,
     * onTaskFinished and the unregistered error path.
     */
    private static final Object lock = new Object();
    /**
     * True from executeTask until the task finishes, so only one exchange runs at a time.
     */
    private boolean booleanLock = false;

    /**
     * Clones of failed events; one is replayed after each successful task.
     */
    private List<ClientServerComm> failedEvents = new ArrayList<>();

    /**
     * A single Thread object, which can be started once; nextTask therefore starts it only while
     * its state is NEW and later just toggles pingRunning.
     */
    private final PingThread pingThread = new PingThread();
    private boolean pingRunning = false;

    private class PingThread extends Thread{
        private PingThread(){}

        private void setRunning(boolean running){
            pingRunning = running;
        }

        @Override
        public void run() {
            // Sleeps PING_TIME, then pings the active master if enabled. Every exception,
            // interruption included, is swallowed, so the loop never ends.
            while (true){
                try{
                    Thread.sleep(PING_TIME);

                    if(pingRunning) {
                        Log_Dev.pad.d(getClass(), "ping", "Lancement du ping");
                        execute(new CSE_Actions.Ping());
                    }
                }catch (Exception e){
                }
            }
        }
    }


    /**
     * @return l'instance unique
     */
    public static PadCommunicationDaemon getInstance() {
        if (INSTANCE == null) INSTANCE = new PadCommunicationDaemon();
        return INSTANCE;
    }

    private PadCommunicationDaemon() {
    }

    @Override
    public void start() {
        // Only clears the running set; queued and failed tasks are kept.
        runningTask.clear();
    }

    @Override
    public void stop() {
        // Only disables pinging; queued tasks are unaffected.
        pingThread.setRunning(false);
    }

    public void setOnPadListener(PadDaemonListener listener) {
        this.padListener = listener;

    }

    public void queue(ClientServerExchange.Event event) {
        // Called before any routing decision, so this step happens whether the event is sent or
        // answered locally.
        event.insert();
        final TabletDevice master = PadSlaveService.getInstance().getActifMaster();
        if (master == null) event.recepteurReply(event.emetteurCreate());
        else createTask(master.getIp(), master.getPort(), event);
    }

    public void execute(ClientServerExchange.BlockingAction blocking) {
        execute(PadSlaveService.getInstance().getActifMaster(), blocking);
    }

    public void execute(WifiDevice device, ClientServerExchange.BlockingAction blocking) {
        // Without a device, the whole exchange runs synchronously on the caller's thread: build,
        // reply locally, interpret, and notify the bridge listener.
        if (device == null) {
            final SocketMsg socketMsg = blocking.emetteurCreate();
            BridgeListener listener = blocking.getBridgeListener();
            SocketMsg response = blocking.recepteurReply(socketMsg);
            Object result = blocking.emetteurManageResponse(response);
            if (listener != null) listener.result(result);
        }else execute(device.getIp(), device.getPort(), blocking);
    }

    public void execute(String ip, int port, ClientServerExchange.BlockingAction blocking) {
        createTask(ip, port, blocking);
    }

    private synchronized void createTask(String ip, int port, ClientServerExchange cse) {
        // Locks the pad for blocking exchanges before queuing; unLock is called when the task
        // finishes or is rejected as unregistered.
        if (cse.isBlocking()) {
            padListener.lock();
        }
        ClientServerComm task = new ClientServerComm(ip, port, cse);
        queueTask(task);
    }

    private void queueTask(final ClientServerComm task) {
        Utils.ThreadUtils.createAndStart(getClass(), "queueTask", new Runnable() {
            @Override
            public void run() {
                synchronized (lock){
                    // A task is parked while another runs. A non-blocking task is also parked
                    // whenever the running set is not empty, while a blocking one skips that check
                    // but not booleanLock.
                    if (booleanLock || (!runningTask.isEmpty() && !task.isBloking())) {
                        tasks.put(task.getTag(), task);
                        Log_Dev.pad.d(getClass(), "queueTask", "Put in tasks " + task.toString());
                    }else if(lastDocUpdate != null && task.cse instanceof DocCSEEvent && !((DocCSEEvent) task.cse).getDate().after(lastDocUpdate)){
                        Log_Dev.pad.i(getClass(), "queueTask", "Un save plus récent de l'event a dejà était fait");
                        onTaskFinished(task, true);
                    } else {
                        Log_Dev.pad.d(getClass(), "queueTask", "start task " + task.getTag());
                        if(task.cse instanceof DocCSEEvent){
                            lastDocUpdate = ((DocCSEEvent) task.cse).getDate();
                        }
                        executeTask(task);
                    }
                }
            }
        });
    }

    private String printTasks(){
        return new ArrayList<>(tasks.keySet()).toString();
    }

    private void executeTask(final ClientServerComm task) {
        // Waits until no task holds booleanLock, then claims it and moves the task from the
        // pending map to the running map under its tag.
        while(booleanLock){}
        booleanLock = true;
        tasks.remove(task.getTag());
        runningTask.put(task.getTag(), task);
        // Pings do not report the running state, so background pinging does not show activity.
        if(!task.cse.isPing())padListener.serviceState(ServiceState.running);
        task.start(new ClientServerComm.ServerComListener() {

            @Override
            public void onResponse(SocketMsg response, Long takenTime) {
                Log_Dev.pad.i(PadCommunicationDaemon.class, "executeTask#onResponse", task.getCseLib() + " succed after " + takenTime);
                // The task is released before the result is processed, so the next task can be
                // scheduled meanwhile.
                onTaskFinished(task, true);
                PadSlaveService.getInstance().updateDelay(takenTime);
                TabletDeviceHolder.getInstance().getDevice().setLastDelay(takenTime);
                BridgeListener listener = task.cse.getBridgeListener();
                Object result = task.cse.emetteurManageResponse(response);
                if(listener != null) listener.result(result);
            }

            @Override
            public void onError(ConnexionError conErr, Object param) {
                    Log_Dev.pad.i(PadCommunicationDaemon.class, "executeTask#onResponse", task.getCseLib() + " failed " + conErr.name());
                    Log_Dev.pad.i(PadCommunicationDaemon.class, "executeTask#onResponse", "Mytest-------------" +task.getCseLib() + " failed " + conErr.name());
                // On PAD_UNREGISTERED the task is released without being retried and the next
                // task is started.
                if(conErr != ConnexionError.PAD_UNREGISTERED){
                    onTaskFinished(task, false);
                }else{
                    synchronized (lock){
                        runningTask.remove(task.getTag());
                        if (task.cse.isBlocking()) padListener.unLock();
                        booleanLock = false;
                        nextTask();
                    }
                }
                // Both error paths mark the device's communication as failed and forward the error
                // to the bridge listener.
                TabletDeviceHolder.getInstance().getDevice().setCommunicationKO();
                BridgeListener listener = task.cse.getBridgeListener();
                if(listener != null) listener.onError(conErr, param);
            }
        });
    }

    /**
     * Runs under the shared lock. It releases the task, reports service state, unlocks blocking
     * exchanges, and clears booleanLock before choosing what runs next.
     */
    private void onTaskFinished(ClientServerComm task, boolean success) {
      synchronized (lock){
        ClientServerExchange cse = task.cse;
        Log_Dev.pad.d(getClass(), "onTaskFinished", "Task " + task.getTag() + " sucess = "+success);
        Log_Dev.pad.d(getClass(), "onTaskFinished: ", "on met current à null");

        tasks.remove(task.getTag());
        // State becomes ok only on success with nothing pending; otherwise only pings report, ok
        // or ko. A failed non-ping task reports nothing.
        if(success && tasks.isEmpty())padListener.serviceState(ServiceState.ok);
        else if(cse.isPing()) padListener.serviceState(success?ServiceState.ok: ServiceState.ko);
        runningTask.remove(task.getTag());
        if (cse.isBlocking()) padListener.unLock();
        booleanLock = false;
        Log_Dev.pad.d(getClass(), "onTaskFinished", "Taches dans la pile : "+ printTasks());
        if(!success){
            // Only events are retried. An original task drops nbEssai from 1 to 0 on failure and
            // is cloned; the clone drops from 0 to -1 on failure and is discarded, so each event
            // gets one retry.
            if(task.cse instanceof ClientServerExchange.Event && !tasks.containsKey(task.getTag()) ){
                if(task.nbEssai >= 0) {
                    Log_Dev.pad.d(getClass(), "onTaskFinished", "Tache " + task.getTag() + " ajouté à la liste des events echoués");
                    failedEvents.add(task.clone());
                }else{
                    Log_Dev.pad.w(getClass(), "onTaskFinished", "La tache n'a plus d'essaies valables");
                }
            }
        }
        // After a success, a pending failed event is replayed instead of calling nextTask; parked
        // tasks run once that replay finishes.
        if(success && !failedEvents.isEmpty()){
            Log_Dev.pad.d(getClass(), "onTaskFinished", "reprise des events echoués");
            ClientServerComm tache = failedEvents.remove(0);
            queueTask(tache);
        } else {
            Log_Dev.pad.d(getClass(), "onTaskFinished", "call next task");
            nextTask();
        }
      }
    }

    /**
     * Takes the first key in HashMap iteration order, which need not be arrival order, and
     * suspends pinging while work is pending. With nothing pending, it enables pinging.
     */
    private void nextTask() {
        if (this.tasks.size() > 0) {
            Log_Dev.pad.d(getClass(), "nextTask", "new task selected");
            pingRunning = false;
            queueTask(tasks.get(tasks.keySet().iterator().next()));
        }else if(!pingRunning){
            Log_Dev.pad.d(getClass(), "nextTask", "Ping is not running");
            pingThread.setRunning(true);
            if(pingThread.getState() == Thread.State.NEW){
                pingThread.start();
            }
        }
    }

    @Override
    public boolean isRunning() {
        // Always reports the daemon as running, whatever the ping or task state.
        return true;
    }

    /**
     * lock and unLock bracket blocking exchanges, and serviceState defaults to doing nothing.
     */
    public interface PadDaemonListener {
        void lock();

        void unLock();

        void onPause();

        default void serviceState(ServiceState state){

        }
    }

}
