/* Stand-in for the Epson ePOS2 SDK: result callback of the stand-in hybrid (cheque) printer. */
package com.epson.epos2.printer;

public interface HybdReceiveListener {
    void onHybdReceive(HybridPrinter printer, int method, int code, String micrData, HybridPrinterStatusInfo status);
}
