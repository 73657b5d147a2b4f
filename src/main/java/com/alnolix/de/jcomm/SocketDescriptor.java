package com.alnolix.de.jcomm;

import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.logging.Logger;

/**
 * [Internal] Abstract SocketDescriptor Base Class.
 *
 * It serves as a basic socket implementation class,
 * from which concrete socket descriptors like
 * {@link SocketDescriptorClient} are derived.
 *
 */
public abstract class SocketDescriptor {

	/**
	 * The "standard" simple socket descriptor name.
	 *
	 * This is used for log messages and other places.
	 */
	private String name_;

	/**
	 * The "standard" socket descriptor logger.
	 */
	private Logger logger_;

	/**
	 * Creates a basic abstract SocketDescriptor.
	 *
	 * @param name the "standard" (nice readable) name,
	 *             used for log messages and other places
	 *
	 * @exception CommException if new instance failed
	 */
	public SocketDescriptor(
		String name)
			throws CommException {

		super();

		// name_ appears in log text and in thrown CommExceptions. The client subclass changes it
		// as bind and connect progress.
		name_ = name;

		// Logger.getLogger returns one shared instance per name, so this logger's level controls
		// logging for every socket descriptor.
		logger_ = Logger.getLogger("com.alnolix.de.jcomm.sock");
	}

	/**
	 * Returns the {@link SocketDescriptor}'s {@link #getName()} string.
	 *
	 * This overrides the {@link Object#toString()} standard method.
	 *
	 * @return the name of this object
	 */
	public String toString()
	{
		// Returns whatever name was last set, including null if the descriptor was created with a
		// null name.
		return getName();
	}

	/**
	 * Returns the {@link SocketDescriptor}'s simple name (logging).
	 *
	 * @return the name of this object
	 */
	protected String getName()
	{
		return name_;
	}

	/**
	 * Updates the {@link SocketDescriptor}'s {@link #getName()} string.
	 *
	 * @param name the new name of this object
	 */
	protected void setName(
		String name)
	{
		name_ = name;
	}

	/**
	 * Returns this {@link SocketDescriptor}'s logger object.
	 *
	 * @return this socket's Logger
	 */
	protected Logger getLogger()
	{
		return logger_;
	}

	/**
	 * Convert a {@link Connection} timeout (long) into a Socket timeout
	 * (int).
	 *
	 * This needs special checking, 0 and 0xffffffff become 0
	 * (disabled/infinite), and values past the "signed limit"
	 * of the 32bit value 0x7fffffff are truncated to
	 * {@link Integer#MAX_VALUE}.
	 *
	 * @param timeout Connection timeout value
	 *
	 * @return Socket timeout value
	 */
	protected int longToIntTimeout(
		long timeout)
	{
		int r = 0;

		// 0xFFFFFFFF must be tested before the Integer.MAX_VALUE clamp. It is larger than
		// Integer.MAX_VALUE and would otherwise become a finite timeout instead of 0.
		// java.net.Socket treats a timeout of 0 as no limit.
		if (timeout == 0L) {

			logger_.finest("Zero timeout, disabling receive timeout");
		}

		else if (timeout == 0xFFFFFFFFL) {

			logger_.finest("Infinite timeout, disabling receive timeout");
		}

		else if (timeout > Integer.MAX_VALUE) {

			logger_.warning("Long timeout " + timeout + " truncated"
				+ " to Int timeout " + Integer.MAX_VALUE);

			// Larger values are clamped, e.g. 3000000000 ms becomes 2147483647 ms, about 24.8
			// days.
			r = Integer.MAX_VALUE;
		}

		else {
			// The cast is lossless here because timeout is at most Integer.MAX_VALUE.
			r = (int)timeout;
		}

		return r;
	}

