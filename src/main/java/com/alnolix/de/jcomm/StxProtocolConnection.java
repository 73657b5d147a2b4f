package com.alnolix.de.jcomm;

import com.alnolix.de.jbase.InvalidValueException;
import com.alnolix.de.jlog.LevelRestorer;
import com.alnolix.de.jlog.LogUtil;
import com.alnolix.de.jutils.ByteBuffer;
import com.alnolix.de.jutils.Timer;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A decorator class that implements the STX communication protocol.
 */
public class StxProtocolConnection extends ConnectionDecorator {
	/**
	 * A static value to deactivate protocol level I/O logging.
	 * If set to TRUE (the default), the I/O logger (jcomm.io and jcomm.io.ip)
	 * will be configured to a level above <code>Level.FINER</code> if
	 * no sync succeeds during establish within a predefined number of tries.
	 * This helps to keep your logs short for common protocol interactions.
	 * If set to FALSE the I/O logging will always done in the default way.
	 */
	static final boolean STX_PROTOCOL_SUPRESS_IO_LOG = true;

	/** Acknowledgment character <i>'ACK'</i>: <i>06</i> hex. */
	static final byte[] ACK = {0x06};
	/** Negative acknowledgment character <i>'NAK'</i>: <i>15</i> hex. */
	static final byte[] NAK = {0x15};
	/** Active sync character sequence <i>'SOH ENQ'</i>: <i>01 05</i> hex. */
	static final byte[] SOHENQ = {0x01, 0x05};

	/** The logger for this decorator. */
	protected Logger stxLog_ = Logger.getLogger("com.alnolix.de.jcomm.stx-proto");

	/** whether filling the raw cache is to be logged */
	private boolean verboseLog_ = false;

	/** the object that figures out how this protocol behaves */
	private StxProtocolParameters parameters_;
	/** the timer enforcing the minimum delay before the next frame is sent or received */
	private Timer minFrameDelayTimer_;

	/**
	 * A buffer for the received, unescaped frame data.
	 */
	private ByteBuffer readCache_;
	/**
	 * A buffer for the raw bytes read from the underlying connection
	 * that still contain DLE sequences.
	 */
	private ByteBuffer readCacheRaw_;

	/**
	 * Creates a new STX connection decorator with the given parameters
	 * around the given underlying connection object.
	 * @param connection          The underlying connection for the decorator.
	 * @param parameters          The protocol parameters to employ.
	 * @throws CommException      If setting up the decorator failed.
	 */
	public StxProtocolConnection(Connection connection, StxProtocolParameters parameters)
			throws CommException
	{
		super(connection);
		parameters_ = parameters;
		// The timer exists only for a nonzero initial delay; every later use is guarded by the
		// same nonzero check on the current delay.
		if (getParameters().getMinFrameDelay() != 0) {
			minFrameDelayTimer_ = new Timer("Frame Delay Timer", parameters.getMinFrameDelay());
		}
		else {
			minFrameDelayTimer_ = null;
		}
		// readCacheRaw_ holds bytes as received from the wire and readCache_ the unescaped
		// payload; doClear empties both.
		readCache_ = new ByteBuffer();
		readCacheRaw_ = new ByteBuffer();
		decoratorName_ = "StxProtocolConnection(";
		decoratorName_ += parameters.getName();
		decoratorName_ += ", ";
		decoratorName_ += getConnectionName();
		decoratorName_ += ")";
		stxLog_.finest(decoratorName_ + " constructed");
	}

	/** The overridden destructor.
	 * @see com.alnolix.de.jcomm.ConnectionDecorator#destroy() */
	public void destroy() throws CommException {
		super.destroy();
	}

	/**
	 * Returns the protocol parameters, i.e. how this instance of the protocol
	 * behaves.
	 * @return StxProtocolParameters The parameters to this object.
	 */
	public synchronized StxProtocolParameters getParameters() {
		return parameters_;
	}

