/*
 * Decorates a TcpConnection with SSL/TLS by layering an SSLSocket over the wrapped connection's
 * client socket. Construction only creates the SSL socket. establish() first lets the wrapped
 * connection connect, then sets mode, client authentication, cipher suites and protocols from
 * SslParameters, runs the handshake, tunes the session cache and logs session details. Afterwards
 * doRead() and doWrite() move data through sslSocketFd_, so bytes pass through the SSL layer
 * instead of the plain socket. destroy() closes the SSL descriptor before destroying the wrapped
 * connection, and doHandleMessage() answers one query about the session's creation time.
 */
package com.alnolix.de.jcomm;

import com.alnolix.de.jlog.LogUtil;
import com.alnolix.de.jutils.ByteBuffer;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.logging.Logger;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Class for adding SSL/TLS communications over TCP connections.
 */
public class SslTcpConnection extends ConnectionDecorator {
  /**
   * True puts the SSL socket in client mode during configuration; false makes this side the SSL
   * server, which may demand client certificates.
   */
  protected boolean     sslActive_;
  protected Logger      sslLogger_;
  protected SSLSocket sslSocket_;
  /**
   * Descriptor around sslSocket_; all application reads and writes go through it rather than
   * through the wrapped connection's plain descriptor.
   */
  protected SocketDescriptorClient sslSocketFd_;

  //----------------------------------------------------------------------------
  // Construct(or).
  // 
  public SslTcpConnection(TcpConnection conn,
                          SSLSocketFactory factory,
                          boolean activeSsl)
    throws CommException
  {
    super(conn);

    sslActive_ = activeSsl;
    sslLogger_ = Logger.getLogger("com.alnolix.de.jcomm.ssl");

    decoratorName_ = "SslTcpConnection(";
    decoratorName_ += getConnectionName();
    decoratorName_ += ")";
    SocketDescriptor sd = conn.getMySockFd();
    // Only a client descriptor exposes the connected Socket the SSL layer needs, so any other
    // descriptor type is refused here.
    if (!(sd instanceof SocketDescriptorClient)) {
      CommInternalException e = new CommInternalException(getName());
      e.appendInfo("Cannot create SSL Socket from non-client socket");
      throw e;      
    }
    
    // Layer an SSL socket over the existing TCP client socket.
    SocketDescriptorClient sock = (SocketDescriptorClient) sd;
    try {
      // The host string is the peer's IP address; autoClose false means closing the SSL socket
      // leaves the underlying TCP socket for the wrapped connection to close.
      sslSocket_ =(SSLSocket) 
          factory.createSocket(sock.getSocket(),sock.getInetAddress().getHostAddress(),sock.getPort(),false);
      sslSocketFd_ = new SocketDescriptorClient(sslSocket_);
    } catch (IOException e) {
      throw new CommException(e,getName());
    } // end of try catch (to create the ssl socket)
    sslLogger_.finest(decoratorName_ + " constructed");
  } // end of Construct(or)

  //----------------------------------------------------------------------------
  public void destroy() throws CommException {
    // close_notify goes out only on an established connection; in every case the wrapped
    // connection is destroyed afterwards.
    if (isEstablished()){
      sslLogger_.finest(decoratorName_ + " sending SSL close_notify");
      sslSocketFd_.close();
    }
    sslLogger_.finest
      ("SslTcpConnection destroyed");

    super.destroy(); 
  } // end of destroy()

  //----------------------------------------------------------------------------
  /**
   * Connects a TCP connection, and then performs SSL handshake. 
   * @throws CommException on communication errors
   */
  public void establish()
    throws CommException 
  {
    super.establish();
    // Configuration must come before the handshake: JSSE rejects a change of client mode once
    // handshaking has begun, and the cipher and protocol lists take effect during the handshake.
    configureSSLConnection();
    sslLogger_.finest("Forcing SSL handshake with dummy write(0)...");           
    write(new byte[0]);
    // setSSLCache() and logSSLConnection() both call sslSocket_.getSession(), which per SSLSocket
    // starts the handshake if needed and waits for it.
    setSSLCache();
    logSSLConnection();
  } // end of establish()

