package com.alnolix.de.jcomm;

/** IP parameters of a TCP end point. */
class TcpParameters extends IpParameters
{
  public TcpParameters(boolean active)
  {
    super(active);
  }

  public TcpParameters(boolean active, boolean keepalive, boolean reuse,
      boolean oob_inline, int linger_time)
  {
    super(active, keepalive, reuse, oob_inline, linger_time);
  }
}
