/* Stand-in for the Brother label printer SDK: an opened driver, or the error that prevented it. */
package com.brother.sdk.lmprinter;

public class PrinterDriverGenerateResult {

    private final PrinterDriver driver;
    private final OpenChannelError error;

    PrinterDriverGenerateResult(PrinterDriver driver, OpenChannelError error) {
        this.driver = driver;
        this.error = error;
    }

    public PrinterDriver getDriver() {
        return driver;
    }

    public OpenChannelError getError() {
        return error;
    }
}
