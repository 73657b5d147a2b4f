/*
 * A read timeout at protocol level; it differs from its parent only in reporting the operation as
 * "reading (protocol)".
 */
package com.alnolix.de.jcomm;

public class ProtocolReadTimeoutException extends ReadTimeoutException {
	private static final long serialVersionUID = 1L;
	public ProtocolReadTimeoutException (String connectionName) {
		super(connectionName);
	}
	public ProtocolReadTimeoutException (Throwable cause, String connectionName) {
		super(cause, connectionName);
	}
	
	protected String occuredWhen() {
		return "reading (protocol)";
	}
}