	/** The overridden establish() method.
	 * @see com.alnolix.de.jcomm.Connection#establish() */
	public void establish() throws CommException {
		assertConnection();
		// establish the underlying connection
		getConnection().establish();

		// Each sync mode either marks the connection established or returns without doing so;
		// failing to sync throws no exception by itself.
		if (getParameters().getSyncMode() == StxProtocolParameters.SynchronisationMode.ActiveSOHENQ) {
			stxLog_.finer("sending SOH ENQ quickly in loop...");
			Logger ioLogger = Logger.getLogger("com.alnolix.de.jcomm.io");
			Logger ioIpLogger = Logger.getLogger("com.alnolix.de.jcomm.io.ip");
			LevelRestorer ioLevelRestorer = new LevelRestorer(ioLogger);
			LevelRestorer ioIpLevelRestorer = new LevelRestorer(ioIpLogger);

			// Timeouts changed by configureEstablishTimeouts are restored in the finally block,
			// even when a read or write throws.
			TimeoutRestorer timeoutRestorer = new TimeoutRestorer(this);
			int count;
			try {
				// configure the set of timeouts for establishing the connection
				configureEstablishTimeouts();
				// send SOHENQ until an ACK comes in or a predefined number of tries have been performed
				byte[] buf = new byte[1];
				// Up to 99999 SOH ENQ attempts are made; if none is answered by ACK, the method
				// returns with the connection not marked established.
				for (count = 1; count < 100000; count++) {
					// send one frame and wait for ACK char or junk
					stxLog_.finer("Loop " + count);
					// use pedantic write so that the sync bytes are written completely
					getConnection().pedanticWrite(SOHENQ);
					// now wait for a character, interpret 0x06 as ACK, all else as adapter junk
					int ret = getConnection().read(buf, 1);
					// A read that returns 0 just starts the next attempt; any byte other than ACK
					// counts as junk, and the rest of the junk is drained before resending.
					if (ret == 1) {
						if (buf[0] == 0x06) {
							stxLog_.fine("Received ACK in #" + count);
							setEstablished(true);
							break;
						} else {
							// read a lot of junk but timeout quickly
							byte[] junkbuf = new byte[1024];
							// Short timeouts (100, 100) keep the drain from stalling the sync
							// loop; the first byte and the ret2 drained bytes are logged together.
							int ret2 = getConnection().read(junkbuf, junkbuf.length, 100, 100);
							stxLog_.fine("Junk bytes: " + LogUtil.getByteToHexStr(buf[0]) + LogUtil.getBinaryToHexStr(junkbuf, 0, ret2));
						}
					}
					// From the fourth attempt on, both I/O loggers run at CONFIG, which hides
					// their FINER and FINE traffic lines; the LevelRestorer calls in the finally
					// block put the previous levels back.
					if (count == 3) {
						if (STX_PROTOCOL_SUPRESS_IO_LOG) {
							stxLog_.config("*** temporarily disabling IO logging ***");
							stxLog_.finer("see jcomm/StxProtocolConnection STX_PROTOCOL_SUPRESS_IO_LOG = true");
							ioLogger.setLevel(Level.CONFIG);
							ioIpLogger.setLevel(Level.CONFIG);
						}
					}
				}
			}
			finally {
				// restore the normal/previous timeouts before exception is thrown...
				ioLevelRestorer.restore();
				ioIpLevelRestorer.restore();
				timeoutRestorer.restore();
			}
		} else if (getParameters().getSyncMode() == StxProtocolParameters.SynchronisationMode.PassiveSOHENQ) {
			stxLog_.finer("waiting for SOH ENQ...");
			TimeoutRestorer timeoutRestorer = new TimeoutRestorer(this);
			try {
				// configure the set of timeouts for establishing the connection
				configureEstablishTimeouts();
				byte[] buf = new byte[1];
				// Up to 9999 waits for SOH are made; a SOH not followed by ENQ is dropped and the
				// wait starts over without any reply to the device.
				loop:
				for (int count = 1; count < 10000; count++) {
					// wait for SOH at least 10 sec
					if (getConnection().read(buf, 1, 10044, 10044) == 1 && buf[0] == 0x01) {
						// wait for the second sync char
						if (getConnection().read(buf, 1) == 1 && buf[0] == 0x05) {
							// send ACK to the device and quit
							getConnection().pedanticWrite(ACK);
							stxLog_.fine("Sent ACK in #" + count);
							setEstablished(true);
							break loop;
						}
					}
				}
			}
			finally {
				// restore the normal/previous timeouts before exception is thrown...
				timeoutRestorer.restore();
			}
		} else if (getParameters().getSyncMode() == StxProtocolParameters.SynchronisationMode.NoSynchronisation) {
			setEstablished(true);
		} else {
			// Only reached for a sync mode value outside the three defined constants; the
			// connection stays not established.
			stxLog_.severe("Bad sync mode, cannot establish!");
		}
	}

