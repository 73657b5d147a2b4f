/*
 * A timeout while reading on the named connection; the protocol subclass overrides only the
 * occuredWhen text.
 */
package com.alnolix.de.jcomm;

public class ReadTimeoutException extends TimeoutException {
	private static final long serialVersionUID = 1L;
	public ReadTimeoutException (String connectionName) {
		super(connectionName);
	}
	public ReadTimeoutException (Throwable cause, String connectionName) {
		super(cause, connectionName);
	}
	
	protected String occuredWhen() {
		return "reading";
	}
}
