package com.alnolix.de.jcomm;

/**
 * Diese Exceptionklasse kommt bei internen, nicht oeffentlichen, aber
 * trotzdem vom Typ CommException umgewandelten
 * Exceptions zum Einsatz.
 */
public class CommInternalException extends CommException {

  /**
   * Internal errors are reported as CommException, so callers need only one catch.
   */
  public CommInternalException( String connName ) {
	super( connName );
  }

  public CommInternalException( Throwable cause, String connName ) {
	super( cause, connName );
  }

  protected String getClassHint() {
	return "Internal error in the communication subsystem";
  }

  /**
   * Used instead of the CommException suffix, so the text marks the failure as internal.
   */
  protected String appendSpecialToInfoStream() {
	return ": internal error in connection `" + getConnectionName() + "'";
  }

  private static final long serialVersionUID = 1L;
}
