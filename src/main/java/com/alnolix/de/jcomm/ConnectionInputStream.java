package com.alnolix.de.jcomm;

import com.alnolix.de.jlog.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <code>class ConnectionInputStream</code> is an extension of
 * InputStream, readable by using a <code>Connection</code> object
 * as basic communication stream.
 * This allows access to a <code>Connection</code> object via a more
 * common stream interface.
 * 
 */
public class ConnectionInputStream
extends InputStream
{
private static final String className_ = "ConnectionInputStream";

/**
 * buffer containing the data that has been already read from
 * the port.
 */
private byte[] buf_;

/**
 * Position where the next data should be read from the buffer,
 * i.e. the next byte read from <code>buf_</code> should come
 * from index <code>bufPos_</code> for the first byte.
 */
private int bufPos_;

/**
 * Number of bytes that shall be read from the <code>Connection</code>
 * at once.
 */
private int bufSize_;

/**
 * The <code>Connection</code> object is used to read from the
 * port.
 */
private Connection connection_;

/**
 * Flag indicated, whether the end-of-file, i.e. no more bytes
 * can be read from the connection, has occurred.
 */
private boolean eof_;

/**
 * Logger to write trace and debug messages to.
 */
private Logger logger_;


/**
 * Fast read flag...
 * whether 'read' gets what's in the buffer, or if 'read' does it's best to fill the requested bytes into the 'buf'
 */
private boolean fastRead_ = true;


/**
 * Create a new <code>ConnectionInputStream</code> connected to a
 * <code>Connection</code> and log to the given logger.
 * 
 * @param connection       the <code>Connection</code> base of the
 *                         new stream.
 * @param logger           Logger to write trace and debug messages to.
 */
public ConnectionInputStream(Connection connection, Logger logger)
{
super();
initFields();
setConnection(connection);
setLogger(logger);
}

/**
 * Create a new <code>ConnectionInputStream</code> connected to a
 * <code>Connection</code> and log to the default stream logger.
 * 
 * @param connection       the <code>Connection</code> base of the
 *                         new stream.
 */
public ConnectionInputStream(Connection connection)
{
    this(connection, Logger.getLogger("com.alnolix.de.jcomm.cis"));
}


// ----------------------------------------------------------------
// InputStream methods
// --------------------

/**
 * Get the number of bytes that can be read from the
 * stream without blocking on the communication port.
 * As a <code>Connection</code> can be asynchronous,
 * it might well be that we do not know, how many
 * of the underlying bytes are already in the port's
 * incoming buffer. This method polls the connection
 * once and then counts the number of bytes of its
 * internal buffer only.
 * 
 * @return          number of bytes that can be read from
 *                  the internal buffer, or 1 at end of file.
 * @throws IOException      if an I/O error occurs.
 */
public int available()
throws IOException
{
    // Polls without blocking so that bytes already waiting at the port are appended to the buffer
    // before counting; available() itself never waits for data.
    refreshBuf(false);
    int a = myAvailable();
    if (a == 0 && getEof())
    {
        if (getLogger().isLoggable(Level.FINEST))
        {
            getLogger().finest("EOF: available() = "+a+", returning 1 to allow read to return -1 [EOF]");
        }
        // at end of file report one byte, so that a following
        // read is attempted and delivers EOF (-1)
        a = 1;
    } else {
        if (getLogger().isLoggable(Level.FINEST))
        {
            getLogger().finest("available() = "+a+" (in buffer)");
        }
    }
    return a;
}

/**
 * Counts the unread bytes between bufPos_ and the end of buf_, e.g. a 10-byte buffer at position 4
 * gives 6. Returns 0 when buf_ is null or fully consumed.
 */
protected int myAvailable()
throws IOException
{
    return
        ((getBuf() != null) && (getBufPos() < getBuf().length))
            ?
        (getBuf().length - getBufPos())
            :
        0;
}

/**
 * Close the <code>ConnectionInputStream</code>. The underlying
 * <code>Connection</code> is released and the stream is at end
 * of file afterwards.
 * 
 * @throws IOException if an I/O error occured.
 */
public void close()
throws IOException
{
    // Only the reference and the buffered bytes are dropped; this method calls nothing on the
    // Connection. With EOF set, refreshBuf never touches the null connection, and reads return -1.
    setConnection(null);
    setBuf(new byte[0]);
    setEof(true);
}


/**
 * Read a single byte from the stream.
 * 
 * @return         a value  (0-255) of type int or -1 on EOF.
 * @throws IOException if an I/O error occurs.
 */
public int read()
throws IOException
{
    int rval = -1; // EOF
    
    // Returns -1 at EOF, once nothing is buffered, without allocating or going through the
    // bounds checks of read(byte[],int,int).
    if( getEof() && myAvailable() == 0 )
    {
        return rval;
    }
    
    byte[] b = new byte[1];
    int len = read(b,0,1);
    if (len == 1) {
        // Masking maps the signed byte to 0..255, so a data byte 0xFF (-1 as byte) comes back as
        // 255 and is not confused with EOF.
        rval = b[0] & 0xFF;
    }
    return rval;
}


/**
 * Read as much as possible from the stream into a byte-buffer.
 * 
 * @param b        buffer to put the read bytes into.
 *                 Size of buffer is used as length to read.
 * @return         number of bytes actually read.
 * @throws IOException  if an I/O error occurs.
 */
public int read(byte[] b)
throws IOException
{
    return read(b, 0, b.length);
}


/**
 * Read up to <code>len</code> bytes from the stream into a
 * byte-buffer.
 * 
 * @param b        buffer to put the read bytes into.
 * @param off      offset in buffer where to write the first byte.
 * @param len      maximum number of bytes to be read.
 * @return         number of bytes actually read.
 * @throws IOException               if an I/O error occurs.
 * @throws IndexOutOfBoundsException if an error occurs accessing the
 *                                   buffer.
 */
public int read(byte[] b,
                int    off,
                int    len)
throws IOException
{

    Logger logger = getLogger();

    // Arguments are checked before EOF, so invalid ones throw even on a closed stream. A null b
    // throws NullPointerException at b.length.
    if (off < 0 || len < 0 || off+len > b.length) {
        IndexOutOfBoundsException x = new IndexOutOfBoundsException(
            "offset="+off+", length="+len+", b.len ="+b.length+", byte[]="+b
        );
        LogUtil.throwing(logger,
                               className_, "read",
                               x);
        throw x;
    }

    int rval = -1; // EOF
    
    if( getEof() && myAvailable() == 0 )
    {
        logger.finest("read --> EOF");
    } else
    {
        if (len > 0)
        {
            if (logger.isLoggable(Level.FINE))
            {
                logger.fine("Requested read of ("+len+") bytes... Fast Read Mode ("+getFastRead()+")");
            }
            
            // In fast mode the call blocks only when nothing is buffered and returns whatever is
            // there. Otherwise it blocks whenever fewer than len bytes are buffered. Both modes do
            // at most one refresh, so a short count is possible in either.
            boolean needToBlock = false; // default to not-block
            int avail = myAvailable();
            if (getFastRead()) // fast read: if somethings in there then go go go.
            {
                if (avail == 0)
                {
                    needToBlock = true;                    
                    logger.fine("No bytes available, refreshing buffer...");
                }
            } else
            {
                if (avail < len)
                {
                    needToBlock = true;
                    if (logger.isLoggable(Level.FINE))
                    {
                        logger.fine("("+avail+") bytes available < ("+len+") bytes requested, refreshing buffer...");
                    }
                }
            }
            if (needToBlock)
            {
                // The chunk size is raised to len so that one blocking Connection read can ask for
                // all requested bytes. The finally block restores it even when refreshBuf throws.
                int oldChunkSize = getChunkSize();
                try {
                    if (oldChunkSize < len)
                    {
                        logger.fine("Temporarily increasing chunk size ("+oldChunkSize+") to requested number of bytes ("+len+")");
                        setChunkSize(len);
                    }
                    refreshBuf(needToBlock);
                }
                finally
                {
                    setChunkSize(oldChunkSize);
                }
            }
            // Bytes already buffered are delivered before -1 is reported. This holds even if
            // refreshBuf has just set EOF because the peer closed.
            rval = Math.min(len, myAvailable());
            if ((rval == 0) && getEof())
            {
                rval = -1;                
            }
            if (rval > 0)
            {
                System.arraycopy(getBuf(), getBufPos(), b, off, rval);
                setBufPos(getBufPos() + rval);
            }
        }
        else
        {
            // A zero-length request returns 0 without touching the connection.
            rval = 0;
        }
        if (rval == -1)
        {
            logger.fine("read delivered EOF: "+rval+"!");
        }
        else if (rval < 0)
        {
            logger.severe("read delivered negative number: "+rval+"!");
        }
        else if (rval == 0)
        {
            // nothing read, nothing to log
        }
        else
        {
            // SEVERE is kept for a count above len, which the Math.min above rules out. Short
            // reads log at FINER and complete reads at FINEST.
            Level l = Level.SEVERE;
            if (rval < len)
            {
                l = Level.FINER;
            } else if (rval == len)
            {
                l = Level.FINEST;
            }
            if (logger.isLoggable(l))
            {
                logger.logp(l, className_, "read", "Read "+rval+" of "+len+" requested bytes:"+LogUtil.getBinaryToHexDump(b, off, rval));
            }
        }
    }
    return rval;
}

// ----------------------------------------------------------------
// private methods
// ----------------


/**
 * Fill the internal buffer <code>buf_</code> with as many bytes
 * as possible.
 * 
 * @param blocking  whether to wait for data or only poll the connection.
 * @throws IOException       if an I/O error occurs.
 */
private void refreshBuf(boolean blocking)
throws IOException
{
    // At EOF, including after close(), nothing is read, so a null connection is never dereferenced
    // here.
    if( ! getEof() )
    {
        Connection c = getConnection();
        int chunkSize = getChunkSize();
        // A fresh array of chunkSize bytes is allocated on every call, polling or blocking.
        byte[] tmpRead = new byte[chunkSize];
        
        int nRead = 0;
        try {
            if (blocking)
            {
                if (getLogger().isLoggable(Level.FINEST))
                {
                    getLogger().finest("c.read(tmpRead, "+ chunkSize+")...");
                }
                
                // The blocking variant passes no timeouts, so how long it waits is up to the
                // Connection.
                nRead = c.read(tmpRead, chunkSize);
                if (getLogger().isLoggable(Level.FINER))
                {
                    getLogger().finer("c.read() = "+ nRead +" bytes from Connection");
                }
            }else
            {
                if (getLogger().isLoggable(Level.FINEST))
                {
                    getLogger().finest("(poll) c.read(tmpRead, "+ chunkSize+")...");
                }
                
                // This is the polling variant used by available(), passing 0 for both timeout
                // arguments.
                nRead = c.read(tmpRead, chunkSize, 0L, 0L);
                if (getLogger().isLoggable(Level.FINER))
                {
                    getLogger().finer("(poll) c.read() = "+ nRead +" bytes from Connection");
                }
            }
        } catch(ConnectionClosedByPeerException ex )
        {
            // A peer close is not an error for the reader. It only sets EOF, and bytes still in
            // buf_ stay readable.
            getLogger().finest( ex.toString() );
            setEof(true);
        } catch(CommException ex ) // wrapped into an IOException
        {
            // Other CommExceptions are rethrown as IOException to fit the InputStream signatures.
            // Only the text of the original is kept, not the exception as cause.
            IOException iox = new IOException( ex.toString() );                                 
            LogUtil.throwing(getLogger(),
                                   className_, "read",
                                   iox);
            throw iox;
        }
        if( nRead > 0)
        {
            // Compacts while appending. Consumed bytes are dropped, unread ones move to index 0,
            // and new ones follow. E.g. buffer 10, pos 7, nRead 5 gives a new length of 8 (3 old +
            // 5 new) at pos 0. Unread data is kept, and nothing caps the buffer's length.
            byte[] oldBuf = getBuf();
            // allocate a good size array...
            byte[] newBuf = new byte[oldBuf.length + nRead - getBufPos()];
            // start copying at our previously read position
            System.arraycopy(oldBuf, getBufPos(), newBuf, 0, oldBuf.length-getBufPos());
            // and append the new data...
            System.arraycopy(tmpRead, 0, newBuf, oldBuf.length-getBufPos(), nRead);
            setBuf(newBuf);
            setBufPos(0); // now we've made sure it's aligned correctly...
        }
    }
}

/**
 * Initialize all non-final fields. 
 * 
 */
private void initFields()
{
    // An empty, non-null buffer lets myAvailable and the compaction in refreshBuf work before any
    // data has arrived.
    setBuf(new byte[0]);
    setBufPos(0);
    // Default chunk is 16 KiB. read() may raise it temporarily for a single refresh.
    setChunkSize(16*1024);
    setConnection(null);
    setEof(false);
    // These are only defaults; the constructor runs initFields first and then sets the connection
    // and logger.
    setLogger(null);
    setFastRead(true);
}

private void setBuf(byte[] b)
{
    buf_ = b;
}

private byte[] getBuf()
{
    return buf_;
}

private void setBufPos(int off)
{
    bufPos_ = off;
}

private int getBufPos()
{
    return bufPos_;
}

private void setChunkSize(int newChunkSize)
{
    bufSize_ = newChunkSize;
}

private int getChunkSize()
{
    return bufSize_;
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


private Logger getLogger()
{
    return logger_;
}

/**
 * Toggles between returning whatever is buffered (true, the default) and trying to collect the
 * full requested length before returning.
 */
public void setFastRead(boolean b)
{
    fastRead_ = b;
}
public boolean getFastRead()
{
    return fastRead_;
}


}
