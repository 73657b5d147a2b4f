/*
 * Pairs one printer with one print layout and a label, and tracks that job through PAUSE,
 * LAUNCHED, OK or FAILED. print marks the job as launched, hands it to
 * RCSinglePrinterManager.Print, and records the outcome before passing it on to the caller's
 * callback. The fields are public so that callers can read the progress of each line.
 */
package fr.zalritia.core.printer.utils;

import fr.zalritia.core.printer.RCSinglePrinterManager;
import fr.zalritia.core.printer.printerServices.LMBPrintingCallback;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.wrappers.LMBWrapper;

public class MultiPrintingLine {

    public LMBAbstractTicketPrinter printer;
    public LMBWrapper wrapper;
    public PrintingState state;
    public String lib;

    public MultiPrintingLine(LMBAbstractTicketPrinter p,  LMBWrapper w, String lib) {
        printer = p;
        wrapper = w;
        this.lib = lib;
        state = PrintingState.PAUSE;
    }

    public void print(final LMBPrintingCallback callback){
        state = PrintingState.LAUNCHED;
        // The state is set before the caller's callback runs, so the callback already sees OK or
        // FAILED.
        RCSinglePrinterManager.Print(printer, wrapper, new LMBPrintingCallback() {
            @Override
            public void onFailed(String message) {
                state = PrintingState.FAILED;
                callback.onFailed(message);
            }

            @Override
            public void onDone() {
                state = PrintingState.OK;
                callback.onDone();
            }
        });
    }

    public enum PrintingState{
        PAUSE, LAUNCHED, OK, FAILED;
    }
}
