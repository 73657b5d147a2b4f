/*
 * Exception signalling that the peer aborted the connection, carrying the connection name to
 * CommException; its constructor is package-private, so only classes in this package can create
 * it.
 */
package com.alnolix.de.jcomm;

public class ConnectionAbortedByPeerException extends CommException {

	private static final long serialVersionUID = 1L;

	/********************************************************************/

	ConnectionAbortedByPeerException(String connection) {
		super(connection);
	}

	/********************************************************************/
	/********************************************************************/
	/********************************************************************/

}

/**************************************************************************/
/**************************************************************************/
/**************************************************************************/
