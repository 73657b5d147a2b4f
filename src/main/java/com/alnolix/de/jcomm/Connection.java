/*
 * Abstract base for a byte-stream connection. Subclasses supply the raw doRead/doWrite, the
 * timeout getters and setters, a name, network info and message handling; this class wraps them
 * with an established-state check and with temporary timeout overrides. Every public read, write
 * and clear first calls checkEstablished, so establish() must run before any I/O, and destroy()
 * makes I/O fail again. Overloads that take timeouts save the current values, install the given
 * ones, do the raw call and restore the saved values in finally, even when the call throws.
 * Pedantic variants turn a short transfer into a Read/WriteTimeoutException. One static
 * InstanceCounter, shared by every instance of every subclass, tracks construction, destruction
 * and finalisation.
 */
package com.alnolix.de.jcomm;

import com.alnolix.de.jlog.InstanceCounter;
import com.alnolix.de.jlog.LogUtil;
import com.alnolix.de.jutils.ByteBuffer;

import java.util.logging.Logger;

public abstract class Connection {
    /**
     * Static, so the counts cover all connections of all subclasses together, not one instance.
     */
    private static InstanceCounter ic_ = new InstanceCounter("Connection");
    private Logger logger_ = Logger.getLogger("com.alnolix.de.jcomm.connection");
    /**
     * False from construction until establish(); establish() and destroy() change it only through
     * the overridable setEstablished.
     */
    private boolean established_ = false;

    public void destroy() throws CommException {
        // A CommException from setEstablished, which a subclass may override, is logged and
        // swallowed so destroy() still completes; other exceptions still propagate after the
        // finally block.
        try {
            setEstablished(false);
        } catch(CommException e) {
            logger_.warning("CommException in setEstablished called by Connection.destroy()" + e);
            logger_.warning("CommException: will be ignored!");
        }
        finally {
            // Kept in finally so the instance is counted as destroyed even when setEstablished
            // fails.
            ic_.destroyed();
            Logger.getLogger("com.alnolix.de.jcomm.ctrl").finest("Connection destroyed (" + ic_.getNonDestroyed() + " total)");
        }
    }

    /********************************************************************/

    @Override
    protected void finalize() {
        // Runs when the garbage collector finalises the object, so it is counted apart from
        // destroy(); an instance that was never destroyed still gets counted here.
        Logger.getLogger("com.alnolix.de.jcomm.ctrl").finest("Connection finalized");
        ic_.finalised();
    }

    /********************************************************************/

    public abstract void handleMessage(String content, String subject, ByteBuffer request, ByteBuffer response) throws CommException;

    /********************************************************************/

    public void establish() throws CommException {
        // Only sets the flag. Subclasses that open a real link override this and call super
        // afterwards, as ConnectionDecorator does, so the flag turns true only after the link is
        // up.
        setEstablished(true);
    }

    /********************************************************************/

    public int write(
         byte[] buf
      ) throws CommException {
        // Returns whatever count doWrite reports, which may be less than buf.length; use
        // pedanticWrite to get all-or-exception behaviour.
        checkEstablished();
        return doWrite(buf);
    }

    /********************************************************************/

    public int write(
        byte[] buf
       ,long totalTimeout
       ,long byteTimeout
     ) throws CommException  {
        checkEstablished();
        // Save both current write timeouts before overriding them; the finally block puts them
        // back, so the given values apply to this one call only, even if doWrite throws.
        long t = getTotalWriteTimeout();
        long b = getByteWriteTimeout();
        setWriteTimeouts(totalTimeout, byteTimeout);
        try {
            return doWrite(buf);
        }
        finally {
            setWriteTimeouts(t, b);
        }
    }

    /********************************************************************/

