/*
 * Represents one queued print job: it holds an LMBWrapperQueue built from the caller's queue, an
 * optional DrawerManager and public status flags, and run() prints it on a new thread.
 * RCSinglePrinterManager's PrintingCallback receives the printer and this action, and onSuccess
 * and onFail forward the outcome to the held queue.
 */
package fr.zalritia.core.printer;

import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.printer.printers.LMBAbstractPrinter;
import fr.zalritia.core.printer.wrappers.LMBWrapperQueue;
import fr.zalritia.tpe.utils.Utils;

public class PrinterAction {

    public static final String STATUS_WAIT = "En attente";
    public static final String STATUS_FAIL = "Erreur";
    public static final String STATUS_DONE = "Success";
    public static final String STATUS_RUN = "En cours";

    /**
     * Taken from the wrapper queue, or -1 when none is given.
     */
    public int id;
    private LMBWrapperQueue wrapperQueue;
    private DrawerManager drawerManager;

    /**
     * Starts at STATUS_WAIT; no method here changes it.
     */
    public String status = STATUS_WAIT;

    public boolean doneOrFailed = false;

    public boolean timedOut = false;

    public PrinterAction(LMBWrapperQueue wrapperQueue) {
        if(wrapperQueue != null){
            this.id = wrapperQueue.getId();
        }else{
            this.id = -1;
        }

        // Left null when no queue is given, in which case onSuccess and onFail do nothing.
        if(wrapperQueue != null){
            this.wrapperQueue = new LMBWrapperQueue(wrapperQueue);
        }
    }

    public PrinterAction(LMBWrapperQueue wrapperQueue, DrawerManager drawerManager) {
        this(wrapperQueue);

        this.drawerManager = drawerManager;
    }

    public DrawerManager getDrawerManager() {
        return drawerManager;
    }

    public void onSuccess(LMBAbstractPrinter printer){
        Log_Dev.printers.i(PrinterAction.class,"onSuccess", "id : "+id);

        if(wrapperQueue != null){
            wrapperQueue.onSuccess(printer);
        }
    }

    public void onFail(LMBAbstractPrinter printer){
        if(wrapperQueue != null){
            wrapperQueue.onFail(printer);
        }
    }

    /**
     * On the new thread an empty queue makes the manager dequeue its next action instead of
     * printing; otherwise the JSON wrappers are initialised before print is called.
     */
    public void run(RCSinglePrinterManager printerManager, LMBAbstractPrinter printer) {
        Utils.ThreadUtils.createAndStart(PrinterAction.class, "run", new Runnable() {
            @Override
            public void run() {

                if(wrapperQueue.isEmpty()){
                    printerManager.dequeueOneAction();
                }else {
                    wrapperQueue.initJsonWrappers();
                    printer.print(wrapperQueue, printerManager.new PrintingCallback(printer, PrinterAction.this));
                }
            }
        });
    }

    public String toString(){
        return "PrinterAction["+id+"].WrapperQueue["+(wrapperQueue != null ? wrapperQueue.getID() : null)+"]";
    }
}
