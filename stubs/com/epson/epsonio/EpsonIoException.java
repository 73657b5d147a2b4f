/* Stand-in for the Epson epsonio device search (com.epson.epsonio): its error type. */
package com.epson.epsonio;

public class EpsonIoException extends Exception {

    private int status;

    public EpsonIoException(String message, Throwable cause) {
        super(message, cause);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
