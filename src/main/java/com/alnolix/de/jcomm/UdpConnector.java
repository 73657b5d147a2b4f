package com.alnolix.de.jcomm;

import java.util.logging.Logger;

/**
 * UdpConnector
 */

class UdpConnector
  extends IpConnector
{
    /**
     * cstr
     */
    public UdpConnector (UdpSocketAddr socket, UdpSocketAddr mysocket, UdpParameters param)
        throws CommException
    {
        super(socket, mysocket, param);

        socket_   = socket;
        mysocket_ = mysocket;
        params_   = param;
        name_     = "UdpConnector";

        Logger.getLogger("com.alnolix.de.jcomm.ctrl").finest("UdpConnector constructed");
    }


    /**
     * ~UdpConnector
     */
    @Override
    public void destroy()
      throws CommException
    {
        ctrlLogger_.finest("~UdpConnector...");

        connectorLogger_.finer("shutting down UdpConnector.");
        try {
            disconnectAll();
        } catch (CommException ex) {
            connectorLogger_.fine("Exception on disconnectAll in destructor: " + ex);
        }
        connectorLogger_.finest("UdpConnector DESTROY.");

        ctrlLogger_.finest("UdpConnector destroyed");
        super.destroy();
    }
    
    @Override
    protected void doDisconnect(Connection con)
        throws CommException
    {
    }



    /**
     * Creates a pseudo connection object and connects it via the master socket.
     */
    @Override
    protected Connection doConnect()
        throws CommException
    {
        connectorLogger_.finest("UdpConnector::doConnect(), timeout = " + getConnectTimeout() + " ms");
        connectorLogger_.finest("Creating UdpConnection...");

        UdpConnection con = new UdpConnection(getUdpSocket(), getMyUdpSocket(), getUdpParameters());
        try {
            con.doConnect(getMasterSockFd(), getConnectTimeout());
        } catch (CommException ex) {
            con.destroy();  // discard the failed pseudoconnection
            throw ex;
        }

        return con;
    }


    /** @see Connector.getName() */
    @Override
    public String getName()
    {
        return name_;
    }


    /** concrete implement method in UdpConnector class */
    @Override
    public IpParameters getIpParameters()
    {
        return params_;
    }


    /** specific implementation method in UdpConnector class */
    public UdpParameters getUdpParameters()
    {
        return params_;
    }


    /** concrete implement method in UdpConnector class */
    @Override
    public IpSocketAddr getSocket()
    {
        return socket_;
    }


    /** specific implementation method in UdpConnector class */
    public UdpSocketAddr getUdpSocket()
    {
        return socket_;
    }


    /** concrete implement method in UdpConnector class */
    @Override
    public IpSocketAddr getMySocket()
    {
        return mysocket_;
    }


    /** specific implementation method in UdpConnector class */
    public UdpSocketAddr getMyUdpSocket()
    {
        return mysocket_;
    }


    protected UdpSocketAddr socket_;
    protected UdpSocketAddr mysocket_;
    protected UdpParameters params_;
    protected String name_;
}

// End of file: 'UdpConnector.java'
