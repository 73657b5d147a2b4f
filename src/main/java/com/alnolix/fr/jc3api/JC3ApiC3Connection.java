package com.alnolix.fr.jc3api;

import com.alnolix.de.jcomm.CommException;
import com.alnolix.de.jcomm.ConnectTimeoutException;
import com.alnolix.de.jcomm.Connection;
import com.alnolix.de.jcomm.ConnectionAbortedByPeerException;
import com.alnolix.de.jcomm.ConnectionClosedByPeerException;
import com.alnolix.de.jcomm.ConnectionRefusedException;
import com.alnolix.de.jcomm.Connector;
import com.alnolix.de.jcomm.ConnectorCreator;
import com.alnolix.de.jcomm.ReadTimeoutException;
import com.alnolix.de.jcomm.WriteTimeoutException;

import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/** Class to handle C3Net connection */
public class JC3ApiC3Connection implements JC3ApiConstants {

	/* -- Members -- */

	/** Connection string */
	protected String connectStr_;

	/** Connect timeout */
	protected long connectTo_;

	/** Operations (read / write) timeout */
	protected long operationTo_;

	/** Log facility */
	protected Logger logger_;

	/** C3 Connector handle */
	protected Connector connector_;

	/** C3 Connection handle */
	protected Connection connection_;

	/* -- Methods -- */

	/**
	 * Create a JC3ApiC3Connection object with given string and timeouts
	 *
	 * @param connectStr String passed to ConnectorCreator.createConnector()
	 * @param connectTo Connection timeout in ms
	 * @param operationTo Operation timeout in ms
	 * @param logger Log file object
	 */
	public JC3ApiC3Connection(String connectStr, long connectTo, long operationTo, Logger logger) {
		connectStr_ = connectStr;
		connectTo_ = connectTo;
		operationTo_ = operationTo;
		logger_ = logger;
		connector_ = null;
		connection_ = null;
	}

	/**
	 * Get C3 connection
	 *
	 * @return C3 connection handle
	 */
	public Connection getConnection() {
		return connection_;
	}

	/**
	 * Create C3 connection to C3Net
	 *
	 * @throws CommException Failed to get connection
	 */
	public void createC3Connection() throws CommException {
		// A non-null connector means a connection was already attempted, so a second call is a
		// no-op. connector_ is assigned before connect(), so if connect() or establish() throws,
		// connector_ stays set and destroyC3Connection() must be called before retrying.
		if (connector_ != null) {
			return;
		}

		long startMs = JC3ApiUtils.GetTick();

		logger_.info("Creating connection `" + connectStr_ + "' (connect to = " + connectTo_ + " ms, operation to = " + operationTo_ + " ms) ...");
		connector_ = ConnectorCreator.createConnector(connectStr_);
		// connection_ is kept even if establish() below throws, so destroyC3Connection() can still
		// disconnect it.
		connection_ = connector_.connect(connectTo_);
		connection_.establish();
		connection_.setReadTimeouts(operationTo_, 1000);
		// Write timeouts are fixed here and do not follow operationTo_.
		connection_.setWriteTimeouts(5000, 1000);
		long elapsedMs = JC3ApiUtils.GetTick() - startMs;
		logger_.info("Ok, connection `" + connection_.getName() + "' established ! (took " + elapsedMs + " ms)");
	}

	/**
	 * Destroy C3 connection to C3Net
	 *
	 * @throws CommException Failed to disconnect
	 */
	public void destroyC3Connection() throws CommException {
		if (connector_ == null) {
			return;
		}

		// connection_ can be null when connect() failed after the connector was created; the
		// connector is still destroyed below.
		if (connection_ != null) {
			logger_.info("Disconnecting connection `" + connection_.getName() + "' ...");
			connector_.disconnect(connection_);
			connection_ = null;
			logger_.info("Ok, connection disconnected !");
		}

		// The connector is destroyed only after its connection has been disconnected.
		connector_.destroy();
		connector_ = null;
	}

	/**
	 * Convert JComm exception into JC3Api status
	 *
	 * @param ex JComm exception
	 *
	 * @return JC3Api status
	 */
	public static int exceptionToIntStatus(Exception ex) {
		// Status codes returned here must match intStatusToStr() and intStatusToC3AError(). Code 8
		// is never produced by this method.
		if (ex instanceof ConnectTimeoutException) {
			return 2; // connection timeout
		} else if (ex instanceof ConnectionRefusedException) {
			return 3; // connection refused
		} else if (ex instanceof ReadTimeoutException) {
			return 4; // read timeout
		} else if (ex instanceof WriteTimeoutException) {
			return 5; // write timeout
		} else if (ex instanceof ConnectionClosedByPeerException) {
			return 6; // connection closed by peer
		} else if (ex instanceof ConnectionAbortedByPeerException) {
			return 7; // connection aborted by peer
		} else {
			// For other exceptions only the direct cause is inspected. Unreachable or unknown
			// hosts count as refused (3). A SocketException whose message contains "connection
			// reset", in any case, counts as aborted (7).
			if (ex.getCause() == null) {
				return 1; // cannot say anything better
			}
			Throwable cause = ex.getCause();
			String msg = cause.getMessage();
			if (cause instanceof NoRouteToHostException ||
			    cause instanceof PortUnreachableException ||
			    cause instanceof UnknownHostException) {
				return 3;
			} else if (cause instanceof SocketException) {
			    	if (msg != null && msg.toLowerCase().contains("connection reset")) {
					return 7;
			    	} else {
			    		return 1;
			    	}
			} else {
				return 1;
			}
		}
	}

	/**
	 * Convert JC3Api status into string
	 *
	 * @param status JC3Api status
	 *
	 * @return Human-readable status
	 */
	public static String intStatusToStr(int status) {
		// Valid codes are 1 to 8. Any other value gives "error unknown ?".
		return	(status == 1) ? "error" :
			(status == 2) ? "connection timeout" :
			(status == 3) ? "connection refused" :
			(status == 4) ? "read timeout" :
			(status == 5) ? "write timeout" :
			(status == 6) ? "connection closed by peer" :
			(status == 7) ? "connection aborted by peer" :
			(status == 8) ? "connection accepted but not confirmed" : "error unknown ?";
	}

	/**
	 * Convert JC3Api status into C3Agent error status
	 *
	 * @param status JC3Api status
	 *
	 * @return equivalent C3Agent error status, or null if unknown
	 */
	public static C3AgentErrors intStatusToC3AError(int status) {
		// Codes 6 and 7 both map to the same closed-by-peer error. Codes outside 1 to 8 return
		// null, which callers must handle.
		return	(status == 1) ? C3AgentErrors.C3_AGENT_ERROR_C3NET_PROTOCOL_ERROR :
			(status == 2) ? C3AgentErrors.C3_AGENT_ERROR_C3NET_CONNECT_TIMEOUT :
			(status == 3) ? C3AgentErrors.C3_AGENT_ERROR_C3NET_CONNECT_REFUSED :
			(status == 4) ? C3AgentErrors.C3_AGENT_ERROR_C3NET_READ_TIMEOUT :
			(status == 5) ? C3AgentErrors.C3_AGENT_ERROR_C3NET_WRITE_TIMEOUT :
			((status == 6) || (status == 7)) ? C3AgentErrors.C3_AGENT_ERROR_C3NET_SESSION_CLOSED_BY_PEER :
			(status == 8) ? C3AgentErrors.C3_AGENT_ERROR_C3NET_SESSION_NOT_CONFIRMED : null;
	}
}
