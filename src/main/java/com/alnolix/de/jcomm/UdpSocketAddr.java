package com.alnolix.de.jcomm;

import com.alnolix.de.jbase.InvalidValueException;

/**
 * UDP end point: both sides use one datagram socket, which is also the connection.
 */
class UdpSocketAddr extends IpSocketAddr {

	/** Any address, any port (the system chooses). */
	public UdpSocketAddr() throws InvalidValueException {
		this("", "");
	}

	public UdpSocketAddr(String addr, String port) throws InvalidValueException {
		super(addr, port, "udp");
	}

	public SocketDescriptor create_descriptor(boolean active) throws CommException {
		return new SocketDescriptorDatagram();
	}

	protected SocketDescriptor getConnection(SocketDescriptor sdp) throws CommException {
		return sdp;
	}

	protected IpSocketAddr getPeerSocket(SocketDescriptor sdp) throws CommException {
		try {
			return new UdpSocketAddr(sdp.getInetAddress().getHostAddress(), Integer.toString(sdp.getPort()));
		} catch (InvalidValueException e) {
			throw new CommException(e, sdp.getName());
		}
	}
}