	/** The overridden handleMessage() method, switches the cache logging on or off.
	 * @see com.alnolix.de.jcomm.ConnectionDecorator#doHandleMessage(java.lang.String, java.lang.String, com.alnolix.de.jutils.ByteBuffer, com.alnolix.de.jutils.ByteBuffer)  */
	protected synchronized void doHandleMessage(String className, String command, ByteBuffer data, ByteBuffer replyData) throws CommException {
		// Only messages of class "stxproto", in any letter case, are handled here; messages of
		// other classes are ignored without error.
		if (className.compareToIgnoreCase("stxproto") == 0) {
			if (command.compareToIgnoreCase("cachelog") == 0)
				verboseLog_ = true;
			else if (command.compareToIgnoreCase("nocachelog") == 0)
				verboseLog_ = false;
			else {
				CommException e = new CommException(getName());
				e.appendInfo("handleMessage(\"" + className + "\", \"" + command + "\", ...): command is invalid (not supported)");
				throw e;
			}
		}
		// no response
	}

	//---------------------------------------------------------------------
	//   mandatory methods
	//---------------------------------------------------------------------

	/**
	 * <b>Reimplemented: returns cached frame data or reads a new frame
	 * into the cache first.</b>
	 * @param buffer The buffer to read the bytes into.
	 * @param max The maximum acceptable length of the received bytes in the buffer.
	 * @return The actual number of read bytes, this may be less than the
	 *        maximum acceptable bytes or even 0 if no bytes could be read at all.
	 * @throws CommException If the underlying connection caused an exception.
	 */
	protected int doRead(byte buffer[], int max) throws CommException {

		// if there are bytes in the cache already - return them
		synchronized (this) {
			// Bytes left from an earlier frame are served first, so one frame can be handed out
			// over several calls of at most max bytes each.
			stxLog_.finer("doRead(" + max + "): " + readCache_.getLength() + " cached");
			if (readCache_.getLength() > 0) {
				int maxlen = readCache_.getLength();
				if (maxlen > max)
					maxlen = max;
				System.arraycopy(readCache_.getArray(), 0, buffer, 0, maxlen);
				readCache_.remove(0, maxlen);
				return maxlen;
			}
		}

		// cache is empty so get data from the silly device...
		try {
			// The lock is not held while readFrame blocks on the device; the cache accesses are
			// synchronized one by one, so other synchronized members stay callable meanwhile.
			readFrame(max);
		} catch (ReadTimeoutException ex) {
			// A timeout inside a frame becomes a ProtocolViolatedException; its message shows what
			// had been unescaped into the read cache so far.
			CommException e = new ProtocolViolatedException(getName(), "bad frame/timeout");
			e.appendInfo("Received bad frame/timeout: " + readCache_.getAhexString());
			throw e;
		}

		// frame received and cache is filled, so now return some bytes...
		synchronized (this) {
			// Whatever exceeds max stays in readCache_ for the next doRead.
			int maxlen = readCache_.getLength();
			if (maxlen > max)
				maxlen = max;
			if (stxLog_.isLoggable(Level.FINER))
				stxLog_.finer("returning " + maxlen + " bytes (" + max + " requested) from cache with " + readCache_.getLength() + " (+ " + readCacheRaw_.getLength() + " raw) bytes.");
			System.arraycopy(readCache_.getArray(), 0, buffer, 0, maxlen);
			readCache_.remove(0, maxlen);
			return maxlen;
		}
	}

