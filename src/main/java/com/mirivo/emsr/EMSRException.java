package com.mirivo.emsr;

/**
 * Thrown by EMSR when a reply's status byte is non-zero; the status is one of EMSR.STATUS_EMSR_*.
 */
public class EMSRException extends Exception 
{
    private final int statusCode;

    public EMSRException(int statusCode) 
    {
        super("EMSR status " + statusCode);
        this.statusCode = statusCode;
    }

    public int getStatusCode() 
    {
        return statusCode;
    }
}
