package com.alnolix.de.jcomm;

import com.alnolix.de.jbase.InvalidValueException;
import com.alnolix.de.jlog.LogUtil;
import com.alnolix.de.jutils.ByteBuffer;

/**
* The Serial MSA (Message Synchronisation Arrangement) Protocol Module.
*
*/
public class SerialMsaProtocolConnection
		extends StxProtocolConnection {

	/**
	* The current protocol address of the connected peer.
	*
	* See also {@link #getCurrentAddress()} for initialization etc.
	*/
	protected byte address_;

	/**
	* If handleFraming is <code>true</code> the SerialMsaProtocolConnection
	* prepends the destination address to written frames and checks
	* the address and acknowledge bytes of read frames by itself.
	*
	* If set false the connected peer has to handle the
	* address and acknowledge bytes.
	*/
	protected boolean handleFraming_;

	/**
	* Creates a new Serial MSA Protocol without address handling.
	*
	* The underlying <code>lowerConnection</code> may be serial
	* or any kind of other connection.
	*
	* @param lowerConnection the lower connection
	*
	* @exception CommException if instantiation failed
	*/
	public SerialMsaProtocolConnection(
		Connection lowerConnection)
			throws CommException {

		// Both constructors pass identical StxProtocolParameters; they differ only in the address
		// and the framing flag.
		super(
			lowerConnection,
			new StxProtocolParameters(
				2,
				2,
				false,
				0,
				0L,
				false,
				1));

		// address_ is not used for framing while handleFraming_ is false, but the "hscprot"
		// address command can still change and report it.
		address_ = 0;
		handleFraming_ = false;

		decoratorName_ = "SerialMsaProtocolConnection(";
		decoratorName_ += getParameters().getName();
		decoratorName_ += ", ";
		decoratorName_ += getConnectionName();
		decoratorName_ += ")";
	}

	/**
	* Creates a new Serial MSA Protocol handling the
	* address and acknowledge bytes by itself.
	*
	* The underlying <code>lowerConnection</code> may be serial
	* or any kind of other connection.
	*
	* @param lowerConnection the lower connection
	* @param address the connected peer's address
	*
	* @exception CommException if instantiation failed
	*/
	public SerialMsaProtocolConnection(
		Connection lowerConnection,
		byte address)
			throws CommException {

		super(
			lowerConnection,
			new StxProtocolParameters(
				2,
				2,
				false,
				0,
				0L,
				false,
				1));

		address_ = address;
		handleFraming_ = true;

		decoratorName_ = "SerialMsaProtocolConnection(";
		decoratorName_ += getParameters().getName();
		decoratorName_ += ", address";
		decoratorName_ += ", ";
		decoratorName_ += getConnectionName();
		decoratorName_ += ")";
	}

	/**
	* Returns the current {@link #handleFraming_} flag
	* in a thread-safe manner.
	*
	* See {@link #handleFraming_} for more info.
	*
	* @return boolean the current handleFraming_ flag
	*/
	public synchronized boolean isHandleFraming()
	{
		return handleFraming_;
	}

	/**
	* Returns the current {@link #address_} in a thread-safe manner.
	*
	* This may be set via the "hscprot" message command
	* "address", that may be used to override the address
	* in subsequent communications calls.
	*
	* @return byte response address
	*/
	public synchronized byte getCurrentAddress()
	{
		return address_;
	}

	/**
	* Establishes a Serial MSA protocol connection.
	*
	* Sends a probe frame and expects it to be answered
	* with a NAK, trying up to 4 times.
	*
	* @exception CommException open, read, write, or timeout errors occurred
	*/
	public void establish()
			throws CommException {

		// The base connection is established first. It is then marked not established until the
		// probe exchange below succeeds.
		super.establish();

		setEstablished(false);

		// The framing flag and the timeouts are saved here and put back in the finally block,
		// whether the probe succeeds or throws.
		boolean handleFramingOld = handleFraming_;
		TimeoutRestorer tr = new TimeoutRestorer(this);

		try {

			final long readInterTimeout = 1000L;
			final long readTotalTimeout = 3000L;
			final long writeInterTimeout = 1000L;
			final long writeTotalTimeout = 3000L;

			setWriteTimeouts(
				writeTotalTimeout, writeInterTimeout);
			setReadTimeouts(
				readTotalTimeout, readInterTimeout);

			// Framing is off during the probe, so doWrite() sends the bare probe byte without an
			// address prefix and doRead() does not expect address and ACK bytes.
			handleFraming_ = false;

			final int PROBE = 0x5C; // sent and expected back before the NAK
			final int NAK = 0x15;

			boolean ok = false;

			// There are at most 4 tries. Each write and read is bounded by the 3000 ms total
			// timeouts set above.
			for (int tries = 1; tries <= 4 && ok == false; tries++) {

				stxLog_.finer("Establishing Serial MSA protocol, "
					+ "sending empty frame and expecting NAK... "
					+ "(try " + tries + " of 4)");

				byte[] bb = { (byte)PROBE, };

				doWrite(bb);

				try {

					byte[] b = new byte[2];

					// The reply must be exactly two bytes: the probe byte echoed back, then NAK.
					int rd = doRead(b, 2);

					if (rd != 2
							|| b[0] != (byte)PROBE
							|| b[1] != (byte)NAK) {

						clear();
					}
					else {

						stxLog_.finer("OK, sent empty frame and got NAK, MSA established!");

						try {
							setEstablished(true);
						}
						catch (CommException nested) {
						}

						ok = true;

						break;
					}
				}
				catch (CommException nested) {
				}

				// Reached after a wrong or short reply or a swallowed read exception; either
				// counts only as a failed try.
				if (ok == false) {

					stxLog_.warning("MSA establish failed at try "
						+ tries + " of 4, retrying...");
				}
			}

			// After 4 failed tries this throws. The finally block still restores the timeouts and
			// the framing flag.
			if (ok == false) {

				CommException x = new ProtocolViolatedException(
					getName(), "establish failed");

				x.appendInfo("Unable to establish Serial MSA protocol");

				throw x;
			}
		}

		finally {

			tr.restore();

			handleFraming_ = handleFramingOld;
		}
	}

	/**
	* Overrides {@link com.alnolix.de.jcomm.StxProtocolConnection#doWrite(byte[])}.
	*
	* Writes bytes from a byte[] buffer to the Connection.
	*
	* If {@link #isHandleFraming()} is set, the current address
	* byte is put in front of the data before the frame is
	* written by the ancestor.
	*
	* @param cv the bytes to write
	*
	* @return int number of payload bytes written (0 if the
	*         frame was not written completely)
	*
	* @exception CommException low-level transport problems occurred
	*/
	protected int doWrite(byte[] cv)
			throws CommException {

		// Returns the payload count, not the frame count. With framing, a 10-byte payload goes out
		// as an 11-byte frame and 10 is reported; a partial frame write reports 0.
		int ba = 0;

		if (! isHandleFraming()) {

			ba = super.doWrite(cv);
		}
		else {

			// add address byte in front of data
			ByteBuffer bb = new ByteBuffer();
			bb.append(getCurrentAddress());
			bb.append(cv);

			int cnt = super.doWrite(bb.getArray());

			if (cnt == bb.getLength()) {

				ba = cv.length;
			}
		}

		return ba;
	}

	/**
	* Reads bytes from Connection into a byte[] buffer.
	*
	* If {@link #isHandleFraming()} is set and no frame is
	* currently being read, a new frame is read and its
	* leading address and acknowledge bytes are checked
	* before the payload data is forwarded into the caller's
	* byte[] buffer.
	*
	* @param cv where to read the bytes into
	* @param len the requested number of bytes to read
	*
	* @return int number of bytes read,
	*         may return 0 if a timeout occurs
	*         or if the underlying Connection's doRead() returns 0
	*
	* @exception CommException read timeout, or low-level transport
	*            problems occurred, or the frame start was invalid
	*/
	protected int doRead(byte[] cv, int len)
			throws CommException {

		int ba = 0;

		// Inside a frame the address and ACK bytes have already been consumed, so the payload is
		// passed straight through.
		if (! isHandleFraming() || inFrame()) {

			stxLog_.finer("just reading data");

			ba = super.doRead(cv, len);
		}
		else {

			stxLog_.finer("reading new frame (" + len + " bytes)");

			// The readFrame() size hint adds 2 for the address and ACK bytes ahead of the payload,
			// e.g. len 10 gives a hint of 12.
			if (inFrame() == false) {

				// reads a whole frame
				readFrame(len + 2); // bytes hint of expected size
			}

			// check 2 bytes for address byte and acknowledge byte
			final int ACK = 6;
			final int DC4 = 0x14;

			byte[] b = new byte[2];

			// Every framed reply starts with the peer address and an ACK or DC4 byte. Fewer than
			// two bytes is a protocol violation.
			int r = super.doRead(b, 2);

			if (r != 2) {

				stxLog_.warning("short read, no address/ACK");

				throw new ProtocolViolatedException(
					getName(), "short read, no address/ACK");
			}

			// Read through the synchronized getter, so an "hscprot" address change applies from
			// the next frame on.
			byte myAddr = getCurrentAddress();

			if (b[0] != myAddr) {

				String got = "0x"
					+ LogUtil.getByteToHexStr(b[0])
					+ " (expected: 0x"
					+ LogUtil.getByteToHexStr(myAddr)
					+ ")";

				stxLog_.warning(
					"SerialMsaProtocolConnection bad start "
					+ "(wrong address): " + got);

				CommException x = new ProtocolViolatedException(
					getName(), "wrong address");

				x.appendInfo("got " + got);

				throw x;
			}

			// Both ACK and DC4 count as a good start; NAK or any other byte throws.
			if (b[1] != ACK && b[1] != DC4) {

				String got = "0x"
					+ LogUtil.getByteToHexStr(b[1]);

				stxLog_.warning(
					"MsaProtocol bad start (or NAK): "
					+ got);

				CommException x = new ProtocolViolatedException(
					getName(), "bad start (or NAK)");

				x.appendInfo("got " + got);

				throw x;
			}

			// With len 0 only the header is checked and 0 is returned. If the frame holds no data
			// after the header, 0 is returned as well.
			if (len != 0 && inFrame()) {

				stxLog_.finer("reading frame data");

				ba = super.doRead(cv, len);
			}
		}

		return ba;
	}

	/**
	* Available commands are:<br>
	* <br>
	* <table cellpadding="2" cellspacing="1" cols=3>
	* <tr><td>"hscprot"</td> <td>"address [&lt;address&gt;]"</td>
	* <td>Sets the MSA Protocol response address to use by default
	* and returns the current address.</td></tr>
	* <tr><td>"hsctcpprot"</td> <td>"activate" or "deactivate"</td>
	* <td>Any other command is rejected.</td></tr>
	* </table>
	*
	* @param objectName the command identifier (e.g. "hscprot")
	* @param text the command text holding the command and optional
	*             parameter specification
	* @param in the ByteBuffer holding the optional input argument
	* @param out the ByteBuffer filled with the command's resulting output
	*
	* @exception CommException if the command is not supported
	*            or its address cannot be parsed
	*/
	protected void doHandleMessage(
		String objectName,
		String text,
		ByteBuffer in,
		ByteBuffer out)
			throws CommException {

		// The superclass handles the message first; this method only adds the rejections and the
		// address command below.
		super.doHandleMessage(objectName, text, in, out);

		// special handling for
		// "hscprot" or "hsctcpprot"
		// messages

		if (objectName.compareToIgnoreCase("hsctcpprot") == 0
				&& (text.compareToIgnoreCase("activate") != 0
					&& text.compareToIgnoreCase("deactivate") != 0)) {

			// Only "activate" and "deactivate" are accepted for "hsctcpprot". Both the object name
			// and the text are compared ignoring case.
			CommException x = new CommException(getName());

			x.appendInfo("handleMessage("
				+ '"' + objectName + '"' + ", "
				+ '"' + text + '"' + ", "
				+ "...): command is invalid (not supported)");

			throw x;
		}

		if (objectName.compareToIgnoreCase("hscprot") == 0) {

			// Unlike the object name, this prefix check is case-sensitive. substring(7) below
			// skips exactly the 7 characters of "address".
			if (text.startsWith("address") == false) {

				CommException x = new CommException(getName());

				x.appendInfo("handleMessage("
					+ '"' + objectName + '"' + ", "
					+ '"' + text + '"' + ", "
					+ "...): command is invalid (not supported)");

				throw x;
			}

			// Locked on this so the update and the reply agree with the synchronized getters.
			synchronized (this) {

				String addr = text
					.substring(7, text.length())
					.trim();

				// out is emptied before parsing, so a parse failure leaves it empty.
				out.clear();

				if (addr.length() > 0) {

					try {

						// Long.decode accepts decimal, "0x" or "#" hex, and leading-zero octal.
						// byteValue() keeps only the low 8 bits, so "0x1FF" becomes 0xFF and "300"
						// becomes 0x2C.
						address_ = Long.decode(addr).byteValue();
					}

					catch (NumberFormatException nested) {

						stxLog_.finest(
							"cannot parse query address: " + addr);

						InvalidValueException iv =
							new InvalidValueException(
								"handleMessageCommand parse hscprot address",
								addr);

						throw new CommException(iv, getName());
					}
				}

				// The reply always holds the address after any update, with "0x" in front.
				out.append("0x");
				out.append(LogUtil.getByteToHexStr(address_));
			}
		}
	}
}
