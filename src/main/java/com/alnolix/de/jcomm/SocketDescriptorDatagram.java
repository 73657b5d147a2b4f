/*
 * Wraps one UDP socket behind the SocketDescriptor operations so the package can drive it like its
 * other sockets. The socket starts unbound, and bind() and connect() are optional. write() needs a
 * peer in peerSocketAddress_, which connect() or a previous read() must have stored; that field is
 * the one piece of state the send and receive paths share. Every read() replaces it with the
 * sender of the datagram just received, so the next write() answers whoever sent last. Stream-only
 * operations either do nothing or throw CommException, and java.net failures are rethrown wrapped
 * in CommException under this descriptor's name.
 */
package com.alnolix.de.jcomm;

import com.alnolix.de.jbase.InvalidValueException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

//////////////////////////////////////////////////////////////
// class Datagram socket
//////////////////////////////////////////////////////////////
public class SocketDescriptorDatagram extends SocketDescriptor {
  
  /**
   * Created in the constructor and never replaced, so every member relies on it being non-null;
   * after close() its send and receive calls throw SocketException, which the catch blocks wrap.
   */
  private DatagramSocket datagramSocket_; // associated datagram socket  
  /**
   * Destination for write() and fallback answer for getInetAddress() and getPort(); it stays null
   * until connect() succeeds or a datagram is received.
   */
  private SocketAddress peerSocketAddress_; // needed for communications
  //---------------------------------------------------------------------------
  public SocketDescriptorDatagram() throws CommException {
    super("[Datagram Socket]");
    try {
      // Passing a null SocketAddress creates an unbound socket, so a later bind() can still choose
      // the local endpoint; binding here would make that call fail.
      datagramSocket_ = new DatagramSocket((SocketAddress) null);
    } catch(IOException e) {
      throw new CommException(e,getName());
    }
  } // SocketDescriptorDatagram()
  
  //---------------------------------------------------------------------------
  protected void shutdown() throws CommException {
    // nothing to do here
  } 
  
  //---------------------------------------------------------------------------
  protected SocketDescriptor accept() throws CommException {
    // UDP has no listening state, so this always throws instead of returning a descriptor.
    CommException e = new CommException(getName());
    e.appendInfo("Datagram socket cannot accept()");
    throw e;
  } 
  
  //---------------------------------------------------------------------------
  protected void bind(SocketAddress bindEndpoint) throws CommException {
    try {
      // Succeeds only once, because the constructor left the socket unbound; a second bind throws
      // and is wrapped below.
      datagramSocket_.bind(bindEndpoint);
    } catch(IOException e) {
      throw new CommException(e,getName());
    }
  } 

  //---------------------------------------------------------------------------
  protected void connect(SocketAddress peer,long totalTimeout) 
    throws CommException 
  {
    if (peer == null) {
      InvalidValueException e = new InvalidValueException("SocketAddress endpoint","null");
      throw new CommException(e,getName());
    }
    
    getLogger().finest("Pseudo UDP connect() to remote host '" + peer + "'");
    try {
      // DatagramSocket.connect sends nothing to the peer; it only restricts the socket to that
      // address, so an unreachable peer shows up later as PortUnreachableException in read() or
      // write().
      datagramSocket_.connect(peer);
    } catch (java.net.SocketException e) {
      throw new CommException(e,getName());      
    }
    // Assigned only after connect succeeded, so a failed connect keeps any earlier peer.
    peerSocketAddress_ = peer;
  } // connect()
  
  //---------------------------------------------------------------------------
  protected int read(byte [] buffer, int bufStart, int bufLen, 
                            long totalTimeout , long byteTimeout) 
    throws CommException 
  { 
    // A zero-length buffer is refused up front, because receiving into it would truncate every
    // datagram to 0 bytes, the same result read() returns on a timeout.
    if (bufLen == 0) {
      InvalidValueException e = new InvalidValueException("buffer length","0");
      throw new CommException(e,getName());
    }
    ConnectionTimeoutsAuto timeouts = 
      new ConnectionTimeoutsAuto(totalTimeout,byteTimeout);
    
    int rslt = 0;
    try {
      DatagramPacket pkt = new DatagramPacket(buffer,bufStart,bufLen);
      // A datagram arrives whole or not at all, so one receive bounded by one socket timeout
      // covers the whole call; that value comes from ConnectionTimeoutsAuto built from both
      // timeouts.
      datagramSocket_.setSoTimeout(longToIntTimeout(timeouts.getCurrentTimeout()));
      datagramSocket_.receive(pkt);
      // The length is capped at bufLen and DatagramSocket drops the excess: a 1500-byte datagram
      // read into a 512-byte slot returns 512, and the other 988 bytes are lost.
      rslt = pkt.getLength();
      // Set only when a datagram arrived; a timeout skips this line and keeps the previous peer.
      peerSocketAddress_ = pkt.getSocketAddress(); // remember for writes
    } catch(PortUnreachableException pue) {
      throw new CommException(pue,getName());
    } catch(SocketTimeoutException ste) {
      // ignore, return number of bytes received so far
    } catch(java.net.SocketException se) {
      throw new CommException(se,getName());
    } catch(IOException ioe) {
      throw new CommException(ioe,getName());
    }
    // A timeout leaves rslt at 0, so callers get 0 instead of an exception when nothing arrived in
    // time.
    return rslt;
  } 
  
