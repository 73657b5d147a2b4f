/* Stand-in for the Epson ePOS-Print SDK (com.epson.eposprint), not served by Maven Central: its error type. */
package com.epson.eposprint;

public class EposException extends Exception {

    private final int errorStatus;

    public EposException(int errorStatus) {
        super("EposException " + errorStatus);
        this.errorStatus = errorStatus;
    }

    public int getErrorStatus() {
        return errorStatus;
    }
}
