/*
 * Stand-in for the Seiko Instruments thermal printer SDK (PrinterManager): device searches. No
 * Seiko printer answers here, so a search ends at once with none found.
 */
package com.seikoinstruments.sdk.thermalprinter;

import android.content.Context;

import java.util.ArrayList;

public class PrinterManager {

    private final ArrayList<PrinterInfo> found = new ArrayList<>();

    public void startDiscoveryPrinter(PrinterListener listener, Context context) throws PrinterException {
        found.clear();
        listener.finishEvent(new PrinterEvent());
    }

    public void startDiscoveryPrinter(PrinterListener listener, int portType, int timeout) throws PrinterException {
        found.clear();
        listener.finishEvent(new PrinterEvent());
    }

    public ArrayList<PrinterInfo> getFoundPrinter() {
        return new ArrayList<>(found);
    }
}
