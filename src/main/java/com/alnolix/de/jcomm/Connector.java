package com.alnolix.de.jcomm;

import com.alnolix.de.jlog.InstanceCounter;

import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Each Implementation (including an local end) should offer an factory to generate new peers
 * (e.g. in case of a server functionality) or to generate their counter part (e.g. in case of a client functionality).
 */
abstract public class Connector {
    /**
     * Values handed to each new connection; the constructor sets the read and write ones to
     * 4294967294L, the default marker.
     */
    long connectTimeout_, totalReadTimeout_, byteReadTimeout_, totalWriteTimeout_, byteWriteTimeout_ ;
    boolean detached_;
    boolean disconnectAllCalled_;
    /**
     * Pool of live connections, changed only under the instance lock and matched by identity in
     * disconnect.
     */
    Vector<Connection> connections_;
    /** Held by connect around the connect timeout swap and doConnect, apart from the instance lock. */
    private final Object connectLock_ = new Object();
    private static InstanceCounter ic_ = new InstanceCounter( "Connector" );
    protected Logger ctrlLogger_; // normally "com.alnolix.de.jcomm.ctrl"

    /**
     * Destroys the connector. The child class is expected to have called disconnectAll() before.
     */
    public synchronized void destroy() throws CommException
    {
        // Only a warning: destroy still finishes and counts the instance as destroyed.
        if( disconnectAllCalled_ == false ) {
            connectorLogger_.warning( "Internal error: Connector::disconnectAll() was not called, see source." );
            connectorLogger_.finest( "The child class of Connector that implements doDisconnect"
                + " should call disconnectAll() in the destructor. This cannot be done by the"
                + " Connector destructor, because the overloaded doDisconnect method could not"
                + " be called, because this child instance would already be destroyed." );
        }
        try {
            if( connections_.size() != 0 ) {
                connectorLogger_.warning( "Internal error: " + connections_.size() + " connection(s) were not cleanly closed" );
            }
        } finally {
            // In finally, so each destroy is counted even if the check above throws.
            ic_.destroyed();
            ctrlLogger_.finest( "Connector `" + getName() + "' destroyed (" + getNonDestroyed() + " total)" );
        }
    }

    @Override
    protected void finalize() {
        ctrlLogger_.finest( "Connector finalized" );
        // Paired with ic_.destroyed in destroy; getNonDestroyed and getNonFinalised report the
        // instances still missing either step.
        ic_.finalised();
    }


    /**
     *  executes any connect command according to settings
     */
    protected abstract Connection doConnect() throws CommException;

    protected abstract void doDisconnect( Connection connection ) throws CommException;
    
    /**
     *  Creates a new connection (client connection or server new connection).
     *
     *  @param timeout timeout for new connection
     *
     */
    public Connection connect( long timeout ) throws CommException
    {
        Connection connection;
        // because of threading issues, we have to reset ConnectTimeout after doConnect
        // connectLock_ keeps one thread's timeout from being used or left in place by another.
        synchronized( connectLock_ ) {
            long temporary = getConnectTimeout();
            setConnectTimeout( timeout );
            try {
                connection = doConnect();
                // The pool update also takes the instance lock, which disconnect holds.
                synchronized( this ) {
                    connections_.add( connection );
                    connectorLogger_.finest( "Connector `" + getName() + "'"
                        + " connect(" + timeout + " ms) OK, now having " + connections_.size()
                        + " connection(s) active" );
                }
            } finally {
                setConnectTimeout( temporary );
            }
        }

        // a null connection means the subclass' doConnect() is an empty implementation; only warn about it
        if( connection != null ) {
            // reset timeouts
            try {
                // Each new connection starts with the connector's read and write timeouts, not
                // those left on earlier connections.
                connection.setReadTimeouts( getTotalReadTimeout(), getByteReadTimeout() );
                connection.setWriteTimeouts( getTotalWriteTimeout(), getByteWriteTimeout() );
            } catch( CommException e ) {
                connectorLogger_.fine( "CommException while setting timeouts " + e );
                // disconnect removes the connection from the pool and destroys it before the
                // original exception is rethrown. An exception from disconnect replaces the
                // original one.
                disconnect( connection );
                throw e;
            } catch( RuntimeException e ) {
                connectorLogger_.fine( "RuntimeException while setting timeouts " + e );
                // it is probably connected, so disconnect this monster
                disconnect( connection );
                throw e;
            }
        } else {
            connectorLogger_.warning( "doConnect() returned null - should throw!" );
        }

        ctrlLogger_.finest( "Connector `" + getName() + "' created new connection " +  ( connection != null ? connection.getName() : "null" ) );
        
        return connection;

    }


    
    /**
     *  Executes a blocking open command according to settings. Returns, if it is established oder s.th. failed.
     */
    public Connection connect() throws CommException
    {
        return connect( getConnectTimeout() );
    }

    

