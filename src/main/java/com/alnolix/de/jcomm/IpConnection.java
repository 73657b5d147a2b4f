/*
 * Base for socket-backed connections: reads and writes go straight to the connection's own socket
 * descriptor, using the connection's current total and byte timeouts. Subclasses supply that
 * descriptor through setMySockFd, and the peer and own addresses through getSocket and
 * getMySocket. Until the descriptor is set, reads and writes cannot work. destroy shuts the
 * descriptor down only when the connection is established, and then closes it.
 */
package com.alnolix.de.jcomm;

import com.alnolix.de.jutils.ByteBuffer;

import java.util.logging.Logger;

abstract class IpConnection extends ConcreteConnectionBase
{
  // Instance attributes
  protected Logger ipLogger_;
  // own ip endpoint descriptor, not yet set
  protected SocketDescriptor mysockfd_;
  private String name_;


  protected IpConnection() throws CommException
  {
    // Four finite timeouts and the logger name for I/O go to the superclass.
    super(3600000L, 60000L, 3600000L, 60000L, "com.alnolix.de.jcomm.io.ip");
	ipLogger_ = Logger.getLogger("com.alnolix.de.jcomm.ip");
    mysockfd_ = null;
    name_ = "IpConnection";
  }

  public void destroy() throws CommException
  {
    ipLogger_.finer("IpConnection destroy...");
    try
    {
      // Shutdown is tried only on an established connection, and a failure there is logged so
      // close still runs. A close failure is logged too, so super.destroy is always reached.
      if ( isEstablished() )
	  {
        try
        {
          shutdown();
        }
        catch(CommException e)
        {
          ipLogger_.finer("Exception while shutting down socket: " + e);
        }
      }
      close();
    }
    catch(CommException e)
    {
      ipLogger_.finer("Exception while closing socket: " + e);
    }
    Logger.getLogger("com.alnolix.de.jcomm.ctrl").finest("IpConnection destroyed");
    super.destroy();
  }

  /**
   * The IpConnection supports no own commands: any "ip" command is
   * rejected as not supported.
   */  
  public void handleMessage(String caller, String command, ByteBuffer result, ByteBuffer inout)
      throws CommException
  {
    // The superclass handles every message first; afterwards only the caller "ip", in any letter
    // case, is rejected, and other callers pass through unchanged.
    super.handleMessage(caller, command, result, inout);    
    if ( caller.compareToIgnoreCase("ip" ) == 0)
    {
      CommException commex = new CommException( getName() );
      commex.appendInfo("handleMessage(\"" + caller + "\", \"" + command + "\", " +
          "...): command is invalid (not supported)");
      throw commex;
    }
  }


  public void getNetworkInfo(StringBuffer connType, 
    StringBuffer myName, StringBuffer otherName, StringBuffer attrs)
    throws CommException
  {
	String type_name;
	String my_name;
	String other_name;
	// getSocket is the peer and getMySocket the own end; each is shown as address:port, and the
	// attrs buffer is left untouched.
	type_name = getSocket().getProtoName();
	my_name = getMySocket().getAddrName() + ":" + getMySocket().getPortName();
	other_name = getSocket().getAddrName() + ":" + getSocket().getPortName();
	connType.replace(0, connType.length(), type_name);
	myName.replace(0, myName.length(), my_name);
	otherName.replace(0, otherName.length(), other_name);
  }

  public String getName()
  {
    return name_;
  }

  protected void shutdown() throws CommException
  {
    shutdown(getMySockFd());
  }

  /**
   * A null descriptor is skipped, so shutdown and close do nothing before setMySockFd has been
   * called.
   */
  protected void shutdown(SocketDescriptor sockfd) throws CommException
  {
    if ( sockfd != null )
	{
      sockfd.shutdown();
    }
  }

  protected void close() throws CommException
  {
    close(getMySockFd());
  }

  protected void close(SocketDescriptor sockfd) throws CommException
  {
    if ( sockfd != null )
	{
      sockfd.close();
	}
  }

  protected void setName(String name)
  {
    name_ = name;
  }

  protected SocketDescriptor getMySockFd()
  {
    return mysockfd_;
  }

  protected void setMySockFd(SocketDescriptor sockfd)
  {
    mysockfd_ = sockfd;
  }

  protected void setNumeric()
  {
    setNumeric(true, true);
  }

  protected void setNumeric(boolean numeric_sockaddr)
  {
    setNumeric(numeric_sockaddr, numeric_sockaddr);
  }

  /**
   * The same flags go to both the peer and own address, so both print alike in getNetworkInfo.
   */
  protected void setNumeric(boolean numeric_addr, boolean numeric_port)
  {
    getSocket().setNumeric(numeric_addr, numeric_port);
    getMySocket().setNumeric(numeric_addr, numeric_port);
  }

  /**
   * IpConnection concrete write. Kind of just a forward
   * to the socketdescriptor method
   */
  protected int doConcreteWrite(byte[] data) throws CommException
  {
    // Needs setMySockFd to have been called; the timeouts are read on each call, so a change
    // applies to the next write.
    return getMySockFd().write(data, 0, data.length, getTotalWriteTimeout(), getByteWriteTimeout());
  }

  /**
   * IpConnection concrete read. Kind of just a forward to the
   * socketdescriptor method
   */
  protected int doConcreteRead(byte[] data, int maxlen) throws CommException
  {
    // As with writing, maxlen bytes at most are read from offset 0, with the timeouts current at
    // the time of the call.
    return getMySockFd().read(data, 0, maxlen, getTotalReadTimeout(), getByteReadTimeout());
  }

  protected abstract IpSocketAddr getSocket();
  protected abstract IpSocketAddr getMySocket();
  protected abstract IpParameters getParameters();
}
