package com.alnolix.de.jcomm;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Listens on TCP port and decorates accepted
 * {@link com.alnolix.de.jcomm.TcpConnection}s with
 * {@link com.alnolix.de.jcomm.SslTcpConnection}.
 */
public class SslTcpConnector extends ConnectorDecorator
{

	/**
	 * Construct new connector using an already existing
	 * {@link com.alnolix.de.jcomm.TcpConnector}.
	 *
	 * @param tcpConnector the TCP connector to be decorated
	 * @param active       an active SSL connection with an "SSL client" role is created
	 *                     <em>true</em>, a passive SSL connection with an "SSL server"
	 *                     role is created <em>false</em>
	 * @throws CommException if something goes wrong with nested connector or SSL context
	 */
	public SslTcpConnector(TcpConnector tcpConnector, boolean active) throws CommException
	{
		super(tcpConnector);
		sslActive_ = active;
		name_ = "SslTcpConnector(";
		name_ += tcpConnector.getName();
		name_ += ")";
		// The SSL contexts are static and shared by every connector of the same role, so loading
		// and checking them is serialized on the class lock.
		synchronized (SslTcpConnector.class)
		{
			sslContextInit();
		}
		ctrlLogger_.finest(name_ + " constructed");
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public synchronized void destroy() throws CommException
	{
		// Connections are disconnected before the nested connector is destroyed.
		disconnectAll();
		super.destroy();
	}

	@Override
	protected Connection createDecoratedConnection(Connection connection) throws CommException
	{
		if (!(connection instanceof TcpConnection))
		{
			CommException ce = new CommInternalException(getName());
			ce.appendInfo("Cannot decorate connections other than TCP");
			throw ce;
		}
		SSLSocketFactory sslSocketFactory;
		synchronized (SslTcpConnector.class)
		{
			// Read under the same class lock that guards initialization of the shared contexts.
			sslSocketFactory = getSslContext().getSocketFactory();
		}
		return new SslTcpConnection((TcpConnection) connection, sslSocketFactory, sslActive_);
	}

	protected void sslContextInit() throws CommException
	{
		// Only the first connector of each role loads its context; later ones reuse it, so key
		// store settings read after that have no effect for that role.
		if (getSslContext() != null)
		{
			String which = (sslActive_) ? "active" : "passive";
			connectorLogger_.finest("SSL Context (" + which + ") already loaded, will reuse!");
			return;
		}
		connectorLogger_.finest("Loading SSL Context...");
		FileInputStream keyStoreFis = null;
		try
		{
			SslParameters.getInstance().setTrustStore();
			// create key managers (needed for passive connections or with client authentification)
			KeyManager[] keyManagers = null;
			// Key managers are loaded for the server role always, and for the client role only
			// when client authentication is on.
			if ((!sslActive_) || (sslActive_ && SslParameters.getInstance().getClientAuth()))
			{
				connectorLogger_.finest("Loading SSL KeyStore `" + SslParameters.getInstance().getKeyStore() + "'...");
				keyStoreFis = new FileInputStream(SslParameters.getInstance().getKeyStore());
				KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				keyStore.load(keyStoreFis, SslParameters.getInstance().getKeyStorePassword());
				KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				keyManagerFactory.init(keyStore, SslParameters.getInstance().getKeyStorePassword());
				keyManagers = keyManagerFactory.getKeyManagers();
			}
			else
			{
				connectorLogger_.finest("No need to load SSL KeyStore: active SSL connection and client authentification not required");
			}
			// no trust managers given, so the default ones are used
			setSslContext(SSLContext.getInstance("TLS"));
			// A null random source lets the platform choose its default.
			getSslContext().init(keyManagers, null, null);
			connectorLogger_.finest("SSL Context successfully initialized for protocol " + getSslContext().getProtocol());
		}
		catch (UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException | CertificateException
				| KeyManagementException ce)
		{
			throw new CommException(ce, getName());
		}
		catch (IOException ioe)
		{
			throw new CommException(ioe, getName());
		}
		finally
		{
			// The stream is closed even when loading fails; a close error is ignored so it cannot
			// replace the exception already thrown.
			if (keyStoreFis != null)
			{
				try
				{
					keyStoreFis.close();
				}
				catch (IOException ioe)
				{
					// ignore
				}
			}
		}
	}

	/**
	 * Get corresponding (active/passive) SSL context.
	 *
	 * @return correct SSL context
	 */
	protected SSLContext getSslContext()
	{
		if (sslActive_)
		{
			return sslContextActive_;
		}
		return sslContextPassive_;
	}

	/**
	 * Set corresponding (active/passive) SSL context.
	 */
	protected void setSslContext(SSLContext sslContext)
	{
		if (sslActive_)
		{
			sslContextActive_ = sslContext;
		}
		else
		{
			sslContextPassive_ = sslContext;
		}
	}

	/**
	 * One context per role for the whole process, selected through sslActive_ by getSslContext()
	 * and setSslContext().
	 */
	protected static SSLContext sslContextActive_;
	protected static SSLContext sslContextPassive_;
	/**
	 * Establish active SSL connection
	 * (connecting party<-> SSL client role) or
	 * passive SSL connection
	 * (waiting for communication with SSL server role)
	 */
	protected boolean sslActive_;
}
