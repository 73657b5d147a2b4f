/*
 * Signals that the named connection's peer is not connected, or no longer connected, and supplies
 * a fixed class hint and an info suffix that quotes the name.
 */
package com.alnolix.de.jcomm;

public class NotConnectedException extends CommException {
	private static final long serialVersionUID = 1L;
	public NotConnectedException (String connectionName) {
		super(connectionName);
	}
	public NotConnectedException (Throwable cause, String connectionName) {
		super(cause, connectionName);
	}
	
	protected String getClassHint() {
		return "Peer is not connected (anymore)";
	}
	
	protected String appendSpecialToInfoStream() {
		return ": `" + this.getConnectionName() + "' not connected (anymore)";
	}
}
