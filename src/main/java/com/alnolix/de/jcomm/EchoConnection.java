package com.alnolix.de.jcomm;

import com.alnolix.de.jbase.InvalidOperationException;
import com.alnolix.de.jbase.JBaseException;
import com.alnolix.de.jutils.ByteBuffer;

import java.util.logging.Logger;

/*****************************************************************************
 * EchoConnection class, for testing or generally just to see how something
 * reacts that can read what it has written.
 *******************************************************************************
 */
public class EchoConnection extends ConcreteConnectionBase
{
  // Instance variables
  protected Logger echoLogger_;
  private String name_;
  byte[] buffer_;
  private boolean deleted_;

  /**
   * Constructor. Just sets the name.
   * @throws CommException 
   */
  public EchoConnection() throws CommException
  {
    // All four timeouts start at 0xffffffffL, which InvalidTimeoutException labels
    // INFINITE_MILLISECS. With that total read timeout, a read asking for more than is buffered
    // returns only when its thread is interrupted.
    super(0xffffffffL, 0xffffffffL, 0xffffffffL, 
		  0xffffffffL, null);
	deleted_ =  false;
    echoLogger_ = Logger.getLogger("com.alnolix.de.jcomm.echo");
	name_ = "echo(new)";
	buffer_ = new byte [0];
	Logger.getLogger("com.alnolix.de.jcomm.ctrl").finest("EchoConnection " +
		name_ + " constructed");
  }

  /**
   * Destructor. Marks the connection as deleted.
   * @throws CommException 
   */
  public void destroy() throws CommException
  {
	// A second destroy throws, as does nearly every other method afterwards.
	throwIfDeleted();
	Logger.getLogger("com.alnolix.de.jcomm.ctrl").finest("EchoConnection destroyed");
	name_ = "echo(DELETED)";
	deleted_ = true;
	super.destroy();
  }

  public void establish() throws CommException
  {
	throwIfDeleted();
	// Establishing twice is only logged; the base establish still runs.
	if ( isEstablished() )
	{
	  echoLogger_.finer("(EchoConnection already established)");
	}
	super.establish();
	name_ = "echo(established)";
  }

  /**
   * Handle any incoming message. Presently we handle "echo" and "isempty" 
   * only
   */
  public void handleMessage(String caller,String command,ByteBuffer result,ByteBuffer inout)
      throws CommException
  {
    throwIfDeleted();
    String s3;
    super.handleMessage(caller, command, result, inout);
	
    s3 = caller;
	// Only caller "echo" is handled here. Any other caller passes silently once the base class is
	// done.
	if ( s3.equalsIgnoreCase("echo") )
	{
	   s3 = command;
	   if ( s3.equalsIgnoreCase("isempty") )
	   {
		 // For "isempty" one byte is appended: 0xFF if bytes are buffered, 0x00 if none.
		 if ( buffer_.length > 0 )
		 {
		   inout.append(0xFF);
		 }
		 else
		 {
		   inout.append(0x00);
		 }
       }
       else
	   {
	     CommException commex = new CommException(getName());
	     commex.appendInfo("handleMessage(\"" + caller + "\", \"" + command + "\", " +
			 "...): command is invalid (not supported)");
	     throw commex;
       }
	}
  }
  
  public String getName() throws CommException
  {
	throwIfDeleted();
	return name_;
  }
  
  public void getNetworkInfo(StringBuffer type, StringBuffer localAddr, StringBuffer remoteAddr, StringBuffer extraInfo)
      throws CommException
  {
    throwIfDeleted();
	type.replace(0,type.length(),"echo");
	localAddr.replace(0,localAddr.length(),"");
	remoteAddr.replace(0,remoteAddr.length(),"");
  }

  /**
   * Implement writing. This will never wait and will just take everything 
   * offered.
   */
  protected synchronized int doConcreteWrite(byte[] data) throws CommException
  {
    throwIfDeleted();
    int len;
    len = data.length;
	byte bytebuf[];
	// Appends to whatever is still unread, e.g. 3 buffered plus 2 written gives a 5-byte buffer.
	// The whole buffer is copied on each write.
	bytebuf = new byte [len + buffer_.length];
    System.arraycopy(buffer_, 0, bytebuf, 0, buffer_.length);
	System.arraycopy(data, 0, bytebuf, buffer_.length, data.length);
    buffer_ = bytebuf;
    echoLogger_.finest("written = " + data.length + ", now I have = " + buffer_.length);
    return data.length;
  }

  /**
   * Implement reading. If less than requested is available, the read
   * waits for the byte or total read timeout before returning.
   */
  protected int doConcreteRead(byte[] data, int maxlen) throws CommException
  {
    throwIfDeleted();
	int result;
	long totalReadTimeout;
	long byteReadTimeout;

	synchronized(this)
	{
	  totalReadTimeout = getTotalReadTimeout();
	  byteReadTimeout = getByteReadTimeout();
	  echoLogger_.finest("requested = " + maxlen + ", I have = " + buffer_.length);
	  // Enough data: copy maxlen bytes, keep the rest for the next read, and return without any
	  // delay.
	  if ( maxlen <= buffer_.length )
	  {
	    System.arraycopy(buffer_, 0, data, 0, maxlen);
        byte[] bytebuf = new byte [buffer_.length - maxlen];
        System.arraycopy(buffer_, maxlen, bytebuf, 0, buffer_.length - maxlen);
		buffer_ = bytebuf;
		return maxlen;
	  }
	  // Short read: everything buffered is handed over, possibly zero bytes, and the buffer is
	  // emptied before any waiting.
	  result = buffer_.length;
	  System.arraycopy(buffer_, 0, data, 0, result);
	  buffer_ = new byte [0];
	}
	// If data was read, sleep for the byte timeout when it is finite, non-zero and not above the
	// total. For example, 3 of 5 bytes with byte 100 ms and total 1000 ms returns 3 after 100 ms.
	maxlen = result;
    
    // Enough read, simulate some temporary delay
	if ( maxlen > 0 && byteReadTimeout != 0 && byteReadTimeout != 0xffffffffL && byteReadTimeout <= totalReadTimeout)
	{
	   try
	   {
	      Thread.sleep(byteReadTimeout);
       }
       catch(InterruptedException ex)
	   {   		
	   }
	   return maxlen;
	}
	// Otherwise an infinite total timeout blocks this thread until it is interrupted; then what
	// was read is returned and the interrupt status is kept.
	if (totalReadTimeout == 0xffffffffL)
	{
	  echoLogger_.severe("EchoConnection::read() will not return before an interrupt");
      do
      {
        try
	    {
          Thread.sleep(2000L);
        }
	    catch(InterruptedException ex)
		{
		  Thread.currentThread().interrupt();
		  return maxlen;
        }
      } while ( true );
	}
	// Else wait the full total timeout and return what was read. An interrupt only cuts the sleep
	// short.
	try
	{
      Thread.sleep(totalReadTimeout);
    }
	catch(InterruptedException ex)
	{
    }
	return maxlen;
  }
  
  protected void throwIfDeleted()
  {
    // Raised unchecked, wrapped in a RuntimeException, so use after destroy surfaces as no
    // CommException.
    if ( deleted_ )
	{
      JBaseException rte; 
	  echoLogger_.fine("EchoConnection already deleted!");    
      rte = new InvalidOperationException();
	  rte.appendInfo("EchoConnection already deleted!");
	  throw new RuntimeException(rte);
	}
  }

  protected void setName(String name)
  {
    name_ = name;
  }
}
