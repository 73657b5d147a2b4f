package com.alnolix.de.jcomm;

import com.alnolix.de.jutils.ByteBuffer;

import java.util.logging.Logger;

/**
 * A UdpConnection is either passive or active.
 *
 * The word <em>active</em> refers to client sockets,
 * the word <em>passive</em> refers to server sockets.
 * A Connection takes the term from the Connector
 * from which it is built.
 *
 * A passive UdpConnection does not know its peer until data
 * has been received; its name is updated on the first successful read.
 */

class UdpConnection
    extends IpConnection
{
    public UdpConnection (UdpSocketAddr socket, UdpSocketAddr mysocket, UdpParameters params)
        throws CommException
    {

        socket_   = socket;
        mySocket_ = mysocket;
        params_ = params;

        String arrow = (params.getActive()) ? " --> " : " <-- ";
        Logger.getLogger("com.alnolix.de.jcomm.ctrl").finest("UdpConnection constructed for " + mySocket_ + arrow + socket_);
    }

    @Override
	public void destroy()
        throws CommException
    {
        Logger.getLogger("com.alnolix.de.jcomm.ctrl").finest("UdpConnection destroyed");
        super.destroy();
    }


    @Override
	public void handleMessage (String component, String command,
                               ByteBuffer out, ByteBuffer in)
        throws CommException
    {
        super.handleMessage(component, command, out, in);

        if (component.compareToIgnoreCase("udp") == 0) {
            CommException ex = new CommException(getName());
            ex.appendInfo("handleMessage(\"" + component + "\", \"" + command + "\", ...): command is invalid (not supported)");
            throw ex;
        }
    }

    /** make pseudoconnection */
    public void doConnect (SocketDescriptor master,
                           long timeout)
        throws CommException
    {
        ipLogger_.finest
            ("UDP doConnect() entered: " + "socket = " + getSocket() + ", " + "mysocket = " + getMySocket() + ", " + "timeout = " + timeout + " ms");

        setMySockFd(master);

        if (getParameters().getActive()) {
            getMySocket().connectto(getMySockFd(), getSocket(), timeout);
            String name = "UDP" + ":" + getMySocket().getName();
            name += " --> ";
            name += getSocket().getName();
            setName(name);
        } else {
            String name = "UDP" + ":" + getMySocket().getName();
            name += " <-- ";
            name += "peer not known yet";
            passive_udp_ = true; // enables name update on the first read
            setName(name);
        }

        ipLogger_.finest("UDP doConnect() got pseudo connection: " + getName());
    }

    @Override
	protected int doConcreteRead(byte buffer[], int NofByte)
      throws CommException
    {
        int n = super.doConcreteRead(buffer, NofByte);

        // realize unusual connection name update if necessary:

        if (n > 0 && passive_udp_) {
            String name = "UDP" + ":" + getMySocket().getName();
            name += " <-- ";
            name += getMySocket().getPeerSocket(getMySockFd()).getName();
            setName(name);
            ipLogger_.finest("UDP connection name updated to " + getName());
        }

        return n;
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



    private boolean passive_udp_;

    private UdpSocketAddr socket_;
    private UdpSocketAddr mySocket_;
    private UdpParameters params_;

}