    public int write(
        byte[] buf
       ,long totalTimeout
     ) throws CommException {
        checkEstablished();
        // Only the total timeout is overridden and saved. The byte timeout is read again at
        // restore time, so whatever value it holds then is kept.
        long t = getTotalWriteTimeout();
        setWriteTimeouts(totalTimeout, getByteWriteTimeout());
        try {
            return doWrite(buf);
        } catch(InvalidTimeoutException e) {
            // Heuristic for a common misuse: if the timeouts are rejected and totalTimeout equals
            // the buffer length, e.g. write(buf, 16) with a 16-byte buf, the caller probably
            // passed a length as the timeout. The hint is logged and added to the same exception,
            // which is then rethrown.
            if( totalTimeout == buf.length ){
                logger_.fine("Invalid timeout combination "+e);
                logger_.fine("Accidently (?) the totalTimeout equals buffer.length"+LogUtil.getLineSeparator()+
                             "  -- Maybe you called write(buf, buf.length)?"+LogUtil.getLineSeparator()+
                             "     This is incorrect - the second parameter is the total timeout!"+LogUtil.getLineSeparator()+
                             "     Simply call write(buf) instead.");
                e.appendInfo("(totalTimeout == buffer.length: called write(buf, buf.length)? 2nd para is timeout, not length!");
            }
            throw e;
        }
        finally {
            // Restores only the saved total timeout; the byte timeout argument is the current
            // value, so it stays unchanged.
            setWriteTimeouts(t, getByteWriteTimeout());
        }
    }

    /********************************************************************/

    public int write(
        ByteBuffer buf, long totalTimeout
     ) throws CommException {
        checkEstablished();
        long t = getTotalWriteTimeout();
        setWriteTimeouts(totalTimeout, getByteWriteTimeout());
        try {
            // Writes the array returned by getArray(); the misuse hint below compares against
            // getLength().
            return doWrite(buf.getArray());
        } catch(InvalidTimeoutException e) {
            if( totalTimeout == buf.getLength() ){
                logger_.fine("Invalid timeout combination "+e);
                logger_.fine("Accidently (?) the totalTimeout equals buffer.length"+LogUtil.getLineSeparator()+
                             "  -- Maybe you called write(buf, buf.length)?"+LogUtil.getLineSeparator()+
                             "     This is incorrect - the second parameter is the total timeout!"+LogUtil.getLineSeparator()+
                             "     Simply call write(buf) instead.");
                e.appendInfo("(totalTimeout == buffer.length: called write(buf, buf.length)? 2nd para is timeout, not length!");
            }
            throw e;
        }
        finally {
            setWriteTimeouts(t, getByteWriteTimeout());
        }

    }
    
    /********************************************************************/

    public int write(
        ByteBuffer buf
       ,long totalTimeout
       ,long byteTimeout
     ) throws CommException {
        checkEstablished();
        long t = getTotalWriteTimeout();
        long b = getByteWriteTimeout();
        
        setWriteTimeouts(totalTimeout, byteTimeout);
        try {
            // Same save/override/restore pattern as the byte[] overload with both timeouts.
            return doWrite(buf.getArray());
        }
        finally {
            setWriteTimeouts(t, b);
        }

    }

    /********************************************************************/

    public int write(
        ByteBuffer buf
     ) throws CommException {
        checkEstablished();
        // No timeout override: the connection's current write timeouts apply.
        return doWrite(buf.getArray());
    }

    /********************************************************************/
    
    public void pedanticWrite(
        byte[] buf
        ,long totalTimeout
        ,long byteTimeout
      ) throws CommException {
          // Pedantic variants share the save/override/restore pattern; doPedanticWrite throws
          // instead of returning a short count.
          checkEstablished();
          long t = getTotalWriteTimeout();
          long b = getByteWriteTimeout();
          setWriteTimeouts(totalTimeout, byteTimeout);
          try {
              doPedanticWrite(buf);
          }
          finally {
              setWriteTimeouts(t, b);
          }
    }

    /********************************************************************/