  //----------------------------------------------------------------------------
  protected void configureSSLConnection()
    throws CommException 
  {
    sslSocket_.setUseClientMode(sslActive_);

    // Only an SSL server can demand client certificates, so the clientAuth setting is read only in
    // server mode.
    if  (!sslSocket_.getUseClientMode()) { 
      // For servers it's possible that we require a certificate from any
      //  client that connects to us.
      if (SslParameters.getInstance().getClientAuth()) {
        sslLogger_.finest("SSL socket, Client authentification is required");
        sslSocket_.setNeedClientAuth(true);
      }
    }

    // This property is read in both modes, so establish() fails unless the SSL properties file
    // exists and defines noDH and enabledProtocols.
    if (SslParameters.getInstance().getNoDH()) {
      sslLogger_.finest
        ("SSL socket, disabling Diffie-Hellman algorithm");
      
      // Prepare a new cipher suite without Diffie-Hellman cyphers
      Vector<String> cipherSuitesWithoutDH =  new Vector<String> ();
      String suitesArray[] = sslSocket_.getEnabledCipherSuites();
      // Interesting data starts right after the first underscore
      // TLS_RSA_WITH_xxx_xxx
      // TLS_DH_RSA_WITH_xxx_xxx
      // SSL_RSA_WITH_xxx_xxx
      // SSL_RSA_EXPORT_WITH_xxx_xxx
      for (int i = 0; i < suitesArray.length; i++) {
        String suite = suitesArray[i];
        // The two letters after the first underscore decide. In TLS_DH_RSA_WITH_x the first
        // underscore is at index 3, substring(4,6) is "DH", and the suite is dropped; in
        // TLS_RSA_WITH_x it is "RS", and the suite is kept. Names starting TLS_DHE_ are dropped
        // too, and a name without an underscore is never added, so it ends up disabled.
        if (suite.indexOf("_") != -1) {
          int low = suite.indexOf("_");
          String leader = suite.substring(low+1,low+3);
          if (leader.compareTo("DH") != 0) {
            cipherSuitesWithoutDH.add(suite);
          }
        }
      } // end for (each suite)
      // The filtered list replaces the socket's enabled suites, so only suites that were enabled
      // before can remain.
      sslSocket_.setEnabledCipherSuites(
                                        cipherSuitesWithoutDH.toArray
                                        (new String[cipherSuitesWithoutDH.size()]));
    } // end of (NoDH property)

    String enabledProtocols[] =
      SslParameters.getInstance().getEnabledProtocols();

    String availableProtocols[] = sslSocket_.getSupportedProtocols();
    // Built only for the log message; setEnabledProtocols receives the configured array unchanged.
    String enabledList = "";
    
    // Every configured protocol must appear in getSupportedProtocols(); the first one missing
    // aborts with its name before setEnabledProtocols runs.
    for (int i = 0; i < enabledProtocols.length; i++) {
      boolean found = false;
      for (int j = 0; j < availableProtocols.length; j++) {
	if (enabledProtocols[i].equals(availableProtocols[j])) {
	  found = true;
	  break;
	}
      }

      if (!found) {
	CommException e = new CommInternalException(getName());
	e.appendInfo("Enabled protocol `" + enabledProtocols[i] + "'" +
		     " is not supported, check your configuration");
	throw e;
      }
      
      if (enabledList.length() > 0) enabledList += ", ";
      enabledList += enabledProtocols[i];
    }

    sslLogger_.finest("SSL socket, enabling protocols : `" + enabledList + "'");
    sslSocket_.setEnabledProtocols(enabledProtocols);

  } // end of configureSSLConnection()

  //----------------------------------------------------------------------------
  protected void setSSLCache() {
    // The context belongs to the SSL context that caches these sessions, so the timeout and the
    // 256-session cache size apply beyond this one connection; a null context is skipped.
    SSLSessionContext sscontext = sslSocket_.getSession().getSessionContext();

    if (sscontext != null) {
      sscontext.setSessionTimeout(1800); // 30 mins
      sscontext.setSessionCacheSize(256);
    }
  } // end of setSSLCache()

  //----------------------------------------------------------------------------
  protected String formatTime(long time)
  {
    // A fresh SimpleDateFormat per call means no formatter state is shared between callers; the
    // pattern gives day, month, year and time to the millisecond in the default time zone.
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
    return sdf.format(new Date(time));
  }

