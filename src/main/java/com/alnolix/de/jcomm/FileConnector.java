/*
 * Binds connections to the process's standard streams: each connect call wraps System.in and
 * System.out in a new JavaStreamConnection, so all connections share the same two streams.
 */
package com.alnolix.de.jcomm;

/**
 * Connector of "stdioa:": each connection reads the standard input and writes the standard output.
 */
public class FileConnector extends Connector
{
    public FileConnector() throws CommException
    {
        super(0xffffffffL);
    }

    @Override
    public synchronized void destroy() throws CommException
    {
        // Open connections are released first, while the base connector is still intact.
        disconnectAll();
        super.destroy();
    }

    @Override
    protected Connection doConnect() throws CommException
    {
        return new JavaStreamConnection(System.in, System.out);
    }

    @Override
    protected void doDisconnect(Connection connection) throws CommException
    {
    }

    @Override
    public String getName()
    {
        return "FileConnector(stdio)";
    }

    @Override
    public void getNetworkInfo(StringBuffer type, StringBuffer localInfo, StringBuffer remoteInfo, StringBuffer extraInfo)
    {
        // Each buffer is replaced whole; extraInfo is not touched.
        type.replace(0, type.length(), "stdio");
        localInfo.replace(0, localInfo.length(), "");
        remoteInfo.replace(0, remoteInfo.length(), "");
    }
}