	/**
	 * Write all bytes in the given array to the connection.
	 * The number of bytes in the array cannot be bigger than 2^31-1.
	 * @param buffer		The bytes to be written.
	 * @return				The number of bytes actually sent.
	 * @throws CommException If the underlying connection caused an exception.
	 */
	protected int doWrite(byte buffer[]) throws CommException {
		if (buffer.length > 0x7FFFFFFF)
			throw new CommException(new InvalidValueException("buffer.length for StxProtocolConnection", "> 0x7FFFFFFF"), getName());

		// Frame layout is STX, escaped data, ETX and an optional LRC; in InverseDle mode STX and
		// ETX are each preceded by DLE. Example in EscapeDle mode: data 41 03 goes out as 02 41 10
		// 03 03 followed by the LRC 51.
		ByteBuffer out = new ByteBuffer();
		// send STX
		if (getParameters().getDleMode() == StxProtocolParameters.DleEscapingMode.InverseDle) {
			out.append((byte) 0x10);
			out.append((byte) 0x02);
		} else {
			out.append((byte) 0x02);
		}

		int count = 0;
		// send data incl. DLE transposition
		for (int i = 0; i < buffer.length; i++) {
			// In InverseDle mode only DLE is doubled (10 becomes 10 10); ETX is sent as is because
			// the frame end is marked by DLE ETX.
			if (getParameters().getDleMode() == StxProtocolParameters.DleEscapingMode.InverseDle) {
				if (buffer[i] == 0x10) {
					out.append((byte) 0x10);
					out.append(buffer[i]);
				} else {
					out.append(buffer[i]);
				}
			} else {
				if ((buffer[i] == 0x03)
						|| (buffer[i] == 0x10)) {
					out.append((byte) 0x10);
					// In EscapeDleSetMsb mode the escaped byte is sent with bit 7 set, so 03 goes
					// out as 10 83 and 10 as 10 90.
					if (getParameters().getDleMode() == StxProtocolParameters.DleEscapingMode.EscapeDleSetMsb) {
						out.append(buffer[i] | 0x80);
					} else {
						out.append(buffer[i]);
					}
				} else {
					out.append(buffer[i]);
				}
			}
		}

		// build frame: send ETX
		if (getParameters().getDleMode() == StxProtocolParameters.DleEscapingMode.InverseDle) {
			out.append((byte) 0x10);
			out.append((byte) 0x03);
		} else {
			out.append((byte) 0x03);
		}

		// send LRC
		if (getParameters().isUseLrc()) {
			// The LRC is the XOR over everything after the start marker, including ETX and any DLE
			// escapes; this is the same span readFrame folds into its running LRC.
			if (getParameters().getDleMode() == StxProtocolParameters.DleEscapingMode.InverseDle) {
				out.append(calcLrc(out.getArray(), 2, out.getLength() - 2));
			} else {
				out.append(calcLrc(out.getArray(), 1, out.getLength() - 1));
			}
		}

		// write the frame
		count = writeFrame(out);

		// return number of sent bytes *of user data*
		return ( (count == out.getLength()) ? buffer.length : 0);
	}

	//---------------------------------------------------------------------
	//   optional methods
	//---------------------------------------------------------------------

	/**
	 * <b>Reimplemented: here we clear the read-caches.</b>
	 * This kills/clears all data in the helper-buffers.
	 * @throws CommException If clearing failed.
	 */
	protected synchronized void doClear() throws CommException {
		stxLog_.finer("clearing " + readCache_.getLength() + " (" + readCacheRaw_.getLength() + " raw) bytes");
		if (readCacheRaw_.getLength() > 0)	// add hex display only if there is something
			stxLog_.finest("Rawbuffer to be cleared contains: " + readCacheRaw_.getAhexString());
		if (readCache_.getLength() > 0)	// add hex display only if there is something
			stxLog_.finest("Protocolbuffer to be cleared contains: " + readCache_.getAhexString());
		readCache_.clear();
		readCacheRaw_.clear();
	}

	//---------------------------------------------------------------------
	//   protocol methods parsing
	//---------------------------------------------------------------------	

