package com.alnolix.de.jcomm;

import com.alnolix.de.jlog.LogUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Logger;

/**
 * <code>class ConnectionOutputStream</code> is an extension of
 * OutputStream that use a <code>Connection</code> object as
 * basic communication stream.
 * This allows access to a <code>Connection</code> object via a more
 * common stream interface.
 * 
 * <p><b>Note</b>: Closing a <code>ConnectionOutputStream</code>
 * does not close the underlying <code>Connection</code>.
 *
 */
public class ConnectionOutputStream
extends OutputStream
{
private static final String className_ = "ConnectionOutputStream";

/**
 * The <code>Connection</code> object used to write to the port.
 */
private Connection connection_;

/**
 * End-of file reached?
 */
private boolean eof_;

/**
 * Logger to write trace and debug messages to.
 */
private Logger logger_;


/**
 * Create a new <code>ConnectionOutputStream</code> using a
 * <code>Connection</code> as base.
 * Data is written to the connection directly on each write call.
 * 
 * @param connection     Base <code>Connection</code> object.
 * @param logger         Logger to write trace and debug messages to.
 */
public ConnectionOutputStream(Connection connection, Logger logger)
{
super();
initFields();
setConnection(connection);
setLogger(logger);
}

/**
 * Create a new <code>ConnectionOutputStream</code> using a
 * <code>Connection</code> as base and the default stream logger.
 * Data is written to the connection directly on each write call.
 *
 * @param connection     Base <code>Connection</code> object.
 */
public ConnectionOutputStream(Connection connection)
{
    this(connection, Logger.getLogger("com.alnolix.de.jcomm.cos"));
}




/**
 * Close the <code>OutputStream</code>. The underlying
 * <code>Connection</code> is disowned (but not closed).
 * 
 * @throws IOException in case of communication errors.
 */
public void close()
throws IOException
{
    // Closing neither closes nor flushes the Connection; it only stops this stream from using it.
    // Later writes fail with EOFException.
    setEof(true);
    setConnection(null);
}


/**
 * Write a single byte to the stream.
 * 
 * @param b         byte value (0-255) to write to the stream.
 * @throws IOException in case of communication errors.
 */
public void write(int b)
throws IOException
{
    // We may cast to byte, after assuring the value range 0-255.
    byte[] buf = new byte[] {(byte)(b & 0xFF)};
    // Goes through the three-argument write so that the EOF and error handling apply to single
    // bytes too.
    write(buf, 0, 1);
}


/**
 * Write all the bytes of a byte-buffer to the stream.
 * 
 * @param buf      buffer that contains the bytes to be written
 *                 to the stream.
 * @throws IOException          in case of communication errors.
 * @throws NullPointerException if buffer is null reference.
 */
public void write(byte[] buf)
throws IOException
{
    write(buf, 0, buf.length);
}


/**
 * Write <code>len</code> bytes from a byte-buffer to the stream,
 * using an offset.
 * 
 * @param buffer     buffer that contains the bytes to be written
 *                   to the stream.
 * @param off        offset in buffer where to take the first byte.
 * @param len        length of bytes to be taken from the buffer.
 * 
 * @throws IOException               in case of comunication errors.
 * @throws NullPointerException      if buffer is null reference.
 * @throws IndexOutOfBoundsException if offset is negative, length
 *                     is negative or (length + offset) does not
 *                     fit into the buffer, i.e. would lead to an
 *                     access behond the buffer's maximum index.
 */
public void write(byte[] buffer, int off, int len)
throws IOException
{
    Logger logger = getLogger();

    // Arguments are checked before EOF, so bad arguments throw IndexOutOfBoundsException even
    // after close. A null buffer throws NullPointerException at buffer.length.
    if ((off + len) > buffer.length || off < 0 || len < 0) {
        IndexOutOfBoundsException x = new IndexOutOfBoundsException(
            "offset="+off+", length="+len+", b.len ="+buffer.length+", byte[]="+buffer
        );
        LogUtil.throwing(logger,
                               className_, "write",
                               x);
        throw x;
    }
    // This check comes before the len test, so even a zero-length write throws once the stream is
    // closed or the peer has closed.
    if( getEof() )
    {
        throw new EOFException( "Connection is closed.");
    }
    if (len > 0)
    {
        // first off, check whether we'd need to copy at all,
        // if we don't have to, then don't copy.
        byte[] originalBuffer = buffer;
    
        // Connection.write takes a whole array, so a slice is copied out first. E.g. off 2 and len
        // 3 of an 8-byte array give a new 3-byte array. A full-array write is passed through
        // uncopied.
        if (off != 0 || len != buffer.length)
        {
            buffer = new byte[len];
            System.arraycopy(originalBuffer, off, buffer, 0, len);
        }
        
        int numWritten = 0;
        
        try {
            // Exactly one write call is made, with no retry loop. Any shortfall is reported below.
            numWritten = getConnection().write(buffer);
            
        } catch(ConnectionClosedByPeerException ex )
        {
            logger.finest( ex.getMessage() );
            // Sets EOF so that later writes fail at once with EOFException instead of reaching the
            // connection again.
            setEof(true);
            throw new EOFException( "Connection was closed while sending data.");
        } catch(CommException ex )
        {
            IOException iox = new IOException( ex.toString());
            LogUtil.throwing(getLogger(),
                                   className_, "read",
                                   iox);
            throw iox;
        }
    
        // A partial write is not retried; it becomes an IOException carrying both counts.
        if (numWritten != len)
        {
            IOException iox = new IOException("Wrote only "+numWritten+" of "+len+" bytes!");
            iox.fillInStackTrace();
            LogUtil.throwing(logger,
                                   className_, "write(b, "+off+","+len+")",
                                   iox);
            throw iox;
        }
    }
}

// ----------------------------------------------------------------
// private methods
// ----------------


/**
 * Initialize all non-final fields. 
 * 
 */
private void initFields()
{
    // Defaults only; the constructor overrides them right after this call.
    setConnection(null);
    setEof(false);
    setLogger(null);
}

private void setConnection(Connection c)
{
    connection_ = c;
}

public Connection getConnection()
{
    return connection_;
}

private void setEof(boolean eof)
{
    eof_ = eof;
}

private boolean getEof()
{
    return eof_;
}

private void setLogger(Logger l)
{
    logger_ = l;
}


public Logger getLogger()
{
    return logger_;
}

}
