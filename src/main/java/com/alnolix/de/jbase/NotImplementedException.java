/*
 * Exception for missing functionality; it derives directly from JBaseException rather than
 * InternalException, so handlers that catch InternalException do not receive it.
 */
package com.alnolix.de.jbase;

/**
 * Thrown when a functionality is not implemented.
 * 
 */
public class NotImplementedException extends JBaseException {
    private static final long serialVersionUID = 1L;

    
    public NotImplementedException() {
        super();
    }

    /**
     * The message-taking constructors are protected, so callers outside this package that are not
     * subclasses can only use the no-argument or cause form.
     */
    protected NotImplementedException(String message) {
        super(message);
    }

    protected NotImplementedException(String message, Throwable cause) {
        super(message, cause);
    }

    public NotImplementedException(Throwable cause) {
        super(cause);
    }


    @Override
    protected String getClassHint() {
        return "This functionality is not implemented";
    }

    
}
