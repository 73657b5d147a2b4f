package com.alnolix.de.jcomm;

import com.alnolix.de.jbase.InvalidValueException;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstract IP end point holding address, port, protocol and a cached display name; subclasses
 * create the descriptors and accept connections.
 */
abstract class IpSocketAddr {

	// this socket: the address of this end-point of the connection
	protected InetAddress addr_;
	protected int port_;
	protected String proto_;

	private String name_;

	protected IpSocketAddr peer_socket_;

	// convenience logging object
	protected Logger ipLogger_ = Logger.getLogger("com.alnolix.de.jcomm.ip");

	// if we do auto setting of numericAddr_ and numericPort_, we
	// remember that by this boolean
	protected boolean numericAuto_ = true;
	// once setNumeric() was called explicitly, numericAuto_ is cleared so
	// that address resolution no longer changes these settings.
	protected boolean numericPort_ = false;
	protected boolean numericAddr_ = false;

	protected IpSocketAddr(String addr, String port, String proto)
			throws InvalidValueException {

		// The protocol is checked first, so a missing one fails before any name lookup. The port
		// is parsed before the address. updateName must run last because it reads all three.
		IpUpdateServiceProto(proto);
		IpUpdateServicePort(port);
		IpUpdateHostAddress(addr);

		updateName();
	}

	public String getProto() {
		return proto_;
	}

	void setProto(String proto) {
		this.proto_ = proto;
	}

	public String getProtoName() {
		return proto_;
	}

	public InetAddress getAddr() {
		return addr_;
	}

	void setAddr(InetAddress addr) {
		this.addr_ = addr;
	}

	/**
	 * The wildcard address is shown as INADDR_ANY. Otherwise a reverse lookup is done unless
	 * numericAddr_ is set, so this can block on the name service.
	 */
	public String getAddrName() {
		if (!getAddr().isAnyLocalAddress()) {
			if (!numericAddr_) {
				String host = getAddr().getHostName();
				ipLogger_.finest("Reverse lookup for '"
						+ getAddr().getHostAddress() + "' returned '" + host
						+ "'");
				return host;
			} else {
				return getAddr().getHostAddress();
			}
		} else {
			return "INADDR_ANY";
		}
	}

	int getPort() {
		return port_;
	}

	void setPort(int port) {
		this.port_ = port;
	}

	/**
	 * A port of 0 means "any" and is shown as ANY.
	 */
	public String getPortName() {
		if (getPort() == 0) {
			return "ANY";
		} else {
			return Integer.toString(getPort());
		}
	}

	public String getName() {
		return name_;
	}

	/**
	 * Binds the descriptor to this address.
	 */

	void give_name(SocketDescriptor sdp) throws CommException {
		// With port 0 the system picks the local port at bind time.
		InetSocketAddress addr = new InetSocketAddress(getAddr(), getPort());
		sdp.bind(addr);
	}

	/**
	 * Connects the descriptor to the peer address; if this address has no
	 * port yet, the port assigned by the system is taken over.
	 */

	void connectto(SocketDescriptor sdp,
			IpSocketAddr peer,
			long currentTimeout) throws CommException {
		sdp.connect(new InetSocketAddress(peer.getAddr(), peer.getPort()),
				currentTimeout);
		// Only an unset port (0) is replaced. updateName is needed so that name_ shows the
		// assigned port instead of ANY.
		if (this.getPort() == 0) {
			this.setPort(sdp.getLocalPort());
			updateName();
			this.ipLogger_.finest("System assigned ephemeral TCP port '"
					+ this.getPortName() + "' for this connection");
		}
	}

	public void setNumeric() {
		setNumeric(true);
	}

	public void setNumeric(boolean numeric) {
		setNumeric(numeric, numeric);
	}

	/**
	 * Clearing numericAuto_ stops IpUpdateHostAddress from overriding these flags on later address
	 * updates.
	 */
	public void setNumeric(boolean addr, boolean port) {
		numericAuto_ = false;
		this.numericAddr_ = addr;
		this.numericPort_ = port;
	}

