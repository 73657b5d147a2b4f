/*
 * Communication error that carries the name of the connection it occurred on and appends it to the
 * info text as ": on connection `name'". Each constructor logs its stack trace at FINEST to the
 * com.alnolix.de.jcomm logger.
 */
package com.alnolix.de.jcomm;

import com.alnolix.de.jbase.JBaseException;
import com.alnolix.de.jlog.LogUtil;

import java.util.logging.Logger;

/**
 * Diese Klasse signalisiert eine Kommunikationsstoerung
 */
public class CommException extends JBaseException {

@Override
  protected String getClassHint() {
	return "Communication error";
  }

public CommException( String connName ) {
	connectionName_ = connName;

	// The trace is logged at construction, before callers add details with appendInfo, so the
	// logged message is marked as incomplete.
	String stack = LogUtil.getStackTrace(this);
	Logger log = Logger.getLogger( "com.alnolix.de.jcomm" );
	log.finest( "CommException(" + connName + ") constructed:" +
				LogUtil.getLineSeparator() +
				"    yet incomplete --> " + stack );
  }

public CommException( Throwable cause, String connName ) {
	super( cause );

	connectionName_ = connName;

	String stack = LogUtil.getStackTrace( this );
	Logger log = Logger.getLogger( "com.alnolix.de.jcomm" );
	log.finest( "CommException(" + connName + ") chained:" +
				LogUtil.getLineSeparator() +
				"    yet incomplete --> " + stack );
  }

/**
 * Gibt den Namen der Connection zurueck, an
 * der die Kommunikationsstoerung aufgetreten ist
 */
public String getConnectionName() {
	return connectionName_;
  }

  /**
   * Subclasses override this suffix to supply their own wording.
   */
  protected String appendSpecialToInfoStream() {
	return ": on connection `" + getConnectionName() + "'";
  }

  private static final long serialVersionUID = 1L;
  private String connectionName_;
}
