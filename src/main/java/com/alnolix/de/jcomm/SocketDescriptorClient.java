package com.alnolix.de.jcomm;

import com.alnolix.de.jbase.InvalidValueException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLSocket;

/**
 *
 * [Internal] SocketDescriptorClient Class.
 *
 * It serves as a basic Client socket implementation.
 *
 */
public class SocketDescriptorClient
		extends SocketDescriptor {

	/**
	 * The underlying java.net client socket.
	 *
	 * Either passed in to the constructor or created there.
	 */
	protected Socket socket_;

	/**
	 * This is made true when a read on the socket
	 * signalled end-of-stream.
	 */
	protected boolean readClosedByPeer_;

	/**
	 * Flag for the write direction being closed by the peer,
	 * initially false.
	 */
	protected boolean writeClosedByPeer_;

	/**
	 * Creates a basic client SocketDescriptor.
	 *
	 * This either takes over ownership of the java.net.Socket
	 * passed in, or instantiates its own unconnected
	 * java.net.Socket.
	 *
	 * @param socket java.net.Socket to attach this object to,
	 *               null otherwise
	 *
	 * @exception CommException if a catastrophic error is detected
	 */
	public SocketDescriptorClient(
		Socket socket)
			throws CommException {

		super("[Client Socket]");

		// With null, a new unconnected Socket is created here. Otherwise the given socket is used
		// as is and is later shut down and closed by this descriptor.
		if (socket == null) {

			socket_ = new Socket();
		}

		else {

			socket_ = socket;
		}

		readClosedByPeer_ = false;
		writeClosedByPeer_ = false;
	}

	/**
	 * Creates a basic Client (no server) SocketDescriptor.
	 *
	 * @exception CommException if fails
	 */
	public SocketDescriptorClient()
			throws CommException {

		this(null);
	}

	/**
	 * Client sockets cannot accept connections,
	 * so this always throws.
	 *
	 * @return never returns
	 *
	 * @exception CommException always
	 */
	protected SocketDescriptor accept()
			throws CommException {

		CommException x = new CommException(getName());

		x.appendInfo("Client socket cannot accept()");

		throw x;
	}

	/**
	 * Bind to a local IP address.
	 *
	 * @param sa the local SocketAddress to bind to
	 *
	 * @exception CommException if binding fails
	 */
	protected void bind(
		SocketAddress sa)
			throws CommException {

		try {

			// The name carries a trailing "..." while bind is in progress, so an exception from
			// bind() is reported under that name.
			setName("[" + sa + "]...");

			socket_.bind(sa);

			getLogger().finest("bind() Ok, " + sa);

			setName("[" + sa + "]");
		}

		catch (IOException nested) {
			throw new CommException(nested, getName());
		}
	}

	/**
	 * Establishes an open connection to a remote TCP/IP server.
	 *
	 * This waits for the specified <code>timeout</code> time
	 * for the underlying TCP/IP connection channel to be
	 * established.
	 *
	 * @param sa the remote SocketAddress to connect to
	 * @param timeout the timeout in milliseconds used by the socket
	 *
	 * @exception CommException if the socket fails unexpectedly
	 */
	protected void connect(
		SocketAddress sa,
		long timeout)
			throws CommException {

		// Checked before the name is changed, so a null address leaves the previous name in place.
		if (sa == null) {

			InvalidValueException iv = new InvalidValueException(
				"SocketAddress endpoint", "null");

			throw new CommException(iv, getName());
		}

		setName("--> " + sa + "...");

		getLogger().finest(
			"Trying to connect() to remote host '"
			+ sa + "' for " + timeout + " ms...");

		// Catch order matters. ConnectException is a SocketException and must be caught before it.
		// SocketTimeoutException is an IOException and must be caught before the generic
		// IOException.
		try {

			// A timeout of 0 or 0xFFFFFFFF becomes 0, which Socket.connect treats as waiting
			// without limit.
			socket_.connect(sa, longToIntTimeout(timeout));

			getLogger().finest("Ok, client connection succeeded!");

			setName("--> " + sa);
		}

		catch (ConnectException nested) {

			// nobody listening on the remote host
			throw new ConnectionRefusedException(
				nested, getName());
		}

		catch (SocketTimeoutException nested) {

			// no connect response within the timeout
			CommException x = new ConnectTimeoutException(
				getName());

			x.appendInfo("Timeout " + timeout + " ms");

			throw x;
		}

		catch (SocketException nested) {

			throw new CommException(nested, getName());
		}

		catch (IOException nested) {

			throw new CommException(nested, getName());
		}
	}

	/**
	 * Reads data from the peer socket.
	 *
	 * @param bb the byte[] buffer to forward the data into
	 * @param off the write starting offset in bb
	 * @param len the expected number of bytes to read
	 * @param timeout the total timeout in milliseconds
	 * @param interTimeout the intercharacter timeout in ms
	 *
	 * @return int
	 *
	 * @exception CommException if the operation fails
	 */
	protected int read(
		byte[] bb,
		int off,
		int len,
		long timeout,
		long interTimeout)
			throws CommException {

		// Once a read has seen end-of-stream, every later call throws at once without touching the
		// socket.
		if (readClosedByPeer_) {

			CommException x = new ConnectionClosedByPeerException(
				getName());

			x.appendInfo("read already closed by peer in previous call");

			throw x;
		}

		// ta decides on each pass whether to poll, block without limit, or wait only the remaining
		// time.
		ConnectionTimeoutsAuto ta =
			new ConnectionTimeoutsAuto(
				timeout, interTimeout);

		int ba = 0;

		// SocketTimeoutException is caught before the IOException it extends, so a timeout returns
		// the bytes read so far instead of throwing.
		try {

			// Loops until len bytes are read, end-of-stream is seen, or the timeouts run out.
			do {

				int left = len - ba;
			
				if (ta.isZero()) {

					getLogger().finest("Zero timeout,"
						+ " checking for availability of data...");

					// With a zero timeout the call never waits. It returns 0 at once unless bytes
					// are already buffered.
					int avail = socket_.getInputStream().available();

					if (avail == 0 && socket_ instanceof SSLSocket) {

						// SSLSocket's available() only counts bytes
						// already decrypted, so a zero length read
						// with a short timeout is used to force
						// decryption of pending data

						getLogger().finest("Zero timeout, no data available"
							+ " on SSL Socket, forcing decryption with"
							+ " short read...");

						socket_.setSoTimeout(1);

						byte[] bb_ = new byte[0];
						// If the 1 ms wait elapses, the SocketTimeoutException leaves the loop
						// through the outer catch and the call returns the bytes read so far.
						int t = socket_.getInputStream().read(bb_);

						if (t == 0) {

							avail = socket_.getInputStream().available();
						}
					}
						
					if (avail == 0) {

						// Zero timeout means return immediately

						getLogger().finest("Zero timeout,"
							+ " no data available");

						return 0;
					}

					else {

						getLogger().finest("Zero timeout, ("
							+ avail + ") bytes available");
					}

					// Data is known to be available here, so the read below returns without
					// waiting even though 0 sets no limit.
					socket_.setSoTimeout(longToIntTimeout(0L));
				}

				else if (ta.isInfinite()) {

					getLogger().finest("Waiting for up to "
						+ left + " bytes forever (infinite timeout)");

					socket_.setSoTimeout(longToIntTimeout(0xFFFFFFFFL));
				}

				else {

					long currentTimeout = ta.getCurrentTimeout();

					// A remaining time of 0 ends the loop and returns the bytes read so far.
					if (currentTimeout == 0L) {

						getLogger().finest("Timeout has expired,"
							+ " breaking read() loop here");

						break;
					}

					getLogger().finest("Waiting for up to " + left
						+ " bytes for " + currentTimeout + " ms...");

					socket_.setSoTimeout(longToIntTimeout(currentTimeout));
				}

				// Each pass appends after the previous one. For example, with len 10 a first pass
				// reading 4 bytes leaves the next pass asking for 6 bytes at off + 4.
				int r = socket_.getInputStream().read(bb, off + ba, len - ba);

				if (r != -1) {

					ba += r;

					if (ba < len) {

						// TCP/IP does not respect message boundaries,
						// so we loop until the whole message has been read

						getLogger().finest("Read only " + r
							+ " byte(s) out of " + left
							+ " requested, will try to loop");
					}
				}

				else {

					// End-of-stream is remembered for later calls; bytes already read in this call
					// are still returned below.
					readClosedByPeer_ = true;
				}

				if (! readClosedByPeer_ && ba < len) {
				
					// The timeout budget is only advanced when another pass will follow.
					ta.updateCurrentTimeout();
				}
			}

			while (readClosedByPeer_ == false
				&& ta.isTimedout() == false
				&& ba < len);
		}

		catch (SocketTimeoutException nested) {

			// a timeout while reading is not an error here,
			// the bytes read so far are returned

			if (ba > 0) {

				getLogger().finest("Intercharacter timeout (" + interTimeout
					+ " ms) while reading, might be Ok."
					+ " Returning " + ba + " bytes read so far");
			}
		}

		catch (SocketException nested) {

			throw new CommException(nested, getName());
		}

		catch (IOException nested) {

			throw new CommException(nested, getName());
		}

		// End-of-stream with data returns the data, and the next call throws through
		// readClosedByPeer_. End-of-stream with no data throws now.
		if (readClosedByPeer_ != false) {

			// read() returned -1

			if (ba > 0) {

				getLogger().finest("Connection closed by peer"
					+ " while reading! Returning " + ba
					+ " bytes read so far anyway");
			}

			else {

				CommException x = new ConnectionClosedByPeerException(getName());

				x.appendInfo("socket_.read()" + " = -1");

				throw x;
			}
		}

		return ba;
	}

	/**
	 * Writes data to the peer socket.
	 *
	 * @param bb the byte[] buffer holding the data to write
	 * @param off the buffer data's offset
	 * @param len the expected number of bytes to write
	 * @param timeout the total timeout in milliseconds (unused)
	 * @param interTimeout the intercharacter timeout in ms (unused)
	 *
	 * @return int
	 *
	 * @exception CommException if the operation fails
	 */
	protected int write(
		byte[] bb,
		int off,
		int len,
		long timeout,
		long interTimeout)
			throws CommException {

		try {

			// OutputStream.write either hands over all len bytes or throws, so len is returned.
			// timeout and interTimeout are not applied.
			socket_.getOutputStream().write(bb, off, len);
		}

		catch (SocketException nested) {

			throw new CommException(nested, getName());
		}

		catch (IOException nested) {

			throw new CommException(nested, getName());
		}

		return len;
	}

	/**
	 * Shuts down this TCP/IP socket's read and write directions,
	 * if the socket is connected.
	 *
	 * @exception CommException if the operation fails
	 */
	protected void shutdown()
			throws CommException {

		try {

			// Socket throws when a direction is shut down twice or the socket is unconnected.
			// These checks make repeated calls harmless.
			if (socket_.isConnected()) {

				if (socket_.isInputShutdown() == false) {

					socket_.shutdownInput();
				}

				if (socket_.isOutputShutdown() == false) {

					socket_.shutdownOutput();
				}

				getLogger().finest(
					"socket connected, shutdown() Input/Output Ok");
			}

			else {

				getLogger().finest(
					"socket not connected, shutdown() not needed");
			}
		}

		catch (IOException nested) {

			throw new CommException(nested, getName());
		}
	}

	/**
	 * Closes the socket if it is not closed yet.
	 *
	 * @exception CommException if the operation fails
	 */
	protected void close()
			throws CommException {

		try {

			// Repeated calls are harmless; an already closed socket is only logged.
			if (socket_.isClosed() == false) {

				socket_.close();

				getLogger().finest("socket was opened, close() Ok");
			}

			else {

				getLogger().finest("socket already closed, close() not needed");
			}
		}

		catch (IOException nested) {

			throw new CommException(nested, getName());
		}
	}

	/**
	 * Sets the SO_REUSEADDR option.
	 *
	 * @param on setting to enable reuseAddress
	 *
	 * @exception CommException if the operation fails
	 */
	protected void setReuseAddress(
		boolean on)
			throws CommException {

		try {

			socket_.setReuseAddress(on);
		}

		catch (SocketException nested) {

			throw new CommException(nested, getName());
		}
	}

	/**
	 * Returns the state of the ReuseAddress option.
	 *
	 * @return boolean
	 *
	 * @exception CommException if the operation fails
	 */
	protected boolean getReuseAddress()
			throws CommException {

		boolean b = false;

		try {

			b = socket_.getReuseAddress();
		}

		catch (SocketException nested) {

			throw new CommException(nested, getName());
		}

		return b;
	}

	/**
	 * Sets the SO_KEEPALIVE option.
	 *
	 * @param on setting to enable KeepAlive
	 *
	 * @exception CommException if the operation fails
	 */
	protected void setKeepAlive(
		boolean on)
			throws CommException {

		try {

			socket_.setKeepAlive(on);
		}

		catch (SocketException nested) {

			throw new CommException(nested, getName());
		}
	}

	/**
	 * Returns the state of the KeepAlive option.
	 *
	 * @exception CommException if the operation fails
	 */
	protected boolean getKeepAlive()
			throws CommException {

		boolean b = false;

		try {

			b = socket_.getKeepAlive();
		}

		catch (SocketException nested) {

			throw new CommException(nested, getName());
		}

		return b;
	}

	/**
	 * Sets the SO_OOBINLINE option.
	 *
	 * @param on setting to enable OOBInline
	 *
	 * @exception CommException if the operation fails
	 */
	protected void setOOBInline(
		boolean on)
			throws CommException {

		try {

			socket_.setOOBInline(on);
		}

		catch (SocketException nested) {

			throw new CommException(nested, getName());
		}
	}

	/**
	 * Returns the state of the OOBInline option.
	 *
	 * @exception CommException if the operation fails
	 */
	protected boolean getOOBInline()
			throws CommException {

		boolean b = false;

		try {

			b = socket_.getOOBInline();
		}

		catch (SocketException nested) {

			throw new CommException(nested, getName());
		}

		return b;
	}

	/**
	 * Sets the SO_LINGER option.
	 *
	 * @param on setting to enable SoLinger
	 * @param len the linger time
	 *
	 * @exception CommException if the operation fails
	 */
	protected void setSoLinger(
		boolean on,
		int len)
			throws CommException {

		try {

			socket_.setSoLinger(on, len);
		}

		catch (SocketException nested) {

			throw new CommException(nested, getName());
		}

		catch (IllegalArgumentException nested) {

			// invalid linger value
			throw new CommException(nested, getName());
		}
	}

	/**
	 * Returns the SO_LINGER option.
	 *
	 * @return int
	 *
	 * @exception CommException if the operation fails
	 */
	protected int getSoLinger()
			throws CommException {

		// Socket.getSoLinger returns -1 when lingering is disabled.
		int r = -1;

		try {

			r = socket_.getSoLinger();
		}
		catch (SocketException nested) {

			throw new CommException(nested, getName());
		}

		return r;
	}

	/**
	 * Returns the remote address the java.net.Socket is connected to.
	 *
	 * @return InetAddress of the remote host
	 *
	 * @exception CommException if the operation fails
	 */
	protected InetAddress getInetAddress()
			throws CommException {

		// Socket.getInetAddress returns null while the socket is not connected.
		return socket_.getInetAddress();
	}

	/**
	 * Returns the port that the java.net.Socket is connected to.
	 *
	 * @return int port, 0 if socket isn't connected
	 *
	 * @exception CommException if the operation fails
	 */
	protected int getPort()
			throws CommException {

		return socket_.getPort();
	}

	/**
	 * Returns the port that is bound to the local socket.
	 *
	 * @return int port
	 *
	 * @exception CommException if the operation fails
	 */
	protected int getLocalPort()
			throws CommException {

		// Socket.getLocalPort returns -1 while the socket is not bound.
		return socket_.getLocalPort();
	}

	/**
	 * Returns the underlying java.net.Socket.
	 *
	 * @return Socket
	 *
	 * @exception CommException if the operation fails
	 */
	protected Socket getSocket()
			throws CommException {

		// This is the live socket held by this descriptor, so options or state changed through it
		// apply here too.
		return socket_;
	}
}
