/* Stand-in for the Seiko Instruments thermal printer SDK, not served by Maven Central: its error type. */
package com.seikoinstruments.sdk.thermalprinter;

public class PrinterException extends Exception {
    public PrinterException(String message) {
        super(message);
    }
}
