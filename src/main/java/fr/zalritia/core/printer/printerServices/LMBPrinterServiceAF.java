/*
 * Gives print services a shared connection state built from three flags and one stored connection
 * callback. connectService is final: it answers at once when connected, returns during an attempt
 * in progress, or marks the state connecting and calls the subclass's tryConnect. The subclass
 * must later call onConnected or onConnectionFailed to leave the connecting state; until then
 * every connectService call returns without starting anything.
 */
package fr.zalritia.core.printer.printerServices;

import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;

/**
 * Base de travail de service d'impression AF
 * @param <T> {@link LMBAbstractTicketPrinter}
 */
public abstract class LMBPrinterServiceAF<T extends LMBAbstractTicketPrinter> implements LMBPrinterService<T> {

    private static final String strErrorMultiCallbackPrinterService = "" +
            "==================================================\n" +
            "|| ATTENTION, RAJOUT DE CALLBACK SUR LE SERVICE ||\n" +
            "==================================================\n";

    @Override

    public final boolean isServiceConnected() {
        return connected;
    }

    @Override
    public final boolean isServiceConnecting() {
        return connecting;
    }

    @Override
    public final boolean isServiceDisconnected() {
        return disconnected;
    }

    @Override
    public final void connectService(T printer, LMBConnectionCallback callback) {
        // The callback is stored before the checks, so a caller arriving during an attempt
        // replaces the earlier one and is the only one told the outcome.
        callbackConnection = callback;
        if (isServiceConnected()){
            // Because connected is already true, onConnected reports onAlreadyConnected instead of
            // onConnected.
            onConnected();
            return;
        } else if (isServiceConnecting()) {
            return;
        }
        connected = false;
        connecting = true;
        disconnected = true;
        tryConnect(printer);
    }

    @Override
    public void openDrawer(T printer, LMBPrintingCallback callback){
        // Reports success without sending any drawer command.
        callback.onDone();
    }

    protected abstract void tryConnect(T printer);

    protected final void onConnected() {
        // A second success while connected is passed on as onAlreadyConnected and leaves the flags
        // unchanged.
        if(connected){
            if (callbackConnection != null) {
                callbackConnection.onAlreadyConnected();
            }
        }else{
            connected = true;
            connecting = false;
            disconnected = false;

            if(callbackConnection != null) {
                callbackConnection.onConnected();
            }
        }
    }

    protected final void onConnectionFailed() {
        connected = false;
        connecting = false;
        disconnected = true;

        if (callbackConnection != null) {
            callbackConnection.onDisconnected();
        }
    }

    private LMBConnectionCallback callbackConnection;
    private LMBDisconnectionCallback callbackDiconnection;
    private boolean connected = false;
    private boolean connecting = false;
    /**
     * Starts disconnected: neither connected nor connecting.
     */
    private boolean disconnected = true;

    protected final void onDisconnected() {
        connected = false;
        connecting = false;
        disconnected = true;

        if (callbackDiconnection != null) {
            callbackDiconnection.onDisconnected();
        }
        // The disconnection callback fires once and is then dropped.
        callbackDiconnection = null;
    }
}
