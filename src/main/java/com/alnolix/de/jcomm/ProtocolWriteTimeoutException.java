/*
 * A write timeout at protocol level; it extends TimeoutException directly, so catching
 * ReadTimeoutException does not catch it.
 */
package com.alnolix.de.jcomm;

public class ProtocolWriteTimeoutException extends TimeoutException {
	private static final long serialVersionUID = 1L;
	public ProtocolWriteTimeoutException (String connectionName) {
		super(connectionName);
	}
	public ProtocolWriteTimeoutException (Throwable cause, String connectionName) {
		super(cause, connectionName);
	}
	
	protected String occuredWhen() {
		return "writing (protocol)";
	}
}
