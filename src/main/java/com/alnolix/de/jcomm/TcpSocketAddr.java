package com.alnolix.de.jcomm;

import com.alnolix.de.jbase.InvalidValueException;

/**
 * TCP end point: an active end uses a client socket, a passive end a server socket that accepts
 * one peer per connect.
 */
class TcpSocketAddr extends IpSocketAddr {

	/** Any address, any port (the system chooses). */
	public TcpSocketAddr() throws InvalidValueException {
		this("", "");
	}

	public TcpSocketAddr(String addr, String port) throws InvalidValueException {
		super(addr, port, "tcp");
	}

	public SocketDescriptor create_descriptor(boolean active) throws CommException {
		return active ? new SocketDescriptorClient() : new SocketDescriptorServer();
	}

	protected SocketDescriptor getConnection(SocketDescriptor sdp) throws CommException {
		return sdp.accept();
	}

	protected IpSocketAddr getPeerSocket(SocketDescriptor sdp) throws CommException {
		try {
			return new TcpSocketAddr(sdp.getInetAddress().getHostAddress(), Integer.toString(sdp.getPort()));
		} catch (InvalidValueException e) {
			throw new CommException(e, sdp.getName());
		}
	}
}
