/*
 * Handles the listening side of TCP. A ServerSocket is created lazily on first use, bind() gives
 * it a local endpoint, and connect() with a null peer blocks in the server socket's accept until a
 * client arrives or the timeout expires. The accepted Socket is kept in socket_, and this
 * descriptor's accept() then wraps it in a new SocketDescriptorClient, so the calls must come in
 * the order bind, connect, accept. read(), write(), getPort() and the keep-alive, OOB and linger
 * getters always throw. I/O errors are rethrown as CommException carrying the current name, which
 * bind() and connect() change while they run.
 */
package com.alnolix.de.jcomm;

import com.alnolix.de.jbase.InvalidValueException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

/**
 * Class for handling server (ie, receiving incoming) sockets.<br>
 * This class doesn't support read() nor write() methods, so once you called 
 * accept(), you should close this socket and open a new one for the
 * instances returned by accept().
 */
public class SocketDescriptorServer extends SocketDescriptor {
  /**
   * Holds the connection most recently accepted by connect(); each successful connect() replaces
   * it, and accept() fails while it is still null.
   */
  protected Socket   socket_  = null; // incoming connection
  protected ServerSocket sSocket_ = null;
  //---------------------------------------------------------------------------
  public SocketDescriptorServer() throws CommException {
    super("[Server Socket]");    
  }
  
  //---------------------------------------------------------------------------
  protected ServerSocket getServerSocket() throws CommException {
    // Because creation is lazy, any member that calls this, close() included, creates an unbound
    // ServerSocket if none exists yet; later calls reuse the same instance.
    if (sSocket_ != null) return sSocket_;
    try {
      sSocket_ = new ServerSocket();
    } catch(IOException e) {
      throw new CommException(e,getName());
    }
    return sSocket_;
  }
  
  
  //---------------------------------------------------------------------------
  protected void shutdown() throws CommException {
    // nothing to do
  }
  
  //---------------------------------------------------------------------------
  protected SocketDescriptor accept() throws CommException {
    // accept() never waits for clients itself; connect() must already have received one, otherwise
    // this check throws.
    if (socket_ == null) {
      CommInternalException exc = 
        new CommInternalException("Cannot accept(), socket_ == null");
      throw new CommException(exc,getName());
    }
    // Each call wraps the same stored Socket again, so calling accept() twice yields two
    // descriptors over one connection.
    return new SocketDescriptorClient(socket_);
  }
  
  //---------------------------------------------------------------------------
  protected void bind(SocketAddress bindEndpoint) throws CommException {
    try {
      // The trailing "..." marks a bind in progress, so a failure is reported under
      // "[endpoint]..." while success replaces it with "[endpoint]".
      setName("["+ bindEndpoint + "]...");
      // A null bindEndpoint lets ServerSocket choose a free port on a local address.
      getServerSocket().bind(bindEndpoint);
      getLogger().finest("bind() Ok, " + bindEndpoint);
      setName("["+ bindEndpoint + "]");      
    } catch(IOException ioe) {
      CommException e = new CommException(ioe,getName());
      e.appendInfo("bind() failed " + bindEndpoint);
      throw e;
    }
  }
 
  //---------------------------------------------------------------------------
  /**
   * - Waits for an incoming connection within timeout
   * <code>totalTimeout</code> ms; <code>endPoint</code> must be null.<br>
   * - If the connection is established, the instance
   * created by accept() will handle all communications with the remote peer
   * connected to the host, once that happens this class should be 
   * destroyed by the caller (close(), unregister()...) 
   */
  protected void connect(SocketAddress endPoint,long totalTimeout) 
    throws CommException 
  {
    // A server never chooses its peer, so any non-null endpoint is rejected; the peer becomes
    // known only once the socket accepts a client.
    if (endPoint != null) {
      InvalidValueException e = 
        new InvalidValueException("Unexpected SocketAddress endpoint","!= null");
      throw new CommException(e,getName());
    }
    
    setName("<-- "+ endPoint + "...");
    getLogger().finest("Waiting for incoming connection for "
                      + totalTimeout  + " ms...");
    
    try {      
      // The whole wait is a single ServerSocket.accept() bounded by SO_TIMEOUT; if the converted
      // timeout is 0, ServerSocket waits without limit.
      getServerSocket().setSoTimeout(longToIntTimeout(totalTimeout));
      socket_ = getServerSocket().accept();
      getLogger().finest("Ok, server received incoming connection!");      
      setName("<-- "+ endPoint);      
    } catch(SocketTimeoutException ste) {
      // A timeout throws ConnectTimeoutException instead of a plain CommException and leaves
      // socket_ unchanged.
      ConnectTimeoutException e = new ConnectTimeoutException(getName());
      e.appendInfo("Timeout " + totalTimeout + " ms");
      throw e;
    } catch(java.net.SocketException se) {
      throw new CommException(se,getName());
    } catch(IOException ioe) {
      throw new CommException(ioe,getName());
    }
  }
    