	/**
	 * This method only ever sets flags to true and never clears them. name_ is not rebuilt here.
	 */
	public void takeNumericAuto(IpSocketAddr rhs) {

		boolean rhs_numericAddr_ = rhs.getNumericAddr();
		boolean rhs_numericPort_ = rhs.getNumericPort();

		// When we are the wildcard and the peer is not, both branches make the address numeric, so
		// the peer's flag does not change the outcome.
		if (getAddr().isAnyLocalAddress()
				&& !rhs.getAddr().isAnyLocalAddress() && rhs_numericAddr_) {
			// if we are ANYADDR, we take automatic numeric names from the
			// other side
			if (ipLogger_.isLoggable(Level.FINEST)) {
				ipLogger_.finest("numeric address " + this.toString()
						+ " because " + rhs);
			}
			this.numericAddr_ = true;
		} else if (getAddr().isAnyLocalAddress()
				&& !rhs.getAddr().isAnyLocalAddress()) {
			// if we are ANYADDR, but the other side is not, we use numeric
			// names in any case
				if (ipLogger_.isLoggable(Level.FINEST)) {
					ipLogger_.finest("numeric address " + this.toString()
							+ " because ANY " + rhs);
				}
				this.numericAddr_ = true;
		}

		// The port becomes numeric only if ours is 0, the peer's is not 0, and the peer's port is
		// numeric.
		if (getPort() == 0 && rhs.getPort() != 0 && rhs_numericPort_) {
			// if our port is ANY, we take automatic port names from the
			// other side, provided its port is not ANY
			if (ipLogger_.isLoggable(Level.FINEST)) {
				ipLogger_.finest("numeric port " + this.toString()
						+ " because " + rhs);
			}
			this.numericPort_ = true;
		}
	}

	public boolean getNumericAddr() {
		return numericAddr_;
	}

	public boolean getNumericPort() {
		return numericPort_;
	}

	protected void IpUpdateHostAddress(String addr) throws InvalidValueException {
		try {
			if ((addr == null) || (addr.length() == 0)) {
				setAddr(InetAddress.getByAddress(new byte[] {
						(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 }));

				// expecting "0.0.0.0" --> success

				if (!this.getAddr().isAnyLocalAddress()) {
					throw new InvalidValueException(
							"InetAddress.getByAddress(any)", this.getAddr()
							.toString());
				}

				// addr is reassigned only for the log line below.
				addr = "INADDR_ANY";
			} else {
				setAddr(InetAddress.getByName(addr));
				if (this.getAddr().getHostAddress().compareTo(addr) == 0) {
					ipLogger_.finest("Provided address '" + addr
							+ "' is numeric, no lookup was performed");
					if (numericAuto_) {
						// no lookup was done, name was already numeric
						numericAddr_ = true;
					}
				} else {
					ipLogger_
							.finest("Provided address '" + addr
									+ "' not numeric, lookup was performed");
					if (numericAuto_) {
						numericAddr_ = false;
					}
				}
			}
		} catch (UnknownHostException e) {
			InvalidValueException wrapex = new InvalidValueException(e,
					"InetAddress.getByName(addr)", addr);
			wrapex.appendInfo("Host `" + addr + "' not known");
			throw wrapex;
		}
		ipLogger_.finest("Resolved InetAddress '" + addr + "' to '"
				+ getAddr().toString() + "'");
	}

	protected
	void IpUpdateServicePort(String port) throws InvalidValueException {
		// A null or empty port gives 0, meaning any port.
		if ((port == null) || (port.length() == 0)) {
			setPort(0);// 0 stands for any port
		} else {
			try {
				setPort(Integer.parseInt(port));
			} catch (NumberFormatException e) {
				throw new InvalidValueException(
						"Integer.parseInt(service)", port);
			}
			// The range is checked after parsing: "-1" and "70000" both parse but are rejected
			// here.
			if ((getPort() < 0) || (getPort() > 65535)) {
				throw new InvalidValueException(
						"Parameter error (port < 0 || port > 65535)", port);
			}
		}
		ipLogger_.finest("Resolved Port to '" + getPortName() + "'");
	}

	protected
	void IpUpdateServiceProto(String proto) throws InvalidValueException {
		// Protocol is mandatory; null and empty are both rejected.
		if ((proto == null) || (proto.length() == 0)) {
			throw new InvalidValueException("Parameter error (proto)", "null/empty");
		} else {
			proto_ = proto;
		}
	}

	// must be called again whenever getAddr() or getPort() changed:
	protected void updateName() {
		name_ = getAddrName();
		name_ = name_ + ":";
		name_ = name_ + getPortName();
		name_ = name_ + "[";
		name_ = name_ + getProtoName();
		name_ = name_ + "]";
	}

	public String toString() {
		return this.getName();
	};

	public
	abstract SocketDescriptor create_descriptor(boolean proxy)
			throws CommException;

	protected
	abstract SocketDescriptor getConnection(SocketDescriptor sdp)
			throws CommException;

	protected
	abstract IpSocketAddr getPeerSocket(SocketDescriptor sdp)
			throws CommException;

}