	/**
	 * Writes the given buffer to the device but if wanted with retries etc.
	 * @param buffer The buffer containing the protocol-formatted to write to the Connection.
	 * @return The actual number of bytes that have been written.
	 * @throws CommException Pretty much like in the method doWrite(), but that is to be expected.
	 */
	protected int writeFrame(ByteBuffer buffer) throws CommException {
		// check if we have to wait for another unit before we might send this frame
		if ((getParameters().getMinFrameDelay() != 0) && (!minFrameDelayTimer_.isExpired())) {
			// Blocks until minFrameDelay has passed since the last frame was written or read.
			stxLog_.finer("Extra delay of " + minFrameDelayTimer_.getTimeRemaining() + " ms");
			minFrameDelayTimer_.waitUntilExpired();
		}

		// write the frame
		int ret = 0;
		// The frame is written up to retries + 1 times, so retries 2 means three writes. The loop
		// stops at the first ACK, or after the first write when ACKs are not used.
		for (int i = 0; i <= getParameters().getRetries(); i++) {
			stxLog_.finer("Try " + i + "/" + getParameters().getRetries());

			getConnection().pedanticWrite(buffer.getArray());
			if (!getParameters().usesAck()) {
				// no check for ACK wanted, assume everything is ok
				ret = buffer.getLength();
				break;
			}

			// wait for ACK or NAK from the underlying connection
			byte[] readBuf = new byte[1];
			int read;

			// configure exclusive ack-wait timeouts!
			TimeoutRestorer timeoutRestorer = new TimeoutRestorer(this);
			try {
				configureAckwaitTimeouts();
				do {
					// Any byte other than ACK or NAK is skipped; the loop also ends as soon as
					// read returns anything but 1.
					read = getConnection().read(readBuf, 1);
					// skip other characters until ACK or NAK
					if (read != 1) break;
				} while (readBuf[0] != 0x06 && readBuf[0] != 0x15);
			}
			finally {
				// restore the normal/previous timeouts afterwards for receiving data
				timeoutRestorer.restore();
			}

			// Only a silent first try grows the delay, by 50 ms per frame. For example, 100 ms
			// becomes 150 ms and stays there for all later frames using the same parameters
			// object.
			if (read == 0 && i == 0) {
				stxLog_.finer("no response!");
				if (getParameters().isAutoDelayIncrease()) {
					getParameters().setMinFrameDelay(getParameters().getMinFrameDelay() + 50);
					if (minFrameDelayTimer_ == null)
						minFrameDelayTimer_ = new Timer("Frame Delay Timer", getParameters().getMinFrameDelay());
					stxLog_.fine("Auto delay increase: increased to " + getParameters().getMinFrameDelay() + " ms");
				}
			} else if (read == 1 && readBuf[0] == 0x06) {
				stxLog_.finer("ACK received.");
				ret = buffer.getLength();
				break;
			} else if (read == 1 && readBuf[0] == 0x15) {
				stxLog_.fine("NAK received!");
			} else {
				// clear bad buffer content
				stxLog_.fine("junk character " + LogUtil.getByteToHexStr(readBuf[0]) + " received!");
				// Drops whatever else the underlying connection has buffered before the frame is
				// resent.
				getConnection().clear();
			}

		} // retries

		// restart the frame delay timer with the currently set delay
		if (getParameters().getMinFrameDelay() != 0) {
			// Restarted even when every try failed, so the next frame also waits out the possibly
			// increased delay.
			minFrameDelayTimer_.restart(getParameters().getMinFrameDelay());
		}

		// Returns the full frame length after an ACK or when ACKs are off, otherwise 0; doWrite
		// turns this into the payload length or 0.
		return ret;
	}

