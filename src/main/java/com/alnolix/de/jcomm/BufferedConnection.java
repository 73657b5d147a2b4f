package com.alnolix.de.jcomm;

import com.alnolix.de.jutils.ByteBuffer;

import java.util.logging.Logger;

/**
 * <b>Caching version of the Connection decorator</b>
 * 
 * <p>
 * Adds buffering of writes + read-ahead to any Connection !<br>
 * <p>
 * In this implementation both read and write are buffered.<br>
 * All data coming in is cached/buffered, but nothing is really read until the
 * first time <tt>read</tt> is called.<br>
 * No data is sent out until the first time the <tt>write</tt> is called.
 */
public class BufferedConnection extends ConnectionDecorator {
	
	    /**
	     * Creates a new BufferedConnection over the interface with extra Timeout for read and write data
	     * 
	     * @param connection -
	     *                  the Connection interface to be buffered
	     * @param extraTotalReadTimeout [in ms]
	     * 			        -
	     *                  additional total timeout for additional read data
	     * @param extraByteReadTimeout [in ms]
	     *                  -
	     *                  additional per byte timeout for additional read data	     
	     * @param extraTotalWriteTimeout [in ms]
	     * 			        -
	     *                  additional total timeout for written data
	     * @param extraByteWriteTimeout [in ms]
	     *                  -
	     *                  additional per byte timeout for written data
	     */
	    public BufferedConnection(Connection connection, long extraTotalReadTimeout, long extraByteReadTimeout,
			                      long extraTotalWriteTimeout, long extraByteWriteTimeout)
	    throws CommException {
	    	super(connection);
	    	
	    	extraTotalReadTimeout_ = extraTotalReadTimeout;
	    	extraByteReadTimeout_ = extraByteReadTimeout;
	    	extraTotalWriteTimeout_ = extraTotalWriteTimeout;
	    	extraByteWriteTimeout_ = extraByteWriteTimeout;

	    	readClosed_ = false;
	    	readBuffer_ = new ByteBuffer();
	    	writeBuffer_ = new ByteBuffer();

	    	decoratorName_ = "BufferedConnection (" + getConnectionName() + ")";

	    	bLogger_.finest( getDecoratorName() + " constructed" );
	    }

	    /**
	     * Creates a new BufferedConnection.<br>
	     * No additional timeout is given
	     * 
	     * @param connection -
	     *                  the Connection interface to be buffered
	     */
	    public BufferedConnection(Connection connection) throws CommException {
	    	this(connection,0,0,0,0);
	    }

	    /**
		 * Destroys the connection object after flushing the write buffer.
		 */
		public void destroy() throws CommException {

			// Pending writes go out before the underlying connection is destroyed.
			try {
				flush();
			} finally {
				super.destroy();
			}
		}
		
	    /**
	     * sync `true' means perform every write command immediately
	     * 
	     * @param sync true means perform every write command immediately
	     */
	    public synchronized void setSync(boolean sync) throws CommException{
	    	// Pending buffered data is sent first, so later direct writes cannot overtake it. If
	    	// it cannot all be sent, sync mode is not switched on.
	    	if(sync)
	    		pedanticFlush();
	    	sync_ = sync;
	    }

	    /**
	     * Toggles wether to do a flush before reading in the normal read
	     * operation. This defaults to `true'<br>
	     * `true' means issue a flush on the interface
	     */
	    public synchronized void setFlushOnRead(boolean flushOnRead) {
	    	flushOnRead_ = flushOnRead;
	    }

	    /**
	     * Toggles fast read mode.<br>
	     * `true' means read extra data into the buffer even when the request is
	     * already satisfied
	     */
	    public synchronized void setFastRead(boolean fastRead) {
	    	fastRead_ = fastRead;
	    }

	    /**
	     * Sets the bufferSize for doRead()
	     */
	    public synchronized void setBufferSize(int bufferSize) {
	    	bufferSize_ = bufferSize;
	    }
	    
	    /**
	     * Sets extra read timeouts.
	     */
	    public synchronized void setExtraReadTimeouts(long extraTotalReadTimeout, long extraByteReadTimeout) {
	    	extraTotalReadTimeout_ = extraTotalReadTimeout;
	    	extraByteReadTimeout_ = extraByteReadTimeout;
	    }
	    
	    /**
	     * Sets extra write timeouts.
	     */
	    
