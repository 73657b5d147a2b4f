/*
 * Exception signalling that the peer closed the connection. It carries the connection name and,
 * optionally, a cause, and adds a closed-by-peer phrase to the exception info through the
 * appendSpecialToInfoStream hook of CommException.
 */
package com.alnolix.de.jcomm;

public class ConnectionClosedByPeerException extends CommException {

	private static final long serialVersionUID = 1L;

	/********************************************************************/

    public ConnectionClosedByPeerException(String connection) {
        super(connection);
    }

    /********************************************************************/
    /********************************************************************/

    public ConnectionClosedByPeerException(Throwable exc, String connection) {
		super(exc,connection);
	}

    /********************************************************************/

    @Override
	protected String appendSpecialToInfoStream() {
        // Text this class adds to the exception info, naming the connection from
        // getConnectionName() together with the closed-by-peer wording.
        return ": Connection `" + getConnectionName() + "' closed by peer";
    }
    
    /********************************************************************/
    /********************************************************************/
    /********************************************************************/

}

/**************************************************************************/
/**************************************************************************/
/**************************************************************************/
