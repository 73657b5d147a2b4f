/* Stand-in for the Epson ePOS2 SDK: status events of the stand-in hybrid (cheque) printer. */
package com.epson.epos2.printer;

public interface HybdStatusChangeListener {
    void onHybdStatusChange(HybridPrinter printer, int eventType);
}
