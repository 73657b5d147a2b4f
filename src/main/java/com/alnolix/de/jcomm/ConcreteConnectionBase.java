/*
 * Base for concrete connections that keeps separate read and write timeout pairs and wraps the
 * subclass's doConcreteRead and doConcreteWrite with FINEST and FINER logging, including hex
 * dumps. clear() drains pending input. Subclasses fetch their timeouts through getReadTimeouts and
 * getWriteTimeouts, which reset the remaining total time on each call. handleMessage for module
 * CONCRETECONNECTION switches whether reads that return no bytes are logged.
 */
package com.alnolix.de.jcomm;

import com.alnolix.de.jlog.LogUtil;
import com.alnolix.de.jutils.ByteBuffer;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * <b>Basisklasse für konkrete Connections</b>
 * </p>
 *
 * <p>
 * <li>Vorteil gegenüber der Basisklasse: Bietet sowohl das Setzen als auch
 * das Auslesen der Timeouts an</li>
 * </p>
 */
public abstract class ConcreteConnectionBase extends Connection
{
  public long getTotalReadTimeout() throws CommException
  {
	return readTimeouts_.getTotalTimeout();
  }

  public long getByteReadTimeout() throws CommException
  {
	return readTimeouts_.getByteTimeout();
  }

  public long getTotalWriteTimeout() throws CommException
  {
	return writeTimeouts_.getTotalTimeout();
  }

  public long getByteWriteTimeout() throws CommException
  {
    return writeTimeouts_.getByteTimeout();
  }

  public void setReadTimeouts( long total, long byte2byte )
    throws CommException
  {
    readTimeouts_.setTimeout( total, byte2byte );
  }

  public void setWriteTimeouts( long total, long byte2byte )
    throws CommException
  {
    writeTimeouts_.setTimeout( total, byte2byte );
  }

  /**
   * handleMessage with "CONCRETECONNECTION" as destModule
   * supports activating/deactivating logging of receiving nothing<br>
   * handleMessage(\"CONCRETECONNECTION\", \"LOG_READ_NOTHING\", ...)<br>
   * if logging is activated, every read attempt that receives nothing
   *  will be logged<br>
   * (i.e if count equal to 0), by default logging is activated<br>
   * parameters: queryParams contains a byte[] of a byte that  is set
   * to 0(deactivation) or <>0 (activation of logging)
   *
   * @see com.alnolix.de.jcomm.Connection#handleMessage(java.lang.String,java.lang.String,com.alnolix.de.jutils.ByteBuffer,com.alnolix.de.jutils.ByteBuffer)
   */
  public void handleMessage( String destModule, String destFunc,
    ByteBuffer queryParams, ByteBuffer result) throws CommException
  {
    if( destModule.compareToIgnoreCase("CONCRETECONNECTION") == 0 )
    {
      if(destFunc.compareToIgnoreCase("LOG_READ_NOTHING") == 0)
      {
        // The first byte of queryParams decides: nonzero turns logging of empty reads on, zero
        // turns it off, and an empty buffer is an error.
        if((queryParams.getLength() > 0) && 
           (queryParams.getArray()[0] != 0))
        { 
          logReadNothing_ = true;
          ioLogger_.finer(getName() + ": logs if no data read");
        }
        else if (queryParams.getLength() > 0) 
        {
          logReadNothing_ = false;
          ioLogger_.finer(getName() + ": DOES NOT log if no data read");
        }
        else
        {
          CommException ce = new CommException(getName());
          ce.appendInfo("handleMessage(\""+destModule+"\", " +
          		"\""+destFunc+"\", ...): no query parameter given");
          throw ce;       
        }
      }
      else 
      {
        // Any other function under this module is rejected; messages for other modules are ignored
        // here.
        CommException ce = new CommException(getName());
        ce.appendInfo("handleMessage(\""+destModule+"\", "+
            "\""+destFunc+"\", ...): command is " +
            "invalid (not supported)");
        throw ce;       
      }
    }
  }

  protected int doWrite( byte data[] ) throws CommException
  {
    // The level check skips building the message, including the timeout getter calls, when FINEST
    // is off.
    if( ioLogger_.isLoggable( Level.FINEST ) )
    {
      ioLogger_.finest( getName() + ": trying to write " + data.length +
			" Bytes (totalTimeout = " + getTotalWriteTimeout() +
			", byteTimeout = " + getByteWriteTimeout() + ")..." );
    }

    int count = doConcreteWrite( data );

    if( ioLogger_.isLoggable( Level.FINER ) )
    {
      // Only the count bytes actually written are dumped, e.g. 3 of 10 bytes dumps data[0..2].
      String hexDump = count > 0 ?
	    ":" + LogUtil.getBinaryToHexDump( data, 0, count ) : "";

      ioLogger_.finer( getName() + ": wrote " + count + "/" + data.length +
		       " Bytes" + hexDump );
    }

    return count;
  }

