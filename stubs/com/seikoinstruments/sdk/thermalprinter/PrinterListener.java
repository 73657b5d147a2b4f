/* Stand-in for the Seiko Instruments thermal printer SDK: told when a search ends. */
package com.seikoinstruments.sdk.thermalprinter;

public interface PrinterListener {
    void finishEvent(PrinterEvent event);
}