	    public synchronized void setExtraWriteTimeouts(long extraTotalWriteTimeout, long extraByteWriteTimeout) {
	    	extraTotalWriteTimeout_ = extraTotalWriteTimeout;
	    	extraByteWriteTimeout_ = extraByteWriteTimeout;
	    }

	    /**
	     * Writes data
	     * 
	     * @param buffer data to send
	     * @return amount of the bytes accepted
	     */
	    protected synchronized int doWrite(byte buffer[]) throws CommException {

	    	// Pending buffered data is sent before this write, which keeps the byte order.
	    	if(sync_) {
	    		pedanticFlush();
	    		bLogger_.finest("sync'd write, calling doWrite");
	    		return super.doWrite(buffer);
	    	}

	    	// Any part the flush cannot send stays buffered. The caller is still told that the
	    	// full length was accepted.
	    	writeBuffer_.append(buffer);

	    	// Flushing
	    	/*
	    	 * setting the timeouts so that there is no problem with flushing:
	    	 * correct additional timeouts
	    	 */
	    	long totalWriteTimeout = getTotalWriteTimeout();
	    	long byteWriteTimeout = getByteWriteTimeout();
	    	// The flush runs with the extra write timeouts, and the caller's timeouts are restored
	    	// afterwards.
	    	setWriteTimeouts(extraTotalWriteTimeout_, extraByteWriteTimeout_);

	    	try {
	    		flush();
	    	} finally {
	    		setWriteTimeouts(totalWriteTimeout, byteWriteTimeout); // setting the timeouts back to previous values
	    	}
	    	 
	    	if(writeBuffer_.getLength() != 0)
	    		bLogger_.fine("doWrite: still " + writeBuffer_.getLength() + " bytes in buffer");

	    	return buffer.length;
	    }
		

		/**
		 * Reads data. Handling of timeouts by the caller needed
		 * 
		 * @param buffer for input from the interface
		 * @param orderCount of bytes to input
		 * @return count of bytes copied to buffer
		 */
	    protected synchronized int doRead(byte buffer[], int orderCount)
	    throws CommException {

	    	// Flushing with correct additional timeouts and setting them back to previous values
	    	if(flushOnRead_) {
	    		long totalWriteTimeout = getTotalWriteTimeout();
	    		long byteWriteTimeout = getByteWriteTimeout();
	    		// Pending writes are sent with both write timeouts set to 0 before reading, and
	    		// the previous values are restored afterwards.
	    		setWriteTimeouts(0,0);

	    		try {
	    			flush();
	    		} finally {
	    			setWriteTimeouts(totalWriteTimeout, byteWriteTimeout);
	    		}
	    	}

	    	if(readBuffer_.getLength() >= orderCount) {
	    		// no need to read, the request is already satisfied

	    		bLogger_.finest("returning " + orderCount + " bytes from buffer (" + (readBuffer_.getLength() - orderCount) + " bytes left)");

	    		System.arraycopy(readBuffer_.getArray(), 0, buffer, 0, orderCount);

	    		// Only the bytes after those handed to the caller are kept.
	    		readBuffer_ = new ByteBuffer(readBuffer_.getArray(),orderCount ,readBuffer_.getLength() - orderCount); // the buffer must be cleared
	    		return orderCount;
	    	} 
	    	// This is the number of bytes still missing after the buffered data is used.
	    	int toRead = orderCount - readBuffer_.getLength();

	    	// adjust buffer size
	    	if(bufferSize_ < orderCount){
	    		bLogger_.finest( "more that bufferSize_ bytes requested, enlarging temp buffer from " + bufferSize_  + " bytes to " + orderCount + " bytes  (next operations cannot be  performant)");
	    		// The temp buffer size stays enlarged for all later reads.
	    		bufferSize_= orderCount;
	    	}
	    	bLogger_.finest("trying to fill buffer");
	    	byte tempBuffer[] = new byte[bufferSize_];

	    	int bytesRed;
	    	if (fastRead_) {
	    		// The first read asks only for the missing bytes. Example: buffer size 1024, 10
	    		// bytes buffered and 50 requested give toRead 40. If all 40 arrive, up to 984 more
	    		// are read ahead with the extra read timeouts.
	    		if (toRead > tempBuffer.length)
	    			toRead = tempBuffer.length;
	    		
	    		bytesRed = doPhysicalRead(tempBuffer, 0, toRead);
	    		
	    		if (bytesRed == toRead) {
	    			long totalReadTimeout = getTotalReadTimeout();
	    			long byteReadTimeout = getByteReadTimeout();
	    			setReadTimeouts(extraTotalReadTimeout_, extraByteReadTimeout_);
	    			try {
	    				bytesRed += doPhysicalRead(tempBuffer, bytesRed, tempBuffer.length - bytesRed);
	    			} catch (ConnectionClosedByPeerException ccExc) {
	    				// The closure is reported once the bytes read so far have been consumed.
	    				readClosedConnName_ = ccExc.getConnectionName();
	    				bLogger_.fine("ConnectionClosedByPeerException but buffered data!" + ccExc );
	    				readClosed_ = true;
	    			} finally {
	    				setReadTimeouts(totalReadTimeout, byteReadTimeout);
	    			}

	    			bLogger_.finest("read additionally " + (bytesRed - toRead) + " bytes with extra timeout");
	    			if (bytesRed == toRead) {
	    				bLogger_.finest("no additional data read. The operation reduced performance!");
	    			}
	    		}
	    	} else {
	    		// Without fast read, a single read asks for a full temp buffer using the current
	    		// timeouts.
	    		bytesRed = doPhysicalRead(tempBuffer, 0, tempBuffer.length);
	    		if(bytesRed == orderCount ) {
	    			bLogger_.finest("no additional data read. The operation possibly reduced performance.");
	    		}
	    	}

	    	bLogger_.finest("filling buffer with " + bytesRed + " bytes");

	    	readBuffer_.append(tempBuffer, 0, bytesRed);

	    	int bytesAvailable = readBuffer_.getLength();

	    	// The caller may get fewer bytes than requested. Any surplus stays buffered for the
	    	// next read.
	    	if(bytesAvailable > orderCount)
	    		bytesAvailable = orderCount;

	    	bLogger_.finest("returning " + bytesAvailable + " bytes data (" + (readBuffer_.getLength() - bytesAvailable) + " bytes left in buffer)");

	    	System.arraycopy(readBuffer_.getArray(), 0, buffer, 0, bytesAvailable);

	    	readBuffer_ = new ByteBuffer(readBuffer_.getArray(),bytesAvailable ,readBuffer_.getLength() - bytesAvailable ); // the buffer must be cleared
	    	return bytesAvailable;
	    }