  //---------------------------------------------------------------------------
  protected int read(byte [] buffer, int bufStart, int bufLen, 
                     long totalTimeout, long byteTimeout) 
    throws CommException 
  {
    CommException e = new CommException(getName());
    e.appendInfo("Cannot read() from server socket");
    throw e;
  } 
  
  //---------------------------------------------------------------------------
  protected  int write(byte [] buffer, int bufStart, int bufLen,
                            long totalTimeout, long bytetimeout) 
    throws CommException  
  {
    CommException e = new CommException(getName());
    e.appendInfo("Cannot write() from server socket");
    throw e;
  }
    
  //---------------------------------------------------------------------------
  protected void close() throws CommException {
    try {
      // The isClosed() check turns a repeated close() into a log entry; on a descriptor that was
      // never used, getServerSocket() first creates a socket that is then closed.
      if (getServerSocket().isClosed()) {
        getLogger().finest("server socket already closed, close() not needed");
      } else {
        // Only the listening socket is closed; the accepted socket_ stays open for the descriptor
        // returned by accept().
        getServerSocket().close();
        getLogger().finest("server socket was opened, close() Ok");
      }
    } catch(IOException ioe) {
      throw new CommException(ioe,getName());
    }
  } 
  
  //---------------------------------------------------------------------------
  protected void setKeepAlive(boolean onOff) throws CommException { 
    // nothing to do   
  } 

  //---------------------------------------------------------------------------
  protected void setReuseAddress(boolean onOff) throws CommException {
    try {
      // As with any ServerSocket, this option only has defined effect when it is set before
      // bind().
      getServerSocket().setReuseAddress(onOff);
    } catch(java.net.SocketException se) {
      throw new CommException(se,getName());
    }
  } 

  //---------------------------------------------------------------------------
  protected void setOOBInline(boolean onOff) throws CommException { 
    // nothing to do
  } 
  
  //---------------------------------------------------------------------------
  protected void setSoLinger(boolean onOff,int linger) throws CommException { 
    // nothing to do
  } 

  //---------------------------------------------------------------------------
  protected boolean getReuseAddress() throws CommException {
    try {
      return getServerSocket().getReuseAddress();
    } catch(java.net.SocketException e) {
      throw new CommException(e,getName());      
    }
  } 

  //---------------------------------------------------------------------------
  protected boolean getKeepAlive() throws CommException { 
    CommException e = new CommException(getName());
    e.appendInfo("Cannot getKeepAlive() from server socket");
    throw e; 
  } 
  
  //---------------------------------------------------------------------------
  protected boolean getOOBInline() throws CommException {  
    CommException e = new CommException(getName());
    e.appendInfo("Cannot getOOBInline() from server socket");
    throw e; 
  } 
  
  //---------------------------------------------------------------------------
  protected int getSoLinger() throws CommException {  
    CommException e = new CommException(getName());
    e.appendInfo("Cannot getSoLinger() from server socket");
    throw e; 
  } 
  
  //---------------------------------------------------------------------------
  protected InetAddress getInetAddress() throws CommException {
    // This is the local address the server is bound to, not a peer address; ServerSocket returns
    // null while unbound.
    return getServerSocket().getInetAddress(); 
  } 

  //---------------------------------------------------------------------------
  protected int getPort() throws CommException {
    CommException e = new CommException(getName());
    e.appendInfo("Cannot getPort() from server socket");
    throw e;
  } 
  
  //---------------------------------------------------------------------------
  protected int getLocalPort() throws CommException {
    // ServerSocket returns -1 here while unbound.
    return  getServerSocket().getLocalPort();
  } 
  
} // class SocketDescriptorServer
