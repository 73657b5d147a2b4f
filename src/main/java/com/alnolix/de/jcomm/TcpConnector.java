package com.alnolix.de.jcomm;

/** @cond INTERNAL */


/**
 * EN<br>
 * Connector implementation for the TCP protocol.
 *
 * DE<br>
 * Connector Implementierung für TCP.
 */

class TcpConnector
    extends IpConnector
{

    /**
     * cstr
     */
    public TcpConnector (TcpSocketAddr socket, TcpSocketAddr mysocket, TcpParameters param)
        throws CommException
    {
        super(socket, mysocket, param);

        socket_   = socket;
        mysocket_ = mysocket;
        params_   = param;
        name_     = "TcpConnector";

        connectorLogger_.finest("TcpConnector constructed");
    }


    /**
     * ~TcpConnector
     */
    @Override
	public void destroy()
      throws CommException
    {
        connectorLogger_.finest("destroying TcpConnector...");

        try {
            disconnectAll();
        } catch (CommException ex) {
            connectorLogger_.fine("Exception on disconnectAll in destructor: " + ex);
        }

        connectorLogger_.finest("TcpConnector destroyed");
        super.destroy();
    }


    /**
     * Creates a connection object and connects it via the master socket.
     */
    @Override
    protected Connection doConnect() throws CommException
    {
        connectorLogger_.finest("TcpConnector doConnect(), timeout = " + getConnectTimeout() + " ms..." );

        // passive side: prepare the master socket first
        if (!getTcpParameters().getActive()) {
            getMasterSockFd().connect(getConnectTimeout()) ;
        }

        TcpConnection connection = new TcpConnection(getTcpSocket(), getMyTcpSocket(), getTcpParameters());

        try {
            connection.doConnect(getMasterSockFd(), getConnectTimeout());
        } catch (CommException ex) {
            connection.destroy();   // get rid of the failed connection
            throw ex;
        }

        return connection;
    }

    
    @Override
    protected void doDisconnect (Connection con)
    	throws CommException
    {}



    /**
     * @see Connector.getName()
     */
    @Override
    public String getName()
    {
        return name_;
    }


    /**
     * concrete implement method in TcpConnector class
     */
    @Override
    public IpParameters getIpParameters()
    {
        return params_;
    }


    /**
     * specific implementation method in TcpConnector class
     */
    public TcpParameters getTcpParameters()
    {
        return params_;
    }


    /**
     * concrete implement method in TcpConnector class
     */
    @Override
    public IpSocketAddr getSocket()
    {
        return socket_;
    }


    public TcpSocketAddr getTcpSocket()
    {
        return socket_;
    }


    /**
     * concrete implement method in TcpConnector class
     */
    @Override
    public IpSocketAddr getMySocket()
    {
        return mysocket_;
    }


    public TcpSocketAddr getMyTcpSocket()
    {
        return mysocket_;
    }


    protected TcpSocketAddr socket_;
    protected TcpSocketAddr mysocket_;
    protected TcpParameters params_;
    protected String name_;
}

/** @endcond */