	/**
	 * Reads protocol bytes until an entire frame has come in or a read timeout occurs.
	 * @param size The size bytes the user wants in the readCache_ buffer to read and return later.
	 * @throws CommException If a read timeout occurs or the underlying connection fails.
	 */
	protected void readFrame(int size) throws CommException {
		byte R_STX = 0x02;
		byte R_DLE = 0x10;
		byte R_ETX = 0x03;
		byte R_SOH = 0x01;
		byte R_ENQ = 0x05;
		int[] R_ReadAhead = new int[1];
		// This is the estimated number of bytes needed for the frame, this is
		// decreased continuously during the algorithm
		R_ReadAhead[0] = 2;		// STX, ETX
		// Estimate of the raw bytes still expected, used to size raw reads. Example: ReadSize,
		// InverseDle, LRC and size 10 give 2 + 10 + 2 + 1 = 15.
		if (getParameters().getReadingPolicy() == StxProtocolParameters.ReadingPolicy.ReadSize) {
			// here add the size bytes from the user
			R_ReadAhead[0] += size;
		}
		if (getParameters().getDleMode() == StxProtocolParameters.DleEscapingMode.InverseDle) {
			R_ReadAhead[0] += 2;	// add two DLE's to readahead
		}
		if (getParameters().isUseLrc()) {
			R_ReadAhead[0]++;
		}
		byte R_bufChar;

		// Up to 99 attempts are made to find a frame start; junk, a sync request or a frame with a
		// wrong LRC each use one attempt, and a good frame leaves the loop. If all attempts are
		// used up, the method returns without a frame and doRead returns 0.
		for (int i = 1; i < 100; i++) {
			// loop while reading STX until this returns some data or an exception
			stxLog_.finer("stxconn-Loop " + i + " (readAhead " + R_ReadAhead[0] + " of " + size + ")");
			// the first char should either be an unescaped STX or sync initiations SOH
			R_bufChar = getNextRawBufferByte(R_ReadAhead);

			// In passive mode a SOH at the frame start is a resync request: ENQ next is answered
			// with ACK, anything else clears the caches and sends NAK. The search for STX then
			// goes on.
			if ((R_bufChar == R_SOH) && (getParameters().getSyncMode() == StxProtocolParameters.SynchronisationMode.PassiveSOHENQ)) {
				R_ReadAhead[0] += 2;
				// from now on we absolutely need the timeout restorer to reset the timeouts since an exception
				// can be thrown during the following read()s
				TimeoutRestorer timeoutRestorer = new TimeoutRestorer(this);
				try {
					// wait for second sync char (sync character SOH ENQ)
					configureEstablishTimeouts();
					R_bufChar = getNextRawBufferByte(R_ReadAhead);
					if (R_bufChar == R_ENQ) {
						stxLog_.finer("SOH ENQ --> ACK");
						getConnection().pedanticWrite(ACK);
					} else {
						stxLog_.finer("SOH 0x" + LogUtil.getByteToHexStr(R_bufChar) + " --> NAK");
						clear();
						getConnection().pedanticWrite(NAK);
					}
				} finally {
					// restore the normal/previous timeouts before exception is thrown...
					timeoutRestorer.restore();
				}

			} else { // regular frame begin char received or illegal
				if (getParameters().getDleMode() == StxProtocolParameters.DleEscapingMode.InverseDle) {
					// In InverseDle mode a frame must start with DLE STX; anything else clears the
					// caches and uses up one attempt.
					if (R_bufChar != R_DLE) {
						stxLog_.fine("junk 0x" + LogUtil.getByteToHexStr(R_bufChar));
						clear();
						continue;	// go to top
					}
					// get the not escapable STX then...
					R_bufChar = getNextRawBufferByte(R_ReadAhead);
				}

				if (R_bufChar != R_STX) {
					stxLog_.fine("junk 0x" + LogUtil.getByteToHexStr(R_bufChar) + " while waiting for STX! Clearing connection..");
					clear();
				} else {
					// read data until ETX or DLE/ETX
					stxLog_.finer("receiving frame...");

					// The running LRC covers every raw byte after the start marker, including DLE
					// escapes and the closing ETX, taken before the MSB is cleared; this matches
					// calcLrc on the sending side.
					byte R_Lrc = 0; // LRC bytes are xored over all bytes of a frame
					boolean break_outer = true;
					do { // inner loop v------------------------ -|
						// the read ahead must not exceed the requested size plus the protocol bytes
						if (R_ReadAhead[0] > (size + 5)) {
							throw new IndexOutOfBoundsException("readAhead (" + R_ReadAhead[0] + ") > bufsize + 5 (" + (size + 5) + ")");
						}
						R_bufChar = getNextRawBufferByte(R_ReadAhead);
						R_Lrc = (byte)(R_Lrc ^ R_bufChar);

						// DLE
						if (R_bufChar == R_DLE) {
							// The escape byte is not payload, so one more raw byte is expected.
							R_ReadAhead[0]++;
							R_bufChar = getNextRawBufferByte(R_ReadAhead);
							R_Lrc = (byte)(R_Lrc ^ R_bufChar);

							// in DLE+ mode, clear the MSB set by the sender
							if (getParameters().getDleMode() == StxProtocolParameters.DleEscapingMode.EscapeDleSetMsb)
								R_bufChar = (byte)(R_bufChar & (byte) 0x7F);

							// check for possible ETX
							if (R_bufChar == R_ETX) {
								// DLE ETX ends the frame only in InverseDle mode; in the escape
								// modes it is an escaped ETX and becomes payload, so 10 83 in
								// EscapeDleSetMsb yields 03.
								if (getParameters().getDleMode() == StxProtocolParameters.DleEscapingMode.InverseDle) {
									stxLog_.finer("DLE/ETX!");
									// stop loop
									break_outer = false;
									// do not take char into buffer
									if (R_ReadAhead[0] > 0) R_ReadAhead[0]--;
								} else {
									// just take the char like all others
									appendByteToReadCache(R_bufChar);
								}
							} else if (R_bufChar != R_DLE) {
								// some other escaped character
								stxLog_.fine("Found escaped 0x" + LogUtil.getByteToHexStr(R_bufChar));
								// take it into the read cache
								appendByteToReadCache(R_bufChar);
							} else { // is DLE -> take it like all others
								appendByteToReadCache(R_bufChar);
							}
						} else if (R_bufChar == R_ETX) {
							// A bare ETX ends the frame in the escape modes; in InverseDle mode it
							// is ordinary payload.
							if ((getParameters().getDleMode() == StxProtocolParameters.DleEscapingMode.EscapeDle) ||
									(getParameters().getDleMode() == StxProtocolParameters.DleEscapingMode.EscapeDleSetMsb)) {
								stxLog_.finer("ETX!");
								break_outer = false;
								// do not take char into buffer
							}
							else {	// just take the char into the buffer like all else
								appendByteToReadCache(R_bufChar);
							}
						} else { // just take all else...
							appendByteToReadCache(R_bufChar);
						}
					} while (break_outer); // inner loop ^-------------------------------------------------------

					if (readCacheRaw_.getLength() > 0) {
						// log remaining raw bytes
						if (stxLog_.isLoggable(Level.FINER)) {
							synchronized (this) {
								stxLog_.finer("readCache_ contains " + readCache_.getLength() + ", readCacheRaw_ contains "
								    + readCacheRaw_.getLength() + " bytes");
							}
						}
					}

					// Without LRC every completed frame is accepted, and it is acknowledged if
					// ACKs are used.
					if (!getParameters().isUseLrc()) {
						// ACK to be sent since a frame has arrived and no LRC-check is to be done
						if (getParameters().usesAck()) {
							stxLog_.finer("received something --> ACK");
							getConnection().pedanticWrite(ACK);
						}
						break;
					} else {
						// read the LRC byte
						R_bufChar = getNextRawBufferByte(R_ReadAhead);
						if (R_ReadAhead[0] > 0) { // do not take char into buffer
							R_ReadAhead[0]--;
						}
						// A mismatch is answered with NAK only if ACKs are used; either way the
						// loop goes on looking for the next frame start.
						if (R_bufChar == R_Lrc) {
							if (getParameters().usesAck()) {
								if (stxLog_.isLoggable(Level.FINER))
									stxLog_.finer("Received LRC 0x" + LogUtil.getByteToHexStr(R_bufChar) + " OK --> ACK");
								getConnection().pedanticWrite(ACK);
							}
							break;
						} else {
							synchronized (this) {
								readCache_.clear();
							}
							if (getParameters().usesAck()) {
								stxLog_.fine("Received LRC 0x" + LogUtil.getByteToHexStr(R_bufChar) + " does not match 0x" + LogUtil.getByteToHexStr(R_Lrc) + " --> NAK");
								getConnection().pedanticWrite(NAK);
							} else {
								stxLog_.fine("Received LRC 0x" + LogUtil.getByteToHexStr(R_bufChar) + " does not match 0x" + LogUtil.getByteToHexStr(R_Lrc) + " but I am not allowed to send a NAK!");
							}
						}
					}
				}
			}
		}
		// Reading a frame also restarts the delay timer, so the next write waits minFrameDelay
		// after this frame.
		if (getParameters().getMinFrameDelay() != 0) {
			minFrameDelayTimer_.restart(getParameters().getMinFrameDelay());
		}
	}