    public void pedanticWrite(
        byte[] buf
        ,long totalTimeout
      ) throws CommException {
          checkEstablished();
          long t = getTotalWriteTimeout();
          setWriteTimeouts(totalTimeout, getByteWriteTimeout());
          try {
              doPedanticWrite(buf);
          }
          finally {
              // As in write(buf, totalTimeout), only the total timeout is restored to its saved
              // value.
              setWriteTimeouts(t, getByteWriteTimeout());
          }
    }

    /********************************************************************/

    public void pedanticWrite(
        byte[] buf
  	) throws CommException {
        checkEstablished();
        // Uses the current write timeouts; throws WriteTimeoutException unless all of buf is
        // written.
        doPedanticWrite(buf);
    }

    /********************************************************************/
    
    public void pedanticWrite(
        ByteBuffer buf
        ,long totalTimeout
        ,long byteTimeout
  	) throws CommException {
        checkEstablished();
        long t = getTotalWriteTimeout();
        long b = getByteWriteTimeout();
        setWriteTimeouts(totalTimeout, byteTimeout);
        try {
            doPedanticWrite(buf.getArray());
        }
        finally {
            setWriteTimeouts(t, b);
        }
    }

    /********************************************************************/

    public void pedanticWrite(
        ByteBuffer buf
	) throws CommException {
        checkEstablished();
        // Pedantic write of the array from getArray(), with the connection's current timeouts.
        doPedanticWrite(buf.getArray());
    }

    /********************************************************************/

    public int read(
            byte[] buffer
           ,int len
    ) throws CommException {
        checkEstablished(); 
        // Returns the count doRead produced, which may be fewer than len; the caller must make
        // sure buffer holds at least len bytes.
        return doRead(buffer, len);
    }

    /********************************************************************/

    public int read(
      byte[] buffer               // buffer.length is ignored.
     ,int len       // Maximum #Byte to read, <= buf.length..
     ,long totalTimeout
     ,long byteTimeout
   ) throws CommException {
        checkEstablished(); 
        long t = getTotalReadTimeout();
        long b = getByteReadTimeout();
        // Both read timeouts are overridden for this call and restored in finally, even if doRead
        // throws.
        setReadTimeouts(totalTimeout, byteTimeout);
        try {
            return doRead(buffer, len);
        }
        finally {
            setReadTimeouts(t, b);
        }
    }

    /********************************************************************/

    public int read(
      byte[] buffer               // buffer.length is ignored.
     ,int len       // Maximum #Byte to read, <= buf.length..
     ,long totalTimeout
   ) throws CommException {
        checkEstablished(); 
        long t = getTotalReadTimeout();
        // Only the total read timeout is overridden; the byte timeout is read again when
        // restoring, so it is not reverted.
        setReadTimeouts(totalTimeout, getByteReadTimeout());
        try {
            return doRead(buffer, len);
        }
        finally {
            setReadTimeouts(t, getByteReadTimeout());
        }
    }

    /********************************************************************/

    public int read(
      ByteBuffer buffer               // buffer.length is ignored.
     ,int len                         // Maximum #Byte to read, <= buf.length..
     ) throws CommException {
        checkEstablished();
        // Reads into a fresh len-byte array and appends only the l bytes actually received, so the
        // ByteBuffer grows by exactly the return value; e.g. len 64 with 10 bytes arriving appends
        // 10 and returns 10.
        byte[] buf = new byte[len];
        int l = doRead(buf, len);
        buffer.append(buf, 0, l);
        return l; 
    }

    /********************************************************************/

    public int read(
      ByteBuffer buffer               // buffer.length is ignored.
     ,int len         // Maximum #Byte to read, <= buf.length..
     ,long totalTimeout
     ,long byteTimeout
     ) throws CommException {
        checkEstablished();
        long t = getTotalReadTimeout();
        long b = getByteReadTimeout();
        setReadTimeouts(totalTimeout, byteTimeout);
        try {
            // Delegates to read(ByteBuffer, int), which repeats the established check and does the
            // append while the overridden timeouts are active.
            return read(buffer, len);
        }
        finally {
            setReadTimeouts(t, b);
        }
    }

    /********************************************************************/

