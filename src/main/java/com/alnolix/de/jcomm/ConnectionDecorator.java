/*
 * Connection that wraps another Connection and forwards I/O, timeouts, clearing, naming and
 * network info to it, while subclasses add their own layer through doClear and doHandleMessage. A
 * read or write first passes this decorator's established check in Connection and then the wrapped
 * connection's public read/write, which checks that layer's own state, so both layers must be
 * established. establish() opens the wrapped connection before marking this one established.
 * Timeout getters and setters go straight to the wrapped connection, so the temporary overrides in
 * Connection's timed overloads take effect on the lower layer. Each delegating method first calls
 * assertConnection, which throws RuntimeException while no connection is set.
 */
package com.alnolix.de.jcomm;

import com.alnolix.de.jutils.ByteBuffer;

import java.util.logging.Logger;

public abstract class ConnectionDecorator extends Connection {
    private Connection connection_;
    /**
     * Empty unless a subclass sets it; getName(), the network-info type and establish error text
     * all use it.
     */
    protected String decoratorName_ = "";
    
    /********************************************************************/

    public void destroy() throws CommException {
        // Clears only this layer's flag and count; the wrapped connection is not destroyed here.
        super.destroy();
        Logger.getLogger("com.alnolix.de.jcomm.ctrl").finest("ConnectionDecorator destroyed");
    }
    
    /********************************************************************/

    public void handleMessage(String type, String subject,
                              ByteBuffer in, ByteBuffer out) throws CommException {
        // This layer handles the message first, then the same request and response buffers go down
        // to the wrapped connection, so changes made here are seen below.
        doHandleMessage(type, subject, in, out);
        assertConnection();
        getConnection().handleMessage(type, subject, in, out);
    }

    /********************************************************************/
    
    public void clear() throws CommException {
        assertConnection();
        // The lower layer is cleared first, which requires it to be established, and then this
        // layer's own state through doClear.
        getConnection().clear();
        doClear();
    }
    
    /********************************************************************/
    /********************************************************************/

    public void getNetworkInfo(
            StringBuffer type, 
            StringBuffer localAddr, 
            StringBuffer remoteAddr, 
            StringBuffer extraInfo)
            throws CommException {
        assertConnection();
        getConnection().getNetworkInfo(type, localAddr, remoteAddr, extraInfo);
        // Wraps the lower layer's type in this layer's name; e.g. decorator name "outer" over type
        // "socket" yields "outer(socket)", and stacked decorators nest further.
        String subName = getDecoratorName() + "(" + type + ")";
        // wrap the lower layer's type in the caller's buffer
        type.setLength(0);
        type.append(subName);
    }

    /********************************************************************/
    
    public void establish() throws CommException {
        assertConnection();
        try {
			// A lower-layer failure gets this decorator's name appended and is rethrown, so
			// super.establish() is skipped and this layer stays not established.
			getConnection().establish();
		} catch (CommException e) {
			e.appendInfo("while establishing lower layer for "+getDecoratorName());
			throw e;
		}
        super.establish();
    }

    /********************************************************************/

    public String getConnectionName() throws CommException {
        assertConnection();
        // Name of the wrapped connection, unlike getName(), which returns this decorator's own
        // name.
        return getConnection().getName();
    }

    public String getName() throws CommException {
        assertConnection();
        // Still asserts a wrapped connection even though only decoratorName_ is returned.
        return getDecoratorName();
    }
	public long getTotalReadTimeout() throws CommException
	{ 
		// This layer keeps no timeouts of its own; every get and set goes to the wrapped
		// connection.
		assertConnection();
		return getConnection().getTotalReadTimeout(); 
	}
	public long getByteReadTimeout() throws CommException 
	{ 
		assertConnection();
		return getConnection().getByteReadTimeout(); 
	}
    public long getTotalWriteTimeout() throws CommException 
    { 
        assertConnection();
        return getConnection().getTotalWriteTimeout(); 
    }
    public long getByteWriteTimeout() throws CommException 
        { 
            assertConnection();
            return getConnection().getByteWriteTimeout(); 
        }
    
    public void setReadTimeouts(long totalTimeout, long byteTimeout) 
          throws CommException { assertConnection(); getConnection().setReadTimeouts(totalTimeout, byteTimeout); }
    public void setWriteTimeouts(long totalTimeout, long byteTimeout) 
         throws CommException { assertConnection(); getConnection().setWriteTimeouts(totalTimeout, byteTimeout); }
    
    /********************************************************************/

    protected ConnectionDecorator (Connection connection)
    {  
    	super();
        // May be null; every delegating method then throws through assertConnection until
        // setConnection supplies one.
        connection_ = connection;
        Logger.getLogger("com.alnolix.de.jcomm.ctrl").finest("ConnectionDecorator constructed");
    }
    
    public String getDecoratorName() { return decoratorName_; }
    
    /********************************************************************/
    /********************************************************************/
    
    protected int doWrite(byte[] buf) throws CommException {
        assertConnection();
        // Calls the wrapped connection's public write, so its established check applies and its
        // byte count is returned unchanged.
        return getConnection().write(buf);
    }

    /********************************************************************/

    protected int doRead(byte[] buf, int len) throws CommException {
        assertConnection();
        // Same for reads: the wrapped connection's public read, with its established check and its
        // byte count.
        return getConnection().read(buf,len);
    }
          
    /********************************************************************/
    
    protected abstract void doClear() throws CommException;
    /**
     * Hook run by handleMessage before the message goes to the wrapped connection.
     */
    protected abstract void doHandleMessage(String type, String subject,
                                            ByteBuffer in, ByteBuffer out) 
                                            throws CommException; 

    /********************************************************************/

    protected Connection getConnection() { return connection_; }
    
    /********************************************************************/

    protected void setConnection(Connection connection) {
        // Swaps the wrapped connection without establishing or destroying either the old one or
        // the new one.
        connection_ = connection;
    }

    /********************************************************************/

    protected void assertConnection() {
        if (getConnection()==null)
            throw new RuntimeException("Internal error: ConnectionDecorator decorating null.");
    }
     
    /********************************************************************/
    /********************************************************************/
    /********************************************************************/

}

/**************************************************************************/
/**************************************************************************/
/**************************************************************************/