  //----------------------------------------------------------------------------
  protected void logSSLConnection()
  {
    SSLSession sess = sslSocket_.getSession();
    SSLSessionContext sessctx = sess.getSessionContext();

    String peerSubject = "unknown (not received)";
    try {
      // The first entry of the chain is the peer's own certificate; if the peer sent none,
      // getPeerCertificates throws SSLPeerUnverifiedException and the default text stays.
      Certificate pcert = sess.getPeerCertificates()[0];
      if (pcert instanceof X509Certificate) peerSubject = 
    				((X509Certificate)pcert).getSubjectX500Principal().getName("RFC1779");
    } catch (SSLPeerUnverifiedException slpe) {
      // Peer didn't authenticate, keep the default subject
    }

    String localSubject = "unknown (not sent)"; 
    // getLocalCertificates() is null when this side sent no certificate, which leaves the default
    // text.
    if (sess.getLocalCertificates() != null) {
      Certificate lcert = sess.getLocalCertificates()[0];
	    if (lcert instanceof X509Certificate) localSubject =
	      ((X509Certificate)lcert).getSubjectX500Principal().getName("RFC1779");
    }

    sslLogger_.finest
      ("SSL Handshake successful!" + LogUtil.getLineSeparator() +
       "\tLocal certificate:  " + localSubject + LogUtil.getLineSeparator() +
       "\tPeer certificate:   " + peerSubject);

    sslLogger_.finest
      ("SSL connection belongs to the following SSL Session:"  +
       LogUtil.getLineSeparator() + 
       "\tSession Id:         " + LogUtil.getBinaryToHexStr(sess.getId())
       + LogUtil.getLineSeparator() +
       "\tCipher suite:       " + sess.getCipherSuite() 
       + LogUtil.getLineSeparator() + 
       "\tProtocol:           " + sess.getProtocol() 
       + LogUtil.getLineSeparator() +
       "\tPeer host:          " + sess.getPeerHost() 
       + LogUtil.getLineSeparator() +
       "\tCreation time:      " + formatTime(sess.getCreationTime())
       + LogUtil.getLineSeparator() +
       "\tLast accessed time: " + formatTime(sess.getLastAccessedTime()));

    if (sessctx != null) {
      sslLogger_.finest
	("SSL Session Context information:" +  LogUtil.getLineSeparator() +
	 "\tCache timeout:      "+ sessctx.getSessionTimeout() + " secs"
	 + LogUtil.getLineSeparator() +
	 "\tCache size:         "+
	 sessctx.getSessionCacheSize() + " sessions");
    }

  } // end of logSSLConnection()

  //----------------------------------------------------------------------------
  protected int doWrite(byte buffer[]) 
    throws CommException 
  {
    sslLogger_.finest
      (this.getName() + ": trying to write " +
       buffer.length + " Bytes (totalTimeout = " + 
       getTotalWriteTimeout() + ", byteTimeout = " + 
       getByteWriteTimeout() +")...");

    // The whole buffer is handed over in one call with the write timeouts, and the count is logged
    // and returned as is, so the caller sees a partial count unchanged.
    int amount = sslSocketFd_.write(buffer, 0, buffer.length,
                                    getTotalWriteTimeout(), 
                                    getByteWriteTimeout());

    // The hex dump covers only the bytes actually written and is omitted when the count is 0.
    String dumpStr = (amount > 0) ? ":" + 
      LogUtil.getBinaryToHexDump(buffer,0,amount) : "";

    sslLogger_.finer(this.getName() + ": wrote "
                     + amount + "/" + buffer.length + " Bytes" + dumpStr);
    return amount;
  } // end of doWrite()
  
  //----------------------------------------------------------------------------
  protected int doRead(byte buffer[],int amount) throws CommException {
    sslLogger_.finest
      (this.getName() + ": trying to read " + amount + " Bytes (" +
       "totalTimeout = " + getTotalReadTimeout() + 
       ", byteTimeout = "  + getByteReadTimeout() + ")...");
    
    // Fills at most amount bytes from the start of buffer, so buffer must hold at least amount
    // bytes.
    int len = sslSocketFd_.read(buffer, 0,amount, 
                                getTotalReadTimeout(), 
                                getByteReadTimeout());
    
    String dumpStr = (len > 0) ? ":"+ LogUtil.getBinaryToHexDump(buffer,0,len) : "";
    sslLogger_.finer(this.getName() +
                 ": read " + len + "/" + amount + " Bytes" + dumpStr);
    return len;
  } // end of  doRead()

  //----------------------------------------------------------------------------
  protected void doClear() throws CommException {
    // nothing to do
  } // end of doClear() 
  
  //----------------------------------------------------------------------------  
  protected synchronized void doHandleMessage(String from, String what,
					      ByteBuffer args, ByteBuffer rslt) 
  throws CommException 
  {
    // Messages from any source other than "ssl" are ignored without error; for "ssl",
    // "creation_time" is the only command accepted, and both are matched without regard to case.
    if (from.compareToIgnoreCase("ssl") == 0) {
      if (what.compareToIgnoreCase("creation_time") == 0) {
        rslt.clear();
        // rslt is cleared first so that it holds only the creation time in the dd/MM/yyyy
        // HH:mm:ss.SSS form produced by formatTime().
        rslt.append(formatTime(sslSocket_.getSession().getCreationTime()));
        sslLogger_.finest("ssl creation_time: " + new String(rslt.getArray()));
      } else {
        CommException e = new CommException(getName());        
        e.appendInfo("handleMessage(\"" + from +
                      "\", \"" + what + "\", ...): command is invalid (not supported)");
        throw e;
      }
    }
  }

} // end of class SslTcpConnection