	    /**
	     * Reads data from the underlying connection into buffer at the given offset.<br>
	     * A ConnectionClosedByPeerException is delayed while buffered data is left.
	     * 
	     * @param buffer for input from the interface
	     * @param orderCount of bytes to input
	     * @param offset of output to buffer
	     * @return count of bytes read
	     */

	    protected synchronized int doPhysicalRead(byte buffer[], int offset, int orderCount) throws CommException{

	    	// A closure by the peer that was held back earlier is raised only once all buffered
	    	// data has been consumed.
	    	if(readClosed_ && readBuffer_.getLength() == 0){
	    		// no data in the buffer and ConnectionClosedByPeerException has been thrown
	    		CommException closeExc = new ConnectionClosedByPeerException(readClosedConnName_);
	    		closeExc.appendInfo("(Exception delayed by BufferedConnection)");
	    		throw closeExc;
	    	}

	    	try {
	    		// A full-buffer read at offset 0 goes straight into the caller's array, with no
	    		// copy.
	    		if (offset == 0 && orderCount == buffer.length)
	    			return super.doRead(buffer, orderCount);

	    		byte tempBuffer[] = new byte[orderCount];
	    		int bytesRed = super.doRead(tempBuffer, orderCount);
	    		System.arraycopy(tempBuffer, 0, buffer, offset, bytesRed);

	    		return bytesRed;
	    	} catch (ConnectionClosedByPeerException ccExc) {
	    		if (readBuffer_.getLength() == 0)
	    			throw ccExc; // no data in the buffer - no chance to delay the exception

	    		// else: connection is closed, but there are some Bytes in the buffer
	    		// -> Exception will be thrown after all buffered bytes are consumed by the caller

	    		readClosedConnName_ = ccExc.getConnectionName();
	    		bLogger_.fine("ConnectionClosedByPeerException but buffered data!" + ccExc );
	    		readClosed_ = true;
	    	}

	    	// A return of 0 means the peer closed while data was still buffered. The exception
	    	// follows on a later read.
	    	return 0; // connection closed, the exception is delayed
	    }