	/**
	 * Establishes an open connection to a remote TCP/IP server
	 * without an explicit remote address.
	 *
	 * @param timeout the timeout in milliseconds used by the socket
	 *
	 * @exception CommException if the socket fails unexpectedly
	 */
	protected void connect(
		long timeout)
			throws CommException {

		// Passes a null address. SocketDescriptorClient.connect rejects null with an
		// InvalidValueException wrapped in a CommException.
		connect(null, timeout);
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
	protected abstract void connect(
		SocketAddress sa,
		long timeout)
			throws CommException;

	/**
	 * Accepts an incoming connection.
	 *
	 * @exception CommException if the socket fails
	 * @return a SocketDescriptor for the accepted connection
	 */
	protected abstract SocketDescriptor accept()
		throws CommException;

	/**
	 * Writes data to the peer socket.
	 *
	 * @param bb the byte[] buffer holding the data to write
	 * @param off the read starting offset in bb
	 * @param len the expected number of bytes to write
	 * @param timeout the total timeout in milliseconds
	 * @param interTimeout the intercharacter timeout in ms
	 *
	 * @return int
	 *
	 * @exception CommException if the operation fails
	 */
	protected abstract int write(
		byte[] bb,
		int off,
		int len,
		long timeout,
		long interTimeout)
			throws CommException;

	/**
	 * Shuts down the socket's input and output.
	 *
	 * @exception CommException if an error condition occurs
	 */
	protected abstract void shutdown()
		throws CommException;

	/**
	 * Closes this socket.
	 *
	 * This method should be called inside finally{} blocks
	 * to ensure clean-up.
	 *
	 * @exception CommException if the operation fails
	 */
	protected abstract void close()
		throws CommException;

	/**
	 * Sets the SO_REUSEADDR option.
	 *
	 * @exception CommException if the operation fails
	 */
	protected abstract void setReuseAddress(
		boolean on) throws CommException;

	/**
	 * Returns the SO_REUSEADDR option.
	 *
	 * @exception CommException if the operation fails
	 */
	protected abstract boolean getReuseAddress() throws CommException;

	/**
	 * Sets the SO_KEEPALIVE option.
	 *
	 * @exception CommException if the operation fails
	 */
	protected abstract void setKeepAlive(
		boolean on)
			throws CommException;

	/**
	 * Returns the SO_KEEPALIVE option.
	 *
	 * @exception CommException if the operation fails
	 */
	protected abstract boolean getKeepAlive()
		throws CommException;

	/**
	 * Sets the SO_OOBINLINE option.
	 *
	 * @exception CommException if the operation fails
	 */
	protected abstract void setOOBInline(
		boolean on) throws CommException;

	/**
	 * Returns the SO_OOBINLINE option.
	 *
	 * @exception CommException if the operation fails
	 */
	protected abstract boolean getOOBInline() throws CommException;

	/**
	 * Sets the SO_LINGER option.
	 *
	 * @param on whether lingering is enabled
	 * @param len the linger time
	 *
	 * @exception CommException if operation fails
	 */
	protected abstract void setSoLinger(
		boolean on,
		int len)
			throws CommException;

	/**
	 * Returns the SO_LINGER option.
	 *
	 * @return int see setSoLinger() for info
	 *
	 * @exception CommException if operation fails
	 */
	protected abstract int getSoLinger() throws CommException;

	/**
	 * Returns the remote address this object is connected to.
	 *
	 * @return the remote InetAddress
	 *
	 * @exception CommException if the operation fails
	 */
	protected abstract InetAddress getInetAddress() throws CommException;

	/**
	 * Returns the local port this object is bound to.
	 *
	 * @return int port that is bound to the local Socket address
	 *
	 * @exception CommException if the operation fails
	 */
	protected abstract int getLocalPort() throws CommException;

	/**
	 * Returns the remote port this object is connected to.
	 *
	 * @return int connected port
	 *
	 * @exception CommException if the operation fails
	 */
	protected abstract int getPort() throws CommException;

	/**
	 * Reads data from the peer socket.
	 *
	 * @param cv where to store the read data
	 * @param off the write starting offset in cv
	 * @param len the number of bytes to read
	 * @param timeout the total timeout in milliseconds
	 * @param interTimeout the intercharacter timeout in ms
	 *
	 * @return int
	 *
	 * @exception CommException if operation fails
	 */
	protected abstract int read(
		byte[] cv,
		int off,
		int len,
		long timeout,
		long interTimeout)
			throws CommException;

	/**
	 * Bind to a local IP address.
	 *
	 * @param sa the local SocketAddress to bind to
	 *
	 * @exception CommException if the operation fails
	 */
	protected abstract void bind(
		SocketAddress sa)
			throws CommException;

	/**
	 * Listens for incoming connections; does nothing here.
	 *
	 * @param len the backlog length (ignored)
	 *
	 * @return always 0
	 */
	protected int listen(
		int len)
	{
		// The backlog len is not used; 0 is returned for every input.
		return 0; // unsupported at the moment
	}
}
