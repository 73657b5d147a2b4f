/*
 * Implements the printer service with no device behind it. Each request still gets its callback:
 * connecting and disconnecting report onDisconnected, and printing, sending and opening the drawer
 * fail with the localized incompatible-printer message. Cheque reading and printing end with
 * false, and the status queries describe a service that is never connected.
 */
package fr.zalritia.core.printer.printerServices;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.printer.CheckControlCallback;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.wrappers.LMBWrapperQueue;

import java.math.BigDecimal;

public class DummyPrinterService implements LMBPrinterService {
    @Override
    public void connectService(LMBAbstractTicketPrinter printerToUse, LMBConnectionCallback connectionCallback) {
        // Answers the connection request at once, so a caller waiting for a connection is not left
        // without a reply.
        connectionCallback.onDisconnected();
    }

    @Override
    public void disconnectService(LMBAbstractTicketPrinter printerToUse, LMBDisconnectionCallback disconnectionCallback) {
        disconnectionCallback.onDisconnected();
    }

    @Override
    public void print(LMBAbstractTicketPrinter printerToUse, LMBWrapperQueue document, LMBPrintingCallback printingCallback) {
        // The failure text comes from the app resources through the context held by CommonsCore,
        // so it is the localized message rather than a fixed string.
        printingCallback.onFailed(CommonsCore.getContext().getString(R.string.printer_incompat));
    }

    @Override
    public void openDrawer(LMBAbstractTicketPrinter printerToUse, LMBPrintingCallback printingCallback) {
        printingCallback.onFailed(CommonsCore.getContext().getString(R.string.printer_incompat));
    }

    @Override
    public void sendPrint(LMBAbstractTicketPrinter printerToUse, LMBPrintingCallback printingCallback) {
        printingCallback.onFailed(CommonsCore.getContext().getString(R.string.printer_incompat));
    }

    @Override
    public void readCheck(CheckControlCallback callback) {
        // Ending with false is the only outcome for cheque operations here.
        callback.onEnd(false);
    }

    @Override
    public void printCheck(BigDecimal amount, CheckControlCallback callback) {
        callback.onEnd(false);
    }

    @Override
    public boolean beforePrint(LMBAbstractTicketPrinter printerToUse, LMBPrintingCallback printingCallback) {
        return false;
    }

    @Override
    public boolean isServiceConnected() {
        return false;
    }

    @Override
    public boolean isServiceConnecting() {
        return false;
    }

    @Override
    public boolean isServiceDisconnected() {
        // Disconnected is the only state reported as true, which matches isServiceConnected and
        // isServiceConnecting both returning false.
        return true;
    }
}
