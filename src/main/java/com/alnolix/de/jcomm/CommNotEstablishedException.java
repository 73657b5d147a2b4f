package com.alnolix.de.jcomm;

/**
 * Diese Exceptionklasse wird geworfen, wenn der Benutzer einer Connection
 * vergessen hat, die Connection zu konnektieren
 */
public class CommNotEstablishedException extends CommException {

  /**
   * Thrown when a connection is used before it has been established.
   */
  protected String getClassHint() {
	return "Communication was not established (often a program bug)";
  }

  /**
   * The suffix tells the user to call establish() first.
   */
  protected String appendSpecialToInfoStream() {
	return ": on connection `" + getConnectionName() +
	  "': Connection not established (call connection.establish() first)";
  }

	public CommNotEstablishedException( String connName ) {
		super( connName );
	}

	public CommNotEstablishedException( Throwable cause, String connName ) {
		super( cause, connName );

	}
	private static final long serialVersionUID = 1L;
}
