/*
 * Supplies loopback connections: each connect call builds a new EchoConnection, and the connector
 * sets up and releases nothing of its own per connection.
 */
package com.alnolix.de.jcomm;

/**
 * Connector of "echoa:": each connection is an EchoConnection that reads back what was written.
 */
public class EchoConnector extends Connector
{
    public EchoConnector() throws CommException
    {
        super(0xffffffffL);
    }

    @Override
    public synchronized void destroy() throws CommException
    {
        // Open connections are disconnected first, while the base connector is still intact, so
        // none of them outlives it.
        disconnectAll();
        super.destroy();
    }

    @Override
    protected Connection doConnect() throws CommException
    {
        return new EchoConnection();
    }

    @Override
    protected void doDisconnect(Connection connection) throws CommException
    {
    }

    @Override
    public String getName()
    {
        return "EchoConnector";
    }

    @Override
    public void getNetworkInfo(StringBuffer type, StringBuffer localInfo, StringBuffer remoteInfo, StringBuffer extraInfo)
    {
        // The buffers are out parameters, and each one is overwritten whole; extraInfo keeps
        // whatever the caller passed in.
        type.replace(0, type.length(), "echo");
        localInfo.replace(0, localInfo.length(), "");
        remoteInfo.replace(0, remoteInfo.length(), "");
    }
}
