/*
 * Holds one TCP endpoint pair for the IP connection layer: the peer address, the local address and
 * the TCP parameters, which the base class reads through the three overridden getters. doConnect
 * must run before the connection is used. It picks the socket descriptor and the display name by
 * whether the parameters are active or passive. In passive mode it also replaces the stored peer
 * address with the one actually connected.
 */
package com.alnolix.de.jcomm;

import com.alnolix.de.jutils.ByteBuffer;

import java.util.logging.Logger;

/** @cond INTERNAL */

/**
 * A TcpConnection is an IpConnection employing TCP.
 *
 * The TcpConnection represents a pair of sockets, one local, and the other
 * a peer socket.
 * The local socket is further described by the TcpParameters.
 *
 *  @see Connector, Connection, TcpSocketAddr, TcpParameters,
 *  @see ProtocolViolatedException
 */

class TcpConnection
    extends IpConnection
{

    public TcpConnection (TcpSocketAddr socket, TcpSocketAddr mysocket, TcpParameters params)
        throws CommException
    {

        socket_   = socket;
        mySocket_ = mysocket;
        params_   = params;

        // The arrow points from local to peer for an active side and the other way for a passive
        // one; the same arrows appear in the name built by doConnect.
        String arrow = (params.getActive()) ? " --> " : " <-- ";
        Logger.getLogger("com.alnolix.de.jcomm.ctrl").finest
            ("TcpConnection constructed for " +
             mySocket_ + arrow + socket_);
    }

    @Override
    public void destroy()
        throws CommException
    {
        Logger.getLogger("com.alnolix.de.jcomm.ctrl").finest("TcpConnection destroyed");
        super.destroy();
    }


    @Override
	public void handleMessage (String component, String command,
                               ByteBuffer out, ByteBuffer in)
        throws CommException
    {
        super.handleMessage(component, command, out, in);

        // The base class handles the message first; then any command for component "tcp", matched
        // case-insensitively, is rejected, since this class supports none.
        if (component.compareToIgnoreCase("tcp") == 0) {
            CommException ex = new CommException(getName());
            ex.appendInfo("handleMessage(\"" + component + "\", \"" + command + "\", ...): command is invalid (not supported)");
            throw ex;
        }
    }
	

    /** make connection */
    public void doConnect (SocketDescriptor master,
	  	                   long timeout)
        throws CommException
    {
        // The two calls complete each address from the other, so a missing family or port on one
        // side is taken from its counterpart before connecting or logging.
        getSocket()  .takeNumericAuto(getMySocket()); // fill in accurately the family  and port if unknown
        getMySocket().takeNumericAuto(getSocket());   // fill in accurately the myfamily and myport if unknown

        ipLogger_.finest
            ("TCP doConnect() entered: " + "socket=" + getSocket() + ", " + "mysocket=" + getMySocket() + ", " + "timeout=" + timeout + " ms");

        if (getParameters().getActive()) {
            // Active side: the master descriptor itself becomes this connection's descriptor and
            // is connected to the peer within the timeout.
            setMySockFd(master);
            getMySocket().connectto(getMySockFd(), getSocket(), timeout);
            String name = "TCP:" + getMySocket().getName();
            name += " --> ";
            name += getSocket().getName();
            setName(name);
        } else {
            // Passive side: a separate descriptor is obtained from the master, and socket_ is
            // overwritten with the real peer address, so the name shows who actually connected.
            setMySockFd(getMySocket().getConnection(master));
            socket_ = getMySocket().getPeerSocket(getMySockFd());
            String name = "TCP:" + getMySocket().getName();
            name += " <-- ";
            name += getSocket().getName();
            setName(name);
        }

        ipLogger_.finest("TCP doConnect() got connection: " + getName());
        ipLogger_.finest("TCP doConnect() leaving: master: " + master + ", " + "mysock: " + getMySockFd());
    }


    @Override
    protected IpSocketAddr getSocket()
    {
        return socket_;
    }

    @Override
    protected IpSocketAddr getMySocket()
    {
        return mySocket_;
    }

    @Override
    protected IpParameters getParameters()
    {
        return params_;
    }


    /**
     * Not final, because passive doConnect replaces it with the connected peer's address.
     */
    private IpSocketAddr socket_;
    private IpSocketAddr mySocket_;
    private TcpParameters params_;

}

/** @endcond */
