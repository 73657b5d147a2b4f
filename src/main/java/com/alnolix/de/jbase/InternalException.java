/*
 * Abstract base for exceptions that mark internal errors or program bugs; it forwards each
 * constructor form to JBaseException and supplies one shared class hint.
 */
package com.alnolix.de.jbase;

/**
 * Internal Exception Template
 * 
 */
public abstract class InternalException extends JBaseException {
    private static final long serialVersionUID = 1L;

    public InternalException() {
        super();
    }

    public InternalException(String message) {
        super(message);
    }

    public InternalException(Throwable cause) {
        super(cause);
    }

    public InternalException(String message, Throwable cause) {
        super(message, cause);
    }

    
    /**
     * Subclasses that do not override this method report this generic text.
     */
    protected String getClassHint() {
        return "An internal error or program bug occured.";
    }
    
}
