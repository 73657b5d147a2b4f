/*
 * Collects printable wrappers for one printer and prints them one batch at a time. Callers add
 * wrappers to a pending queue with queue(), then print() turns that queue into a PrinterAction,
 * stores an optional callback under the action id and appends the action to the actions list.
 * dequeueOneAction starts the first action, unless the customer display is busy or no printer is
 * set, and PrintingCallback reports each action's outcome and then starts the next one. isRunning
 * stops a second action from starting while one is in progress. The static methods send the same
 * calls to the manager of the favorite ticket printer, and return or report a failure when there
 * is none.
 */
package fr.zalritia.core.printer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.HistoriqueAction;
import fr.zalritia.core.nf525.Legislation;
import fr.zalritia.core.nf525.modele.fr.jet.JetNF;
import fr.zalritia.core.nf525.modele.fr.jet.NFEvenement;
import fr.zalritia.core.printer.printerServices.LMBPrintingCallback;
import fr.zalritia.core.printer.printers.LMBAbstractPrinter;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.utils.ColLine;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.core.printer.wrappers.LMBStringAndQRCodeWrapper;
import fr.zalritia.core.printer.wrappers.LMBStringWrapper;
import fr.zalritia.core.printer.wrappers.LMBWrapper;
import fr.zalritia.core.printer.wrappers.LMBWrapperQueue;
import fr.zalritia.core.printer.wrappers.WrapperType;
import fr.zalritia.core.utils.Utils;
import fr.zalritia.tpe.PaymentDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Management of {@link LMBWrapper} waiting to be printed
 * {@link #actions} is the array of {@link PrinterAction} to be executed, {@link #wrapperQueue} contains {@link LMBWrapper} to be queued in a new {@link PrinterAction}
 */
public class RCSinglePrinterManager {
    private static final String TAG = "RCSinglePrinterManager";
    /**
     * Actions waiting to run, oldest first; index 0 is started next, and the whole list is cleared
     * when there is no printer.
     */
    private final List<PrinterAction> actions = new ArrayList<>();
    /**
     * Callbacks keyed by PrinterAction id, stored only when print() gets a non-null callback and
     * removed once the action ends, fails or times out.
     */
    private final HashMap<Integer, LMBPrintingCallback> callbacks = new HashMap<>();
    /**
     * Action most recently started; PrintingCallback compares its id to ignore results for any
     * other action, and it is cleared on done or failure but not on timeout.
     */
    private PrinterAction currentPrinterAction = null;
    private RCPrinterManagerListener listener;
    /**
     * Wrappers not yet handed to an action; print() replaces it with a fresh empty queue.
     */
    private LMBWrapperQueue wrapperQueue;
    LMBAbstractPrinter printer;
    /**
     * Set just before an action runs and reset at the start of each dequeueOneAction; addToQueue
     * and resumePrint only dequeue when it is false.
     */
    private boolean isRunning;

    public void setListener(RCPrinterManagerListener listener) {
        this.listener = listener;
    }

    public RCSinglePrinterManager(LMBAbstractPrinter printer) {
        this.printer = printer;
        wrapperQueue = new LMBWrapperQueue();
        isRunning = false;
    }

    public LMBWrapperQueue getWrapperQueue(){
        return wrapperQueue;
    }

    /**
     * Plain text becomes an anonymous DUMMY wrapper with id -1 and an empty document reference,
     * and its JSON body holds a single ColLine with the text, built only when initJsonWrapper is
     * called.
     */
    public void queue(final String text){
        Log_Dev.printers.i(getClass(), "queue", "(String) " + text);
        LMBWrapper lmbWrapper = new LMBWrapper() {
            @Override
            public void initJsonWrapper(Context context) {
                JsonWrapper jsonWrapper = new JsonWrapper(1, 0L, text);
                ColLine colLine = new ColLine(text);
                jsonWrapper.addLine(colLine);
                setJsonWrapper(jsonWrapper);
            }

            @Override
            public String getRefDoc() {
                return "";
            }

            @Override
            public WrapperType getTypeObjet() {
                return WrapperType.DUMMY;
            }

            @Override
            public long getIdObjet() {
                return -1;
            }
        };

        wrapperQueue.queueWrapper(lmbWrapper);
    }

    /**
     * Adds the given queue's wrappers to the pending queue; they print with the next print() call,
     * not on their own.
     */
    public void queue(LMBWrapperQueue wrapperQueue) {
        Log_Dev.printers.i(getClass(), "queue", "(LMBWrapperQueue)\n" + Utils.getLogStack());
        this.wrapperQueue.queueWrappers(wrapperQueue);
    }

    public void queue(LMBWrapper wrapper) {
        wrapperQueue.queueWrapper(wrapper);
    }


    public void print() {
        print(null);
    }

    /**
     * With an empty pending queue the callback gets onDone at once and no action is created.
     */
    public void print(LMBPrintingCallback callback) {
        Log_Dev.printers.i(PrinterAction.class, "print", "WrapperQueue.Size : " + wrapperQueue.size()+" - CurrentAction : "+currentPrinterAction + "\n" + Utils.getLogStack());
        if(wrapperQueue.isEmpty()) {
            if (callback != null) {
                callback.onDone();
            }
            return;
        }

        // The action is built from the pending queue before the field gets a new empty queue, so
        // wrappers queued from now on go into a later action.
        LMBWrapperQueue newWQ = new LMBWrapperQueue(wrapperQueue);
        PrinterAction action = new PrinterAction(newWQ);
        wrapperQueue = new LMBWrapperQueue();

        if(callback != null) {
            callbacks.put(action.id, callback);
        }

        addToQueue(action);
    }

    /**
     * A new action starts at once only when the manager is idle; otherwise it waits until a
     * finished action calls dequeueOneAction.
     */
    public void addToQueue(PrinterAction action) {
        Log_Dev.printers.i(RCSinglePrinterManager.class, "addToQueue", "Action "+action.id+" - Running : "+isRunning);
        actions.add(action);
        if (!isRunning) {
            dequeueOneAction();
        }
    }

    public void dequeueOneAction() {
        Log_Dev.printers.i(RCSinglePrinterManager.class, "dequeueOneAction", "DEBUT\n" + Utils.getLogStack());

        // Reset first so that every early return below leaves the manager idle and a later
        // addToQueue or resumePrint can start work again.
        isRunning = false;

        // While the customer display is showing a message nothing is removed, so the head action
        // waits until resumePrint is called.
        if(LMBDisplayerManager.getInstance().isDisplaying()){
            Log_Dev.printers.i(RCSinglePrinterManager.class, "dequeueOneAction", "Un message est en train d'être afficher sur l'afficheur client, on attend");
            return;
        }

        // With nothing left to print, the customer display is brought back if it was set aside for
        // printing.
        if (actions.size() <= 0) {
            if(LMBDisplayerManager.getInstance().hasToResumeDisplay()){
                Log_Dev.printers.i(RCSinglePrinterManager.class, "dequeueOneAction", "On met a jours l'afficheur client");
                LMBDisplayerManager.getInstance().resumeDisplay();
            }
            Log_Dev.printers.i(RCSinglePrinterManager.class, "dequeueOneAction", "Rien a imprimer");
            return;
        }

        // Removed before the printer check, so the no-printer branch drops this action together
        // with the rest.
        PrinterAction action = actions.remove(0);

        // With no printer, every waiting action is discarded without calling its stored callback,
        // the listener is told, and when the legislation is active the printer-unavailable NF525
        // event is traced.
        if (printer == null) {
            actions.clear();
            listener.onNoPrinterActive();
            if (Legislation.isActive()) {
                JetNF.tracer(NFEvenement.IMPRIMANTE_INDISPO);
            }
            Log_Dev.printers.i(RCSinglePrinterManager.class, "dequeueOneAction", "Pas d'imprimante");
            return;
        }

        isRunning = true;

        // The customer display is disconnected before printing; the empty-list branch above
        // resumes it once hasToResumeDisplay reports it.
        LMBDisplayerManager.getInstance().disconnect();

        Log_Dev.printers.i(RCSinglePrinterManager.class, "dequeueOneAction", "FIN - execution de l'action d'impression");
        currentPrinterAction = action;
        currentPrinterAction.status = "En cours";
        // Status moves from "En cours" to "Success" or "Erreur" in PrintingCallback.
        currentPrinterAction.run(this, printer);
    }

    /**
     * True while actions wait or one is running, for example after dequeueOneAction stopped
     * because the display was busy.
     */
    public boolean hasToResumePrint() {
        return actions.size() > 0 || isRunning;
    }

    public void resumePrint() {
        Log_Dev.printers.w(getClass(), "resumePrint", "Running : "+isRunning);
        // Only an idle manager dequeues, so a call during a running action does not start a second
        // one.
        if(!isRunning){
            dequeueOneAction();
        }
    }


    //region Static

    public static void StartService(final Runnable onEnd) {
        // Logs the favorite printer's connection status, then runs onEnd whatever the status is;
        // with no favorite printer onEnd runs at once.
        LMBAbstractTicketPrinter favoriPrinter = LMBPrinterUtils.getFavoriPrinter();
        if (favoriPrinter != null) {
            favoriPrinter.getStatutConnexion(new LMBAbstractTicketPrinter.StatutConnexionListener() {
                @Override
                public void onEnd(PaymentDevice.StatutConnexion statutConnexion) {
                    if(statutConnexion == PaymentDevice.StatutConnexion.CONNECTED) {
                        Log_Dev.printers.i(RCSinglePrinterManager.class, "StartService.Printer", "Main printer connexion success");
                    }
                    else if(statutConnexion == PaymentDevice.StatutConnexion.NOT_CONNECTED){
                        Log_Dev.printers.i(RCSinglePrinterManager.class, "StartService.Printer", "Main printer connexion failed");
                    }
                    else if(statutConnexion == PaymentDevice.StatutConnexion.NOT_TESTED) {
                        Log_Dev.printers.i(RCSinglePrinterManager.class, "StartService.Printer", "Main printer not matched");
                    }
                    onEnd.run();
                }
            });
        } else {
            onEnd.run();
        }
    }

    public static boolean isEmpty(){
        LMBAbstractTicketPrinter favoriPrinter = LMBPrinterUtils.getFavoriPrinter();
        if (favoriPrinter == null) {
            return true;
        }
        // Only the pending wrapper queue is checked; actions already created or running do not
        // count, and with no favorite printer the result is true.
        return favoriPrinter.getManager().wrapperQueue.isEmpty();
    }

    public static void Queue(LMBWrapperQueue wrapperQueue){
        LMBAbstractTicketPrinter favoriPrinter = LMBPrinterUtils.getFavoriPrinter();
        if (favoriPrinter == null) {
            return;
        }
        favoriPrinter.getManager().queue(wrapperQueue);
    }

    public static void Queue(LMBWrapper wrapper){
        LMBAbstractTicketPrinter favoriPrinter = LMBPrinterUtils.getFavoriPrinter();
        if (favoriPrinter == null) {
            // With no favorite printer the wrapper is not queued and its onFail is called with a
            // null printer.
            wrapper.onFail(favoriPrinter);
            return;
        }
        favoriPrinter.getManager().queue(wrapper);
    }
    
    public static void Queue(LMBAbstractTicketPrinter printer, String text) {
        // Uses an LMBStringWrapper, unlike the instance queue(String), which builds a DUMMY
        // wrapper.
        Queue(printer, new LMBStringWrapper(text));
    }

    public static void Queue(LMBAbstractPrinter printer, LMBWrapper wrapper) {
        if (printer == null) {
            return;
        }
        printer.getManager().queue(wrapper);
    }

    public static void Queue(LMBAbstractTicketPrinter printer, LMBWrapperQueue wrapperQueue){
        if (printer == null) {
            return;
        }
        printer.getManager().queue(wrapperQueue);
    }

    public static void SetListener(RCPrinterManagerListener listener) {
        LMBAbstractTicketPrinter favoriPrinter = LMBPrinterUtils.getFavoriPrinter();
        if (favoriPrinter == null) {
            return;
        }
        favoriPrinter.getManager().setListener(listener);
    }

    public static void Print() {
        LMBAbstractTicketPrinter favoriPrinter = LMBPrinterUtils.getFavoriPrinter();
        if (favoriPrinter == null) {
            return;
        }
        favoriPrinter.getManager().print();
    }

    public static void Print(LMBAbstractTicketPrinter printer) {
        if (printer == null) {
            return;
        }
        printer.getManager().print();
    }

    public static void Print(LMBAbstractTicketPrinter printer, LMBWrapper wrapper, LMBPrintingCallback callback) {
        Log_Dev.printers.i(RCSinglePrinterManager.class, "Print");
        if(printer == null){
            // The callback is called without a null check, so callers must pass one when the
            // printer may be null.
            callback.onFailed(CommonsCore.getContext().getString(R.string.error_no_printer));
            return;
        }

        // The callback covers the whole batch, which holds this wrapper and anything already
        // pending on that printer.
        printer.getManager().queue(wrapper);
        printer.getManager().print(callback);
    }

    public static void Print(LMBAbstractPrinter printer, LMBPrintingCallback callback) {
        if (printer == null) {
            callback.onFailed(CommonsCore.getContext().getString(R.string.error_no_printer));
            return;
        }
        printer.getManager().print(callback);
    }

    public static void Print(LMBPrintingCallback callback) {
        LMBAbstractTicketPrinter favoriPrinter = LMBPrinterUtils.getFavoriPrinter();
        if (favoriPrinter == null) {
            Log_Dev.printers.i(RCSinglePrinterManager.class, "Print", "Appel d'impression sans imprimante favorite");
            // Unlike the overloads above, a null callback is accepted here.
            if (callback != null) {
                callback.onFailed(CommonsCore.getContext().getString(R.string.error_no_printer));
            }
            return;
        }
        favoriPrinter.getManager().print(callback);
    }

    public static void Print(String text){
        // Both steps go to the favorite printer, so with none nothing is printed and no error is
        // reported.
        Queue(new LMBStringWrapper(text));
        Print();
    }

    public static void Print(LMBWrapper wrapper){
        Queue(wrapper);
        Print();
    }

    public static void Print(String text, String qrCodeData){
        // 220 is the display size passed to the wrapper when the caller gives none.
        Print(text, qrCodeData, 220, null);
    }

    public static void Print(String text, String qrCodeData, int displaySize, LMBPrintingCallback callback){
        Queue(new LMBStringAndQRCodeWrapper(text, qrCodeData, displaySize));
        Print(callback);
    }

    public static boolean mainPrinterHasToResume(){
        LMBAbstractTicketPrinter favoriPrinter = LMBPrinterUtils.getFavoriPrinter();
        if (favoriPrinter == null) {
            return false;
        }
        return favoriPrinter.getManager().hasToResumePrint();
    }

    public static void mainPrinterResume(){
        // Requires a favorite printer; mainPrinterHasToResume returns false when there is none, so
        // callers can check it first.
        LMBPrinterUtils.getFavoriPrinter().getManager().resumePrint();
    }


    //endregion

    public class PrintingCallback implements LMBPrintingCallback{
        /**
         * Printer passed to the action's onSuccess and onFail hooks; each PrintingCallback belongs
         * to one action and reports only that action's outcome.
         */
        private final LMBAbstractPrinter printer;
        public PrinterAction action;

        public PrintingCallback(LMBAbstractPrinter printer, PrinterAction action) {
            this.printer = printer;
            this.action = action;
        }

        @Override
        public void onTimedOut() {
            // The first timeout wins, so repeated timeout calls do nothing.
            if(action.timedOut){
                Log_Dev.printers.w(RCSinglePrinterManager.this.getClass(), "onTimedOut", "Already timed out");
                return;
            }

            // A timeout fails the caller's callback and moves on to the next action. It unregisters
            // the callback, so a late result is not reported to it too, and leaves
            // currentPrinterAction unchanged.
            if (currentPrinterAction == null || currentPrinterAction.id != action.id){
                return;
            }

            // Marking the action timed out makes a later onDone or onFailed skip its own dequeue,
            // since the timeout has already started the next action.
            action.timedOut = true;
            action.status = "Erreur";

            if (callbacks.containsKey(action.id)) {
                callbacks.remove(action.id).onFailed("TIME_OUT");
            }

            dequeueOneAction();
        }

        @Override
        public void onFailed(String message) {
            // Only the first of onDone and onFailed is handled; later calls are logged and
            // ignored.
            if(action.doneOrFailed){
                Log_Dev.printers.w(RCSinglePrinterManager.this.getClass(), "onFailed", "Already done or failed");
                return;
            }

            // The action's failure hook runs before the id check, so it still runs for an action
            // that is no longer current.
            action.onFail(printer);

            // If a timeout already moved on to another action, work stops here, because that
            // timeout already failed the caller's callback. If no action was waiting,
            // currentPrinterAction still holds this one, so the code below runs, finds no callback
            // and clears it.
            if (currentPrinterAction == null || currentPrinterAction.id != action.id){
                return;
            }

            action.doneOrFailed = true;
            action.status = "Erreur";

            if (callbacks.containsKey(action.id)) {
                callbacks.get(action.id).onFailed(message);
                callbacks.remove(action.id);
            }

            currentPrinterAction = null;

            // After a timeout the next action has already been started, so dequeuing again would
            // skip one.
            if(!action.timedOut){
                dequeueOneAction();
            }
        }

        @Override
        public void onDone() {
            if(action.doneOrFailed){
                Log_Dev.printers.w(RCSinglePrinterManager.this.getClass(), "onDone", "Already done or failed");
                return;
            }

            // As in onFailed, the success hook runs even when this action is no longer current.
            action.onSuccess(printer);

            if (currentPrinterAction == null || currentPrinterAction.id != action.id){
                return;
            }

            action.doneOrFailed = true;
            action.status = "Success";

            if (callbacks.containsKey(action.id)) {
                // The caller's onDone is posted to the main thread, so it runs after this method
                // returns; the lookup and removal happen inside the Runnable.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.get(action.id).onDone();
                        callbacks.remove(action.id);
                    }
                });
            }

            // When the action opened the cash drawer, the drawer callback is told it opened and
            // the opening is traced in the history with its reason and transaction.
            DrawerManager drawerManager = action.getDrawerManager();
            if (drawerManager != null) {
                if (drawerManager.getDrawerCallback() != null) {
                    drawerManager.getDrawerCallback().onOpenSuccessed();
                }

                (new HistoriqueAction.TIROIR_CAISSE_OUVERTURE(action.getDrawerManager().getMotif(), action.getDrawerManager().getTransaction())).trace();
            }

            // Cleared before the next action is dequeued, which sets it again if one is waiting.
            currentPrinterAction = null;
            if(!action.timedOut){
                dequeueOneAction();
            }
        }
    }
}