    /**
     *  Disconnect a specific connection (client connection or server subconnection).
     */
    public synchronized void disconnect( Connection connection ) throws CommException
    {
        // Null is rejected with NullPointerException, logged at finest first.
        if( connection == null ) {
            String m = "disconnect(null) called on connector `" + getName() + "'";
            connectorLogger_.finest( m );
            throw new NullPointerException( m );
        }

        // in case the connection was destroyed and symlinks are broken,
        // this getName call throws an exception
        String name;
        // A failing getName becomes a CommException, so callers get only CommException for an
        // already destroyed connection.
        try {
            name = connection.getName();
        } catch( Exception e ) {
            connectorLogger_.severe( "connection.getName() failed in disconnect(), maybe you called disconnect() twice and "
                + " connection is already destroyed?" );
            // FIXME maybe another exception class for that.
            throw new CommException( e, "[unknown]" );
        }

        ctrlLogger_.finest( "Connector `" + getName() + "' being disconnecting connection" + "(" + name + ")..." );
        for( Iterator<Connection> iter = connections_.iterator(); iter.hasNext(); ) {
            Connection it = iter.next();
            // Identity, not equals: only the exact instance returned by connect matches.
            if( it == connection ) {
                // If doDisconnect or destroy throws, the entry stays in the pool, and
                // disconnectAll will try it again.
                doDisconnect( connection );
                connection.destroy();
                iter.remove();

                ctrlLogger_.finest( "OK, Connector `" + getName() + "' disconnected (" + name + "). Now having " + connections_.size() + " connection(s) active" );
                return;
            }
        }

        // the connection is not in our pool
        CommException e = new CommException( name );
        e.appendInfo( "The connection (" + name + ") is not administrated (or already disconnected) by the connector " + getName() + ". This is definitely an internal error" );
        ctrlLogger_.finest( "Connector cannot disconnect because unknown connection, throwing " + e );
        throw e;
    }



    /**
     *  Get the name of the connector.
     *
     *  @return the name of the connector
     *
     */
    abstract public String getName() throws CommException;

    /**
     * get some information about the network Connector.
     * @param type This is a string representing the network type, e.g. "tcp", "ssl", "udp", "rs232".
     * @param localInfo This is the local address, e.g. "127.0.0.1:60000"
     * @param remoteInfo This is the remote address, e.g. "127.0.0.1:4000"
     * @param extraInfo This string is a free formed information.
     * @throws CommException This exception is thrown, if getting the info failed.
     */
    abstract public void getNetworkInfo( StringBuffer type, StringBuffer localInfo, StringBuffer remoteInfo, StringBuffer extraInfo ) throws CommException;

    /**
     * get some information about the network Connector.
     * @param info This struct carries all information in format (type_,remoteAddr_,localAddr_,extraInfo_)
     * @throws CommException This exception is thrown, if getting the info failed.
     */

    public void getNetworkInfo( NetworkInfo info ) throws CommException {
        // StringBuffer rejects a null string, so every field of info must be non-null. The
        // abstract overload edits these buffers in place.
        StringBuffer type = new StringBuffer( info.type_ );
        StringBuffer localAddr = new StringBuffer( info.localAddr_ );
        StringBuffer remoteAddr = new StringBuffer( info.remoteAddr_ );
        StringBuffer extraInfo = new StringBuffer( info.extraInfo_ );
        try {
            getNetworkInfo( type, localAddr, remoteAddr, extraInfo );
        } finally {
            // Copied back in finally, so info also carries whatever was written before a failure.
            info.type_ = type.toString();
            info.localAddr_ = localAddr.toString();
            info.remoteAddr_ = remoteAddr.toString();
            info.extraInfo_ = extraInfo.toString();
        }

    }

    /**
     *  In the case of setting up a connection, that uses/handles this connection on need, the connector gets detached
     *  by this command.
     *
     */
    public synchronized void detach() throws CommException
    {
        detached_ = true;
    }

// Timeout support