    public int read(
      ByteBuffer buffer               // buffer.length is ignored.
      ,int len         // Maximum #Byte to read, <= buf.length..
      ,long totalTimeout
  ) throws CommException {
        checkEstablished();
        long t = getTotalReadTimeout();
        setReadTimeouts(totalTimeout, getByteReadTimeout());
        try {
            // Same delegation, with only the total timeout overridden and restored.
            return read(buffer, len);
        }
        finally {
            setReadTimeouts(t, getByteReadTimeout());
        }
    }

    /********************************************************************/

    public void pedanticRead(
            byte[] buf
           ,int  length
           ,long totalTimeout
           ,long byteTimeout
     ) throws CommException {
        checkEstablished();
        long t = getTotalReadTimeout();
        long b = getByteReadTimeout();

        // Overrides both read timeouts for the pedantic read and restores the saved values in
        // finally.
        setReadTimeouts(totalTimeout, byteTimeout);
        try {
            doPedanticRead(buf, length);
        }
        finally {
            setReadTimeouts(t, b);
        }
    }

    /********************************************************************/

    public void pedanticRead(
        byte[] buf
       ,int  length
    ) throws CommException  {
        checkEstablished();
        // Uses the current read timeouts; throws ReadTimeoutException unless exactly length bytes
        // arrive.
        doPedanticRead(buf, length);
    }

    /********************************************************************/
        
    public void pedanticRead(
        ByteBuffer buf
       ,int  length
       ,long totalTimeout
       ,long byteTimeout
 ) throws CommException {
    checkEstablished();
    long t = getTotalReadTimeout();
    long b = getByteReadTimeout();

    setReadTimeouts(totalTimeout, byteTimeout);
    try {
        // Delegates to pedanticRead(ByteBuffer, int) while the overridden timeouts are in force.
        pedanticRead(buf, length);
    }
    finally {
        setReadTimeouts(t, b);
    }
}

/********************************************************************/

public void pedanticRead(
    ByteBuffer buf
   ,int  length
) throws CommException {
    checkEstablished();
    // doPedanticRead either returns length or throws, so on success exactly length bytes are
    // appended; on a timeout nothing is appended, and any bytes already read into tmp are dropped
    // with it.
    byte[] tmp = new byte[length];
    int readProperly = doPedanticRead(tmp, length);
    buf.append(tmp, 0, readProperly);
}

    /********************************************************************/

    public void clear() throws CommException
    {
        checkEstablished();
        // Drains pending input in 1024-byte chunks, each read limited to 100 total and 100 byte
        // timeout; the loop stops at the first read that returns 0 or less, so it only ends once a
        // read times out empty.
        byte[] buf = new byte[1024];
        int i;
        do {
            i = read(buf, buf.length, (long)100, (long)100);
            // Each drained chunk is logged as hex at fine level so the discarded bytes can be
            // inspected.
            if ( i > 0 )
                logger_.fine(getName()+": cleared "+i+" Bytes: "+LogUtil.getBinaryToHexStr(buf, 0, i));
        } while (i > 0);
    }
    
    /********************************************************************/



    public void getNetworkInfo(
         NetworkInfo info
       ) throws CommException
    {
        // Copies the NetworkInfo fields into StringBuffers so the abstract overload can edit them
        // in place.
        StringBuffer type = new StringBuffer(info.type_);
        StringBuffer localAddr = new StringBuffer(info.localAddr_);
        StringBuffer remoteAddr = new StringBuffer(info.remoteAddr_);
        StringBuffer extraInfo = new StringBuffer(info.extraInfo_);

        try {
            getNetworkInfo(type, localAddr, remoteAddr, extraInfo);
        } finally {
            // Written back in finally, so whatever the overload filled in before an exception is
            // still stored in info.
            info.type_ = type.toString();
            info.localAddr_ = localAddr.toString();
            info.remoteAddr_ = remoteAddr.toString();
            info.extraInfo_ = extraInfo.toString();
        }
    }

    /********************************************************************/

