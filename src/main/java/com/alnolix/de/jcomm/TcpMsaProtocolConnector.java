package com.alnolix.de.jcomm;

import com.alnolix.de.jlog.LogUtil;

/**
 * Connector decorator for the TCP-based MSA/HSC protocol.
 *
 * @see Connection
 */

public class TcpMsaProtocolConnector
    extends ConnectorDecorator
{

    /* Constructor and destructor */

    /**
     * Constructor.
     * @param con -- the to be decorated connector.
     * @param hscModuleAddress -- the address used by the created connections.
     * @exception CommException -- thrown when construction fails.
     */
    public TcpMsaProtocolConnector (Connector con, byte hscModuleAddress)
        throws CommException
    {
        super(con);
        hscModuleAddress_ = hscModuleAddress;
        name_ = "TcpMsaProtocolConnector(";
        name_ += con.getName();
        name_ += ", 0x";
        name_ += LogUtil.getByteToHexStr(hscModuleAddress);
        name_ += ")";
        ctrlLogger_.finest(name_ + " constructed");
    }


    @Override
	public synchronized void destroy()
        throws CommException
    {
        disconnectAll();   // disconnect all connections before destroying the decorator.
        super.destroy();   // destroy decorator
    }

    @Override
    protected Connection createDecoratedConnection (Connection con)
        throws CommException
    {
        return new TcpMsaProtocolConnection (con, hscModuleAddress_);
    }



    /**
     * Address of the HSC module used by the created connections.
     */
    protected byte hscModuleAddress_;
}