  //---------------------------------------------------------------------------
  protected int write(byte [] buffer, int bufStart, int bufLen, 
                            long totalTimeout, long byteTimeout) 
    throws CommException 
  {    
    if (bufLen == 0) {
      InvalidValueException e = new InvalidValueException("buffer length","0");
      throw new CommException(e,getName());
    }
    
    // Checked before building the packet because a sent DatagramPacket needs a destination, and
    // only connect() or a prior read() supply one.
    if (peerSocketAddress_ == null) {
      // no peer address available. 
      CommInternalException exc = 
        new  CommInternalException("UDP cannot write, peer socket address unknown");
      throw new CommException(exc,getName());      
    }
    
    int rslt = 0;

    try { 
      DatagramPacket pkt = 
        new DatagramPacket(buffer,bufStart,bufLen,peerSocketAddress_);
      datagramSocket_.send(pkt);
      // For a send this equals bufLen, because the whole slice goes out as a single datagram and
      // there are no partial sends.
      rslt = pkt.getLength();      
    } catch(PortUnreachableException pue) {
      throw new CommException(pue,getName());
    } catch(SocketTimeoutException ste) {
      // ignore, return number of bytes sent
    } catch(java.net.SocketException se) {
      throw new CommException(se,getName());
    } catch(IOException ioe) {
      throw new CommException(ioe,getName());
    }
    return rslt;
  } 

  //---------------------------------------------------------------------------
  protected void close() throws CommException {
    datagramSocket_.close();
    getLogger().finest("close() Ok");
  } 
  
  //---------------------------------------------------------------------------
  protected void setKeepAlive(boolean onOff) throws CommException { 
    // nothing to do   
  } 

  //---------------------------------------------------------------------------
  protected void setReuseAddress(boolean onOff) throws CommException {
    try {
      // Per DatagramSocket, the effect of this option is only defined when it is set before
      // bind().
      datagramSocket_.setReuseAddress(onOff);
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
      return datagramSocket_.getReuseAddress();
    } catch(java.net.SocketException e) {
      throw new CommException(e,getName());      
    }
  } 

  //---------------------------------------------------------------------------
  protected boolean getKeepAlive() throws CommException { 
    // Keep-alive, OOB and linger are TCP options: their getters throw, while the matching setters
    // silently do nothing.
    CommException e = new CommException(getName());
    e.appendInfo("Cannot getKeepAlive() from datagram socket");
    throw e; 
  } 
  
  //---------------------------------------------------------------------------
  protected boolean getOOBInline() throws CommException {  
    CommException e = new CommException(getName());
    e.appendInfo("Cannot getOOBInline() from datagram socket");
    throw e; 
  } 
  
  //---------------------------------------------------------------------------
  protected int getSoLinger() throws CommException {  
    CommException e = new CommException(getName());
    e.appendInfo("Cannot getSoLinger() from datagram socket");
    throw e; 
  } 
  
  //---------------------------------------------------------------------------
  protected InetAddress getInetAddress() throws CommException {
    // DatagramSocket.getInetAddress() is null until connect(), so a peer learned only from a
    // received datagram comes from peerSocketAddress_ instead.
    InetAddress peerAddr = datagramSocket_.getInetAddress();    
    if (peerAddr == null) {
      // never ever connected with a given peer nor written to it
      if ((peerSocketAddress_ != null) && 
          (peerSocketAddress_ instanceof InetSocketAddress)) {
        // Only an InetSocketAddress carries an IP address; any other SocketAddress type leaves
        // peerAddr null and leads to the exception below.
        InetSocketAddress tmpSocket = (InetSocketAddress) peerSocketAddress_; 
        peerAddr = tmpSocket.getAddress();
      }
    }
    
    // Still null means neither connect() nor read() supplied a peer, the same condition under
    // which write() fails.
    if (peerAddr == null) {
      CommException e = new CommInternalException(getName());
      e.appendInfo("UDP, cannot return peer address, not yet known");
      throw e;
    }    
    return peerAddr;
  } 

  //---------------------------------------------------------------------------
  protected int getPort() throws CommException {
    // Mirrors getInetAddress(): an unconnected socket reports -1. For example, after read() from a
    // sender on port 5000 without connect(), the socket gives -1 and the stored address gives
    // 5000.
    int peerPort = datagramSocket_.getPort(); 
    if (peerPort == -1) {
      // never ever connected with a given peer nor written to it
      if ((peerSocketAddress_ != null) && 
          (peerSocketAddress_ instanceof InetSocketAddress)) {
        InetSocketAddress tmpSocket = (InetSocketAddress) peerSocketAddress_; 
        peerPort = tmpSocket.getPort();
      }
    }
    
    if (peerPort == -1) {
      CommException e = new CommInternalException(getName());
      e.appendInfo("UDP, cannot return peer port, not yet known");
      throw e;
    }
    return peerPort;
  } 
  
  //---------------------------------------------------------------------------
  protected int getLocalPort() throws CommException {
    // DatagramSocket returns -1 here once closed and 0 while unbound.
    return  datagramSocket_.getLocalPort();
  } 
    
} // class SocketDescriptorDatagram