    public abstract void getNetworkInfo(
             StringBuffer type
           , StringBuffer localAddr
           , StringBuffer remoteAddr
           , StringBuffer extraInfo
           ) throws CommException;

    /********************************************************************/
    
    public abstract String getName() throws CommException;
    /**
     * The timeout getters and setters are the only way the wrappers reach a subclass's timeouts;
     * the pedantic exception texts report these values in ms.
     */
    public abstract long getTotalReadTimeout() throws CommException;
    public abstract long getByteReadTimeout() throws CommException;
    public abstract void setReadTimeouts(long totalTimeout, long byteTimeout) throws CommException;

    public abstract long getTotalWriteTimeout() throws CommException;
    public abstract long getByteWriteTimeout() throws CommException;    
    public abstract void setWriteTimeouts(long totalTimeout, long byteTimeout) throws CommException;

    /********************************************************************/

    protected Connection ()  // Use establish() to open the connection.
    {
        // Every construction is counted; the new connection is not established until establish()
        // is called.
        ic_.constructed();
        Logger.getLogger("com.alnolix.de.jcomm.ctrl").finest("Connection constructed (" + ic_.getNonDestroyed() + " total)");
    }

    /********************************************************************/

    protected boolean isEstablished() throws CommException { 
    	// Overridable, and checkEstablished goes through this method rather than reading the
    	// field, so a subclass can derive the state from its own link.
    	return established_;
    }

    /********************************************************************/

    protected void setEstablished(boolean established) throws CommException {
        // Single point through which establish() and destroy() change the state.
        established_ = established;
    }

    /********************************************************************/

    protected void checkEstablished() throws CommException
    {
        // Fails early with CommNotEstablishedException naming the connection, via the subclass's
        // getName(), before any raw I/O or timeout change is attempted.
        if (! isEstablished() )  // Fruehzeitige Fehlermeldung.
        {
        	logger_.finest("throwing CommNotEstablishedException");
        	throw new CommNotEstablishedException(getName());
        }    
    }
    
    /********************************************************************/

    protected void doPedanticWrite(
        byte[] buf
  	) throws CommException {
        // Any count other than buf.length becomes a WriteTimeoutException; e.g. 7 of 10 bytes
        // written throws. The timeouts in the message are those active now, which are the
        // overridden ones when called from a timed overload.
        int i = doWrite(buf);
        if (i != buf.length) {
            CommException tmo = new WriteTimeoutException(getName());
            tmo.appendInfo("Timeout " + getTotalWriteTimeout() + ", ic " + getByteWriteTimeout() + " ms");
            logger_.finest("throw WriteTimeout: " + tmo);
            throw tmo;
        }
    }

    /********************************************************************/

    protected int doPedanticRead(
            byte[] buf
           ,int  length
     ) throws CommException {
        // Same rule for reads: a short count such as 3 of 8 throws ReadTimeoutException; on
        // success the return value always equals length.
        int i=doRead(buf, length);
        if (i != length) {
            CommException tmo = new ReadTimeoutException(getName());
            tmo.appendInfo("Timeout " + getTotalReadTimeout() + ", ic " + getByteReadTimeout() + " ms");
            logger_.finest("throw ReadTimeout: " + tmo);
            throw tmo;
        }
        return i;
    }

    /********************************************************************/

    protected abstract int doRead(
        byte[] buf
       ,int  length
 ) throws CommException;

    /********************************************************************/

    protected abstract int doWrite(
        byte[] buf
  ) throws CommException;


    /********************************************************************/

    public static String getInstanceInfo() {
        // Static, so these report on the shared counter for all connections, not on one instance.
        return ic_.getInfoString();
    }
    
    public static int getNonDestroyed() { return ic_.getNonDestroyed(); }
    public static int getNonFinalised() { return ic_.getNonFinalised(); }
    
    /********************************************************************/
    /********************************************************************/
    /********************************************************************/

}

/**************************************************************************/
/**************************************************************************/
/**************************************************************************/
