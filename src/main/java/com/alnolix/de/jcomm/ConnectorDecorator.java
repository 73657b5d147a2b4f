/*
 * Wraps a lower Connector so that each connection it makes goes through the abstract
 * createDecoratedConnection hook, and the caller gets the wrapped connection. doConnect asks the
 * lower connector to connect, wraps the result and records the pair. disconnect finds the wrapped
 * connection in those records by identity and tears down both halves, so every connection handed
 * out must come back through this decorator's disconnect. Timeouts are not kept here but are read
 * from and written to the lower connector. destroy also destroys the lower connector, which this
 * decorator therefore owns.
 */
package com.alnolix.de.jcomm;

import java.util.Iterator;
import java.util.Vector;

/*****************************************************************************
 * ConnectorDecorator class. Wraps a lower connector and decorates every
 * connection it establishes.
 *******************************************************************************
 */

public abstract class ConnectorDecorator extends Connector
{

  // Instance attributes
  private Connector connector_;
  protected String name_;
  /**
   * One entry per connection handed out by doConnect and not yet disconnected; it is changed only
   * under this object's lock.
   */
  private Vector<Decorated> decorators_;


  protected ConnectorDecorator(Connector lower_conn) throws CommException
  {
    // With no lower connector, 0xfffffffeL goes on, the value InvalidTimeoutException labels
    // DEFAULT_MILLISECS; otherwise the lower connector's connect timeout is taken.
    this(lower_conn, lower_conn == null ? 0xfffffffeL : lower_conn.getConnectTimeout());
  }


  protected ConnectorDecorator(Connector lower_conn, long connect_timeout)
      throws CommException
  {
    // 0xfffffffeL with a lower connector present is replaced by that connector's connect timeout;
    // any other value, or a missing lower connector, reaches the superclass unchanged.
    super(
        connect_timeout == 0xfffffffeL && lower_conn != null ? lower_conn
            .getConnectTimeout() : connect_timeout);
    connector_ = lower_conn;
    decorators_ = new Vector<Decorated>();
    name_ = new StringBuilder("ConnectorDecorator(").append(
        lower_conn == null ? "null" : lower_conn.getName()).append(")")
        .toString();
    ctrlLogger_.finest(name_ + " constructed");
  }


  /**
   * Subclasses wrap the given lower connection; if this throws, doConnect disconnects the lower
   * connection before the exception leaves.
   */
  protected abstract Connection createDecoratedConnection(Connection lower_conn)
      throws CommException;


  @Override
  public synchronized void destroy() throws CommException
  {
    ctrlLogger_.finest(name_ + " destroying owned connector");
    // The owned lower connector is destroyed before the superclass part.
    Connector conn = getConnector();
    if (conn != null)
    {
      conn.destroy();
    }
    ctrlLogger_.finest(name_ + " destroyed");
    super.destroy();
  }


  public String getName()
  {
    return name_;
  }


  @Override
  public synchronized void getNetworkInfo(StringBuffer info,
      StringBuffer localinfo, StringBuffer remoteinfo, StringBuffer more)
      throws CommException
  {
    Connector conn = connector_;
    // Both address buffers are cleared first, so with no lower connector they come back empty
    // instead of keeping the caller's old text.
    localinfo.replace(0, localinfo.length(), "");
    remoteinfo.replace(0, remoteinfo.length(), "");
    String s;
    if (conn != null)
    {
      getConnector().getNetworkInfo(info, localinfo, remoteinfo, more);
      s = info.toString();
    }
    else
    {
      s = "null";
    }
    // For example, lower info "tcp" becomes "decorator(tcp)"; with no lower connector it is
    // "decorator(null)".
    s = "decorator(" + s + ")";
    info.replace(0, info.length(), s);
  }


