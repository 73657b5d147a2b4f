/*
 * Exception for reaching code that should be unreachable; it extends JBaseException directly
 * rather than InternalException, so handlers for InternalException do not catch it, and it
 * overrides the class hint.
 */
package com.alnolix.de.jbase;

/**
 * This exception will be thrown on program bugs only.
 * 
 */
public class UnreachableCodeException extends JBaseException {
    private static final long serialVersionUID = 1L;

    public UnreachableCodeException() {
        super();
    }

    public UnreachableCodeException(String message) {
        super(message);
    }

    public UnreachableCodeException(Throwable cause) {
        super(cause);
    }

    public UnreachableCodeException(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    protected String getClassHint() {
        return "Program bug: unreachable code reached";
    }
    
}
