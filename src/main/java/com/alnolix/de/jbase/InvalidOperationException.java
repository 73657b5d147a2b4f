/*
 * Concrete internal exception for an operation that is not allowed; it adds no state and, having
 * no getClassHint of its own, reports the generic internal-error hint.
 */
package com.alnolix.de.jbase;

/**
 * Invalid operation error
 * 
 */
public class InvalidOperationException extends InternalException {
    private static final long serialVersionUID = 1L;

    public InvalidOperationException() {
        super();
    }

    public InvalidOperationException(String message) {
        super(message);
    }

    public InvalidOperationException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidOperationException(Throwable cause) {
        super(cause);
    }
    
    
}
