/*
 * Exception that marks a timeout as having occurred while connecting; apart from that phase text
 * it relies entirely on the TimeoutException base and passes the connection name and optional
 * cause straight through.
 */
package com.alnolix.de.jcomm;

public class ConnectTimeoutException extends TimeoutException {

	private static final long serialVersionUID = 1L;

	/********************************************************************/

	public ConnectTimeoutException(String connection) {
		super(connection);
	}

	/********************************************************************/

	public ConnectTimeoutException(Throwable exc, String connection) {
		super(exc, connection);
	}

	/********************************************************************/

	@Override
	protected String occuredWhen() {
		// Phase text this subclass supplies through the occuredWhen hook inherited from
		// TimeoutException, in place of the read or write phases.
		return "connecting";
	}

	/********************************************************************/
	/********************************************************************/
	/********************************************************************/

}

/**************************************************************************/
/**************************************************************************/
/**************************************************************************/