  @Override
  protected Connection doConnect() throws CommException
  {
    Connection first;
    Connector lower;
    Connection second;
    ctrlLogger_.finest("ConnectorDecorator doConnect(), trying to connect lower "
        + getConnector().getName()
        + " and then decorate connection, timeout = "
        + getConnectTimeout() + " ms...");
    lower = getConnector();
    // The lower connect runs outside this object's lock, so a slow connect does not hold up
    // disconnects of other connections.
    second = lower.connect(getConnectTimeout());
    boolean wrapped = false;
    try
    {
      first = createDecoratedConnection(second);
      wrapped = true;
    }
    finally
    {
      // Reached only when wrapping threw: the lower connection is released so it is not left open,
      // and the exception goes on to the caller.
      if (!wrapped)
      {
        lower.disconnect(second);
      }
    }
    synchronized (this)
    {
      // The pair is recorded only after wrapping succeeded, so disconnect can later find the lower
      // half.
      decorators_.add(new Decorated(first, second));
    }
    return first;
  }


  /**
   * Does nothing; disconnect below releases the lower connection itself.
   */
  protected void doDisconnect(Connection conn) throws CommException
  {
  }


  @Override
  public synchronized void disconnect(Connection conn) throws CommException
  {
    ctrlLogger_.finest("ConnectorDecorator overloaded disconnect()");
    for (Iterator<Decorated> i = decorators_.iterator(); i.hasNext();)
    {
      Decorated decorated;
      decorated = i.next();
      // Matched by reference, so only the exact object doConnect returned is found.
      if (decorated.first == conn)
      {
        Connection c_first;
        Connection c_second;
        String c_name;
        String lowername;
        c_first = decorated.first;
        c_second = decorated.second;
        c_name = c_first.getName();
        lowername = c_second.getName();
        // The wrapped connection goes through the superclass first, then the entry is dropped, and
        // only then is the lower connection disconnected.
        super.disconnect(c_first);
        i.remove();
        getConnector().disconnect(c_second);
        ctrlLogger_.finest("OK, ConnectorDecorator disconnected lower "
            + "connection (" + lowername + ") used by (" + c_name + ")");
        return;
      }
    }

    // Nothing matched: the connection was not made here or was already disconnected, so a second
    // disconnect of the same connection ends here.
    CommException commex = new CommException(conn.getName());
    commex.appendInfo("The connection " + conn.getName()
        + " is not administrated by the " + "ConnectorDecorator "
        + getName() + ". This is definitely an internal error");
    ctrlLogger_.finest("ConnectorDecorator cannot disconnect because" +
        " unknown connection, throwing " + commex);
    throw commex;
  }


  protected Connector getConnector()
  {
    return connector_;
  }


  /**
   * This and the timeout methods below pass straight to the lower connector and need it to be
   * present; the value given to the superclass constructor is not what they return.
   */
  public long getConnectTimeout() throws CommException
  {
    return getConnector().getConnectTimeout();
  }


  public long getTotalReadTimeout() throws CommException
  {
    return getConnector().getTotalReadTimeout();
  }


  public long getByteReadTimeout() throws CommException
  {
    return getConnector().getByteReadTimeout();
  }


  public long getTotalWriteTimeout() throws CommException
  {
    return getConnector().getTotalWriteTimeout();
  }


  public long getByteWriteTimeout() throws CommException
  {
    return getConnector().getByteWriteTimeout();
  }


  public void setConnectTimeout(long timeout) throws CommException
  {
    getConnector().setConnectTimeout(timeout);
  }


  public void setReadTimeouts(long total_timeout_ms, long byte_timeout_ms)
      throws CommException
  {
    getConnector().setReadTimeouts(total_timeout_ms, byte_timeout_ms);
  }


  public void setWriteTimeouts(long total_timeout_ms, long byte_timeout_ms)
      throws CommException
  {
    getConnector().setWriteTimeouts(total_timeout_ms, byte_timeout_ms);
  }

  /**
   * Pairs the connection given to the caller (first) with the lower connection it wraps (second).
   */
  class Decorated
  {

    Connection first, second;


    Decorated(Connection first, Connection second)
    {
      this.first = first;
      this.second = second;
    }
  }
}
