package com.alnolix.de.jcomm;

/**
 * Exception thrown if communication connection attempts are rejected.
 *
 */
public class ConnectionRefusedException extends CommException {
	/**
	 * Fixed serial version for Java serialization of this exception type.
	 */
	private static final long serialVersionUID = 1L;

/**
     * Create an new <code>ConnectionRefusedException</code> instance.
     * 
     * @param connectionName name of connection causing the error.
     */
    public ConnectionRefusedException(String connectionName) {
        super(connectionName);
    }

/**
     * Create an new <code>ConnectionRefusedException</code> instance.
     * 
     * @param cause original exception object causing
     *                 this exception.
     * @param connectionName name of connection causing the error.
     */
    public ConnectionRefusedException(Throwable cause, String connectionName) {
        super(cause, connectionName);
    }


/**
     * Get short description of the incident type.
     * 
     * @return "The connection was refused by the peer".
     */
    protected String getClassHint() {
        // Fixed text naming the kind of incident; it does not depend on the connection.
        return "The connection was refused by the peer";
    }


/**
     * Get (i) part of the description string for this incident type.
     * 
     * @return ": Connection `<em>connection-name</em>' refused."
     */
    protected String appendSpecialToInfoStream() {
        // The connection name comes from the superclass. E.g. a connection named COM1 gives ":
        // Connection `COM1' refused."
        return ": Connection `" + getConnectionName() + "' refused.";
    }

}
