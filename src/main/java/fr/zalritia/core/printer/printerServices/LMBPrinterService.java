/*
 * Defines what a ticket printer service offers, with default behaviour for printers that lack a
 * feature. print decodes the wrapper queue into the printer's reader on a worker, then calls
 * sendPrint, which implementations override to push the generated commands. printLiasse does the
 * same with a reader from getNewLiasseReader and executes it itself. Cheque and drawer operations
 * default to reporting incompatibility or failure through their callbacks, so an implementation
 * only overrides what its hardware supports. beforePrint is a hook that can stop either print
 * path.
 */
package fr.zalritia.core.printer.printerServices;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_Kpi;
import fr.zalritia.core.printer.CheckControlCallback;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.PrinterReader;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.wrappers.LMBWrapperQueue;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.util.Date;

import org.json.JSONArray;

public interface LMBPrinterService<T extends LMBAbstractTicketPrinter> {

    void connectService(T printer, LMBConnectionCallback callback);
    void disconnectService(T printer, LMBDisconnectionCallback callback);

    boolean isServiceConnected();
    boolean isServiceConnecting();

    /**
     * A service that is still connecting counts as disconnected here, because only
     * isServiceConnected is checked.
     */
    default boolean isServiceDisconnected(){
        return !isServiceConnected();
    }

    default void print(final T printer, final LMBWrapperQueue wrapperQueue, final LMBPrintingCallback callback){
        // Runs off the caller's thread. When beforePrint returns false, nothing else happens and
        // the callback is never called. The KPI times only the wrapper decoding and ends before
        // the job is sent.
        Utils.ThreadUtils.createAndStart(getClass(),"print", new Runnable() {
            @Override public void run() {
                if (beforePrint(printer, callback)) {
                    final Log_Kpi kpiDecodeWrapper = new Log_Kpi(Log_Kpi.KpiMetrics.VENTE_VALIDATION_IMPRESSION_GENERATE_JSON);
                    JsonWrapperReader.decodeWrapper(wrapperQueue, printer.getPrinterReader(), printer.isStyleDisplayable(), new JsonWrapperReader.OnReadEnded() {
                        @Override
                        public void onTheEnd() {
                            kpiDecodeWrapper.end();
                            if (Log_Dev.printers.d()) {
                                // The JSON dump is only built when debug logging for printers is
                                // on.
                                JSONArray jsonWrapper = wrapperQueue.toJSONArray();
                                Log_Dev.printers.d(LMBPrinterService.this.getClass(), "print", jsonWrapper.toString());
                            }
                            sendPrint(printer, callback);
                        }
                    });
                }
            }
        });
    }

    default void sendPrint(final T printer, final LMBPrintingCallback callback) {
        // By default this reports success without sending anything; services that reach real
        // hardware override it.
        callback.onDone();
    }

    default void printLiasse(final T printer, final LMBWrapperQueue wrapperQueue, final LMBPrintingCallback callback, final CheckControlCallback controlCallback) {
        // The reader is fetched on the caller's thread, so an incompatible printer fails at once.
        // The default getNewLiasseReader returns null, so unless it is overridden every call ends
        // with the incompatible-printer message.
        final PrinterReader.LiasseReader liasseReader = getNewLiasseReader(controlCallback);
        if(liasseReader == null){
            callback.onFailed(getString(R.string.imprimante_incompatible));
            return;
        }
        Utils.ThreadUtils.createAndStart(getClass(), "printLiasse", new Runnable() {
            @Override public void run() {
                if(LMBPrinterService.this.beforePrint(printer, callback)) {
                    JsonWrapperReader.decodeWrapper(wrapperQueue, liasseReader, printer.isStyleDisplayable(), new JsonWrapperReader.OnReadEnded() {
                        @Override public void onTheEnd() {
                            if (Log_Dev.printers.d()) {
                                JSONArray jsonWrapper = wrapperQueue.toJSONArray();
                                Log_Dev.printers.d(LMBPrinterService.this.getClass(), "printLiasse", jsonWrapper.toString());
                            }
                            // Unlike print, the reader sends the liasse itself, and its Result
                            // decides the callback instead of sendPrint.
                            LMBAbstractTicketPrinter.Result result = liasseReader.execute();
                            if (result.isSuccess()) {
                                Log_Dev.printers.i(LMBPrinterService.this.getClass(), "printLiasse", "onDone");
                                callback.onDone();
                            } else {
                                callback.onFailed(result.getMessage(CommonsCore.getContext()));
                            }
                        }
                    });
                }else{
                    // A refusal from beforePrint is reported here, unlike in print.
                    callback.onFailed("Error");
                }
            }
        });
    }

    default PrinterReader.LiasseReader getNewLiasseReader(CheckControlCallback callback){
        return null;
    }

    default void openDrawer(T printer, LMBPrintingCallback callback){
        callback.onFailed(CommonsCore.getContext().getString(R.string.pas_tiroir_caisse));
    }

    default void readCheck(CheckControlCallback callback) {
        // Cheque reading and printing send a message first, then end with false.
        callback.onMessage(CommonsCore.getResourceString(R.string.printer_incompatible_check_read));
        callback.onEnd(false);
    }

    default void printCheck(BigDecimal amount, CheckControlCallback callback) {
        callback.onMessage(CommonsCore.getResourceString(R.string.printer_incompatible_check_print));
        callback.onEnd(false);
    }

    default void simpleConnectCheck(IConnectCheck iConnectCheck, CheckControlCallback callback) {
        // Connect and print checks fall back to false, but eject falls back to true, so a caller
        // that always ejects sees no failure there.
        iConnectCheck.onEnd(false);
    }

    default void simpleReadCheck(IReadCheck iReadCheck, CheckControlCallback callback) {
        //ToDO il serait plus judicieux de prevoir un message comme dans #readCheck()
        iReadCheck.onEnd(new LMBAbstractTicketPrinter.Result(LMBAbstractTicketPrinter.Error.ERROR_PRINTER_NOT_COMPATIBLE));
    }

    default void simplePrintCheck(IPrintCheck iPrintCheck, BigDecimal amount, String deviseSymbole, String deviseCode, Date currentDate, String printerName, CheckControlCallback callback) {
        iPrintCheck.onEnd(false);
    }

    default void simpleEjectCheck(IEjectCheck iEjectCheck, CheckControlCallback callback) {
        iEjectCheck.onEnd(true);
    }

    default void simpleCloseCheck(CheckControlCallback callback) {

    }

    default void simpleCloseCheck() {
        // The anonymous callback has an empty body, which compiles only because
        // CheckControlCallback leaves no method abstract.
        simpleCloseCheck(new CheckControlCallback() {

        });
    }

    default String getString(int id){
        return CommonsCore.getResourceString(id);
    }

    /**
     * Hook run on the worker before decoding; returning false stops print silently and makes
     * printLiasse fail.
     */
    default boolean beforePrint(T printer, LMBPrintingCallback callback) {
        return true;
    }

    interface IReadCheck {
        void onRead(String string);

        void onEnd(LMBAbstractTicketPrinter.Result resultat);
    }

    interface IPrintCheck {
        void onEnd(boolean success);
    }

    interface IEjectCheck {
        void onEnd(boolean success);
    }

    interface IConnectCheck {
        void onEnd(boolean success);
    }

}