  protected int doRead( byte data[], int length ) throws CommException
  {
    int bufferLength = data.length;
    // A request longer than the buffer only adds a note to the FINEST message; this method
    // performs no check of its own.
    String tooLongRequestMessage = (bufferLength<length) ?
    		"will throw cause buffer.length is only "+data.length+" bytes; " :
    		"";


    if( ioLogger_.isLoggable( Level.FINEST ) )
    {
      ioLogger_.finest( getName() + ": trying to read " + length +
			" Bytes (" + tooLongRequestMessage + 
			"totalTimeout = " + getTotalReadTimeout()
			+ ", byteTimeout = " + getByteReadTimeout() + ")..." );
    }

    int count = doConcreteRead( data, length );
	    

    // Empty reads are logged at FINER only while logReadNothing_ is set, and it is set by default.
    if( (count > 0 || isLogReadNothing()) && ioLogger_.isLoggable( Level.FINER ) )
    {
      String readData
          = count > 0 ?
	    ":" + LogUtil.getBinaryToHexDump( data, 0, count ) : "";

      ioLogger_.finer( getName() + ": read " + count + "/" + length +
		       " Bytes" + readData );
    }

    return count;
  }

  /**
   * Liest und verwirft Daten, bis nichts mehr empfangen wird
   * @see com.alnolix.de.jcomm.Connection#clear()
   */
  public void clear() throws CommException
  {
	checkEstablished();

	byte b[] = new byte[1024];
	int count = 0;
	do
	{
	  // Reads in 1024-byte chunks until a read returns nothing, so input that keeps arriving keeps
	  // the loop going.
	  count = read( b, b.length, 100, 100 );
	  if( count > 0 )
	  {
        ioLogger_.finer( getName() + ": cleared " + count +
			  " Bytes:" + LogUtil.getBinaryToHexDump( b, 0, count ) );
	  }
	}
	while( count > 0 );
  }

  protected ConcreteConnectionBase(
	long readTotalTimeout, long readByteTimeout,
	long writeTotalTimeout, long writeByteTimeout,
	String logParent ) throws CommException
  {
	// A null logParent falls back to the com.alnolix.de.jcomm.io logger.
	if( logParent == null )
	  logParent = "com.alnolix.de.jcomm.io";

	readTimeouts_ = new ConnectionTimeouts(
	  readTotalTimeout, readByteTimeout );

	writeTimeouts_ = new ConnectionTimeouts(
	  writeTotalTimeout, writeByteTimeout );

	ioLogger_ = Logger.getLogger( logParent );

	// Logging of empty reads starts enabled.
	logReadNothing_ = true;

	Logger ctrlLog = Logger.getLogger( "com.alnolix.de.jcomm.ctrl" );
	ctrlLog.finest( "ConcreteConnectionBase constructed" );
  }

	/**
	 * @see com.alnolix.de.jcomm.Connection#destroy()
	 */
	public void destroy() throws CommException  {

		Logger ctrlLog = Logger.getLogger( "com.alnolix.de.jcomm.ctrl" );
		ctrlLog.finest( "ConcreteConnectionBase destroyed" );
		super.destroy();
	}

	
  protected boolean isLogReadNothing(){
    return logReadNothing_;
  }

  protected ConnectionTimeouts getReadTimeouts()
  {
	// Resetting here gives each operation that fetches the timeouts its full total time again.
	readTimeouts_.resetLeftTotalTimeout();
	return readTimeouts_;
  }

  protected ConnectionTimeouts getWriteTimeouts()
  {
	writeTimeouts_.resetLeftTotalTimeout();
	return writeTimeouts_;
  }

  /**
   * The count this returns is passed back unchanged by doRead and used as the hex-dump length.
   */
  protected abstract int doConcreteRead( byte data[], int length )
	throws CommException;

  protected abstract int doConcreteWrite( byte data[] ) throws CommException;

  /**
   * Each holds a total and a per-byte timeout, read and set through the getters and setters above.
   */
  protected ConnectionTimeouts readTimeouts_;
  protected ConnectionTimeouts writeTimeouts_;
  protected Logger ioLogger_;
  protected boolean logReadNothing_;
}
