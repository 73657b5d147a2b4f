/*
 * Specialises the resource-not-available exception for a resource that is busy, keeping the
 * parent's stored resource name and replacing both of its text hooks with busy wording.
 */
package com.alnolix.de.jbase;

/**
 * Exception Resource busy.
 */
public class ResourceBusyException extends ResourceNotAvailableException {
    private static final long serialVersionUID = 1L;


    public ResourceBusyException(String resourcearg) {
        super(resourcearg);
    }

    public ResourceBusyException(Throwable cause, String resourcearg) {
        super(cause, resourcearg);
    }


    @Override
    protected String getClassHint() {
        // The name comes from the parent, so a null name prints as null inside the quotes.
        return "The resource `" + getResourceName() + "' is busy";
    }

    @Override
    protected String appendSpecialToInfoStream() {
        return ": Resource `" + getResourceName() + "' is busy";
    }
}