	/**
	 * True while unescaped payload is waiting to be handed out by doRead.
	 */
	protected synchronized boolean inFrame() {
		return (readCache_.getLength() > 0);
	}


	/**
	 * Returns the LRC from start to start + len in the buffer
	 * @param data The buffer.
	 * @param start The first byte to be used of the given buffer.
	 * @param len The number of bytes used of the buffer for LRC calculation starting at the given index.
	 * @return Byte The calculated LRC value.
	 */
	public static byte calcLrc(byte[] data, int start, int len) {
		// XOR of data[start] through data[start + len - 1]; len 0 gives 0. Example: 41 42 gives
		// 03.
		byte lrc = 0;
		for (int i = 0; i < len; i++) {
			lrc = (byte)(lrc ^ data[start + i]);
		}
		return lrc;
	}

	/**
	 * This is called by getNextRawBufferByte() to set the timeouts for inter-frame-timeouts.
	 * Override it for the desired timeout.
	 */
	protected void configureInterFrameTimeouts() throws CommException {
		// Applied only while filling the raw cache under the ReadSize policy, and restored
		// afterwards.
		setReadTimeouts(200, 200);
	}

	/**
	 * This is called by writeFrame() to set the timeouts when waiting for an ACK.
	 * Override it for the desired timeout.
	 */
	protected void configureAckwaitTimeouts() throws CommException {
	}

