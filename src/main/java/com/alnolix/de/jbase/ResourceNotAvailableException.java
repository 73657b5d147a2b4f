/*
 * Exception that records the name of an unavailable resource and builds both its class hint and
 * its appended info text from that name.
 */
package com.alnolix.de.jbase;

/**
 * Exception Resource not available.
 * 
 */
public class ResourceNotAvailableException extends JBaseException {
    private static final long serialVersionUID = 1L;

    /**
     * Only the constructors assign this field; a null or empty name is stored as given.
     */
    private String resourceName_;

    public ResourceNotAvailableException(String resourcename) {
        super();
        resourceName_ = resourcename;
    }

    public ResourceNotAvailableException(Throwable cause, String resourcename) {
        super(cause);
        resourceName_ = resourcename;
    }


    /** 
     * Get the resource name.
     * 
     */
    public String getResourceName() {
        return resourceName_;
    }


    @Override
    protected String getClassHint() {
        return "The resource `" + getResourceName() + "' is not available";
    }

    @Override
    protected String appendSpecialToInfoStream() {
        // For the resource name db this returns ": Resource `db' is not available".
        return ": Resource `" + getResourceName() + "' is not available";
    }


}
