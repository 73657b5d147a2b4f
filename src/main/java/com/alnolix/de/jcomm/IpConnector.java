/*
 * Base for socket connectors: the constructor creates a master descriptor for the local address,
 * binds it and applies the IP parameters. It then stores text about the protocol and both
 * addresses for getNetworkInfo. Connecting and disconnecting are left to subclasses, and destroy
 * closes the master descriptor.
 */
package com.alnolix.de.jcomm;

import java.util.logging.Logger;

/**
 * Simple connector, making just connects. 
 */

public abstract class IpConnector extends Connector
{

  // Instance attributes  
  protected String name_;
  protected SocketDescriptor mastersockfd_;
  protected String typeInfo_;
  protected String localAddressInfo_;
  protected String remoteAddressInfo_;
  

  public IpConnector(IpSocketAddr remote, IpSocketAddr local, 
      IpParameters parameter)  throws CommException
  {
    // 0xffffffffL is the value InvalidTimeoutException labels INFINITE_MILLISECS.
    super(0xffffffffL);    
	name_ = "IpConnector";
	mastersockfd_ = null;
	// The parameters' active flag decides how the descriptor is created.
	setMasterSockFd(local.create_descriptor(parameter.getActive()));
	try
	{
	  local.give_name(getMasterSockFd());
	  parameter.applyto(getMasterSockFd());
	}
	catch(CommException commex)
	{
	  // If binding or applying parameters fails, the descriptor is closed and the first exception
	  // rethrown; a failure while closing is only logged, so it cannot hide the first one.
	  try
	  {
	    close();
	  }
	  catch(CommException closeex)
	  {
	    connectorLogger_.warning("Exception while closing master socket: " + closeex);
	  }
	  throw commex;
	}
	// These strings are fixed here, and getNetworkInfo reports them without asking the sockets
	// again.
	typeInfo_ = remote.getProtoName(); 
    localAddressInfo_ = local.getAddrName() + ":" + local.getPortName();
    remoteAddressInfo_ = remote.getAddrName() + ":" + remote.getPortName(); 
	Logger.getLogger("com.alnolix.de.jcomm.ctrl").finest(
      "IpConnector constructed, local:" + localAddressInfo_ + 
	  " remote:" + remoteAddressInfo_);
  }

  public void destroy() throws CommException
  {
    try
    {
      connectorLogger_.finest("Destroying IpConnector...");
      // A close failure is logged rather than thrown, so super.destroy still runs.
      close();
    }
    catch(CommException commex)
    {
      connectorLogger_.warning("Exception while closing master socket: " + commex);
    }
	Logger.getLogger("com.alnolix.de.jcomm.ctrl").finest("IpConnector destroyed");
    super.destroy();  
  }
  
  public void getNetworkInfo(StringBuffer type,StringBuffer localAddr,StringBuffer remoteAddr,
      StringBuffer attrs)  throws CommException
  {
    type.replace(0,type.length(),typeInfo_);
    localAddr.replace(0,localAddr.length(),localAddressInfo_);
    remoteAddr.replace(0,remoteAddr.length(),remoteAddressInfo_); 
  }  

  public String getName()
  {
    return name_;
  }
  
  protected abstract Connection doConnect() throws CommException;
  protected abstract void doDisconnect(Connection conn) throws CommException;
  protected abstract IpParameters getIpParameters();


  protected void close() throws CommException
  {
    close(getMasterSockFd());
  }

  protected void close(SocketDescriptor sockfd) throws CommException
  {
    // The master descriptor is null until setMasterSockFd, so null is skipped.
    if ( sockfd != null )
	{
      connectorLogger_.finest("closing down socket " + sockfd + "...");
      sockfd.close();
	}
  }

  protected SocketDescriptor getMasterSockFd()
  {
    return mastersockfd_;
  }

  protected void setMasterSockFd(SocketDescriptor sockfd)
  {
    mastersockfd_ = sockfd;
  }

  protected abstract IpSocketAddr getSocket();
  protected abstract IpSocketAddr getMySocket();
}