	    /**
	     * Issues a pedanticFlush on the interface and
	     * clears the read and write buffers.
	     */
	    protected synchronized void doClear() throws CommException {
	    	// If pending data cannot all be written, this throws and neither buffer is cleared.
	    	pedanticFlush();

	    	readBuffer_.clear();
	    	writeBuffer_.clear();
	    }

	    /**
	     * Writes the buffered data to the underlying connection.<br>
	     * Data not written stays in the buffer
	     */
	    public synchronized void flush() throws CommException {
	    	if(writeBuffer_.getLength() == 0) {
	    		bLogger_.finest("flush() called, nothing to do");
	    		return;
	    	}

	    	bLogger_.finest("flush() called, flushing now " + writeBuffer_.getLength() + " bytes");

	    	int bytesWritten;
	    	// Bytes that were not written stay at the front of the buffer for the next flush.
	    	bytesWritten = super.doWrite(writeBuffer_.getArray());

	    	writeBuffer_ = new ByteBuffer(writeBuffer_.getArray(),bytesWritten ,writeBuffer_.getLength()-bytesWritten );

	    	bLogger_.finest("written " + bytesWritten + " bytes, "+ writeBuffer_.getLength() + " bytes in buffer");
	    }

	    /**
	     * Issues a flush on the interface.
	     * Throws <tt>CommException</tt> in case of the buffer still not being empty
	     */
	    public void pedanticFlush()  throws CommException{
	    	
	    	if(writeBuffer_.getLength() == 0) {
	    		bLogger_.finest("pedanticFlush() called, nothing to do");
	    		return;
	    	}

	    	flush();	    	
	    	if(writeBuffer_.getLength() != 0){
	    		bLogger_.warning("pedanticFlush(): buffer still not empty");
	    		// Any data not sent is reported as a write timeout. The data remains buffered.
	    		throw new WriteTimeoutException(getName());
	    	}
	    }

		  protected synchronized void doHandleMessage(String destModule,
			      String destFunc, ByteBuffer queryParams, ByteBuffer result)
			      throws CommException {
			      // Every BUFFER command is rejected. Commands for other modules are ignored here.
			      if (destModule.compareToIgnoreCase("BUFFER") == 0) {
			    	    CommException ce = new CommException(getName());
			    	    ce.appendInfo("handleMessage(\""+destModule+"\", \""+destFunc+"\", ...): command is invalid (not supported)");
			    	    throw ce;
			    	}
			    }

	    /**
	     * Buffer used to store write Data to cache
	     */
	    protected ByteBuffer writeBuffer_;
	    
	    /**
	     * Buffer used to store read data from cache
	     */
	    protected ByteBuffer readBuffer_;
	    
	    /**
	     * true when an ConnectionClosedByPeerException has been thrown but not yet thrown to the caller,
	     * false otherwise
	     */
	    protected boolean readClosed_;
	    
	    /**
	     * name of the closed connection by a ConnectionClosedByPeerException
	     */
	    protected String readClosedConnName_;

	    /**
	     * store the additional total read timeout in ms
	     */
	    protected long extraTotalReadTimeout_;

	    /**
	     * store the additional read timeout for every byte in ms
	     */
	    protected long extraByteReadTimeout_;

	    /**
	     * store the additional total write timeout in ms
	     */
	    protected long extraTotalWriteTimeout_;

	    /**
	     * store the additional write timeout for every byte in ms
	     */
	    protected long extraByteWriteTimeout_;

	    /**
	     * true (==SYNCHRONOUS mode) means every write is passed directly
	     * to the underneath Interface (writeBuffer_ is flushed first).<br/>
	     * false (==ASYNCHRONOUS mode) means writes are collected in writeBuffer_
	     * and flushed with the extra write timeouts<br/>
	     * DEFAULT: false<br/>
	     */
	    protected boolean sync_ = false;

	    /**
	     * true means that each read operation triggers a flush,<br/> 
	     * DEFAULT: true<br/>
	     */
	    protected boolean flushOnRead_ = true;

	    /**
	     * if true, every read reads additional data with extra timeouts if needed.<br/> 
	     * DEFAULT: true<br/>
	     */
	    protected boolean fastRead_ = true;

	    /**
	     * size of the buffer used in the doRead command<br/> 
	     * DEFAULT: 1024<br/>
	     */
	    protected int bufferSize_ = 1024;

	    protected Logger bLogger_ = Logger.getLogger("com.alnolix.de.jcomm.buffered");
	    
	  }
