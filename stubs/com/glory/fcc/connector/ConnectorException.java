// Stand-in for the cash machine vendor SDK: failure of a call to the machine.
package com.glory.fcc.connector;

public class ConnectorException extends Exception {
	public ConnectorException(String message) {
		super(message);
	}
}