    /** get the current IP connect timeout. */
    public long getConnectTimeout() throws CommException
    {
        return connectTimeout_;
    }

    /** get the current IP read timeout. */
    public long getTotalReadTimeout() throws CommException
    {
        return totalReadTimeout_;
    }

    /** get the current IP byte read timeout. */
    public long getByteReadTimeout() throws CommException
    {
        return byteReadTimeout_;
    }

    /** get the current IP write timeout. */
    public long getTotalWriteTimeout() throws CommException
    {
        return totalWriteTimeout_;
    }

    /** get the current IP byte write timeout. */
    public long getByteWriteTimeout() throws CommException
    {
        return byteWriteTimeout_;
    }

    /** set the current IP connect timeout. */
    public void setConnectTimeout( long timeout_in_m_secs ) throws CommException
    {
        connectTimeout_ = timeout_in_m_secs;
    }

    /** set the current IP read timeout. */
    public void setReadTimeouts( long timeout_in_m_secs, long byteTimeout ) throws CommException
    {
        totalReadTimeout_ = timeout_in_m_secs;
        byteReadTimeout_ = byteTimeout;
    }

    /** set the current IP write timeout. */
    public void setWriteTimeouts( long timeout_in_m_secs, long byteTimeout ) throws CommException
    {
        totalWriteTimeout_ = timeout_in_m_secs;
        byteWriteTimeout_ = byteTimeout;
    }


    /**
     * The connect timeout must be explicit. The default marker is accepted only for the read and
     * write timeouts set below.
     */
    protected Connector( long connectTimeout ) throws CommException
    {
        // 4294967294L marks the default timeout
        if( connectTimeout == 4294967294L ) {
            // is not allowed
            throw new InvalidTimeoutException( "Connector(DEFAULT_MILLISECS)", 4294967294L, 4294967294L );
        }

        connectTimeout_ = connectTimeout;
        totalReadTimeout_ = 4294967294L;
        byteReadTimeout_ = 4294967294L;
        totalWriteTimeout_ = 4294967294L;
        byteWriteTimeout_ = 4294967294L;
        detached_ = false;
        disconnectAllCalled_ = false;
        connections_ = new Vector<Connection>();
        connectorLogger_ = Logger.getLogger( "com.alnolix.de.jcomm.connector" );
        ctrlLogger_ = Logger.getLogger( "com.alnolix.de.jcomm.ctrl" );

        ctrlLogger_.finest( "Connector constructed (" + getNonDestroyed() + " total)" );
        ic_.constructed();
    }

    protected synchronized boolean isDetached() throws CommException
    {
        return detached_;
    }

    /**
     *  Disconnects all active connections of the connection pool.
     */
    protected synchronized void disconnectAll() throws CommException
    {
        ctrlLogger_.finest( "Connector::disconnectAll()" );
        // A repeat call only warns; with an empty pool it does nothing more.
        if( disconnectAllCalled_ ) {
            connectorLogger_.warning( "Connector::disconnectAll() was already called before!" );
        }
        // Set before the loop, so destroy does not warn even if a connection fails to close.
        disconnectAllCalled_ = true;
        if( connections_.size() > 0 ) {
            connectorLogger_.info( "The connector `" + getName() + "' has " + connections_.size() + " connection(s) in disconnectAll()."
                + " Please call connector->disconnect(connection) for all connections. I will try to clean up." );
        }

        Iterator<Connection> iterator = connections_.iterator();
        while( iterator.hasNext() ) {
            Connection connection = iterator.next();
            if( connection != null ) {
                // A CommException from one connection is logged and skipped, so the rest still get
                // closed. A RuntimeException ends the loop and leaves the remaining entries.
                try {
                    doDisconnect( connection );
                    connection.destroy();
                } catch( CommException e ) {
                    connectorLogger_.warning( "CommException in doDisconnect called by disconnectAll()" +  e );
                    connectorLogger_.warning("CommException: will be ignored!");
                }
            }
            // Removed whether closing worked or not, and null entries too, so the pool ends empty
            // unless a RuntimeException escaped.
            iterator.remove();
        }
        ctrlLogger_.finest( "Connector::disconnectAll() OK" );
    }

    public static String getInstanceInfo() {
        return ic_.getInfoString();
    }

    public static int getNonDestroyed() {
        return ic_.getNonDestroyed();
    }


    public static int getNonFinalised() {
        return ic_.getNonFinalised();
    }
    
    /** Internal log facility. */
    protected Logger connectorLogger_;
}