	/**
	 * This is called by establish() to set the timeouts to test for connectivity on
	 * the application protocol level.
	 * Override it for the desired timeout - after the connection is established, however,
	 * these values are reset to what was previously set!.
	 */
	protected void configureEstablishTimeouts() throws CommException {
	}

	/**
	 * Fills up the raw cache if needed and reads the next raw buffer
	 * byte.
	 * @param readAhead A one-element array holding the estimated number of bytes
	 *                  still needed for the frame; decreased for every byte taken.
	 * @return The raw byte read.
	 * @throws CommException If the underlying connection exhibited error,
	 *                       e.g. the interframe timeout occured, no bytes could be
	 *                       read due to an empty cache.
	 */
	protected byte getNextRawBufferByte(int[] readAhead) throws CommException {
		// The raw cache is refilled only when empty, with up to readAhead bytes (at least one), so
		// bytes of a following frame may already be waiting there.
		if (getRawCacheLength() == 0) {
			// cache is empty -> now read some bytes into the cache...
			int fillcache = readAhead[0];
			if (fillcache == 0)
				fillcache = 1;	// always take at least 1 byte

			if (isVerboseLog())
				stxLog_.finer("filling cache with up to " + fillcache + " for " + readAhead[0] + " bytes");

			// ReadSize first reads with the inter-frame timeouts and then tries once more for a
			// single byte with the normal timeouts; any other policy reads once with the current
			// timeouts.
			if (getParameters().getReadingPolicy() == StxProtocolParameters.ReadingPolicy.ReadSize) {
				TimeoutRestorer timeoutRestorer = new TimeoutRestorer(this);
				try {
					configureInterFrameTimeouts();
					ByteBuffer readBuffer = new ByteBuffer();
					getConnection().read(readBuffer, fillcache);
					synchronized (this) {
						readCacheRaw_.append(readBuffer);
					}
				} finally {
					// restore the normal/previous timeouts even if exception occurs...
					timeoutRestorer.restore();
				}

				// nothing read with the inter-frame timeouts: try one byte with the normal timeouts
				if (getRawCacheLength() == 0) {
					if (isVerboseLog()) stxLog_.finer("filling cache with ONE byte at least but with  normal timeouts");
					byte buf[] = new byte[1];
					int retval2 = getConnection().read(buf, 1);
					if (retval2 > 0) {
						synchronized (this) {
							readCacheRaw_.append(buf);
						}
					}
				}
			} else {
				ByteBuffer readBuffer = new ByteBuffer();
				getConnection().read(readBuffer, fillcache);
				synchronized (this) {
					readCacheRaw_.append(readBuffer);
				}
			}
		}

		// check that the read was successful
		if (getRawCacheLength() == 0) {
			// Still empty after all reads, so a ProtocolReadTimeoutException is thrown.
			stxLog_.finest("failed to fill cache - inter-frame-timeout");
			throw new ProtocolReadTimeoutException(getName());
		}

		// cache was/is filled - now return requested data...
		synchronized (this) {
			byte rc = readCacheRaw_.getArray()[0];
			readCacheRaw_.remove(0, 1);
			// readAhead never drops below 0.
			if (readAhead[0] > 0) {
				// since we have taken one byte for retval, we decrease it
				readAhead[0]--;
			}
			return rc;
		}
	}

	/**
	 * Gets the length of the raw cache (synchronized).
	 */
	protected synchronized int getRawCacheLength() {
		return readCacheRaw_.getLength();
	}

	/**
	 * Appends a byte to the internal read cache (synchronized).
	 */
	protected synchronized void appendByteToReadCache(byte b) {
		readCache_.append(b);
	}

	/**
	 * Whether filling the raw cache is to be logged (boolean synchronized).
	 */
	protected synchronized boolean isVerboseLog() {
		return verboseLog_;
	}

}
