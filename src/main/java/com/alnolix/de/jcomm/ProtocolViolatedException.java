/*
 * Signals a protocol violation on the named connection and can carry a text describing the
 * violation, which is appended to the info message.
 */
package com.alnolix.de.jcomm;

public class ProtocolViolatedException extends CommException {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Empty unless the two-argument constructor with a violation text is used, in which case the
	 * info suffix ends with "violated: " and that text.
	 */
	private String violation_;
	
	public ProtocolViolatedException (String connectionName, String violation) {
		super(connectionName);
		violation_ = violation;
	}
	public ProtocolViolatedException (String connectionName) {
		super(connectionName);
		violation_ = "";
	}
	public ProtocolViolatedException (Throwable cause, String connectionName) {
		super(cause, connectionName);
		violation_ = "";
	}
	
	public String getViolationText() {
		return violation_;
	}
	
	protected String getClassHint() {
		return "The protocol was violated";
	}
	
	protected String appendSpecialToInfoStream() {
		return ": Protocol in connection `" + this.getConnectionName() + "' violated: "+getViolationText();
	}
}
