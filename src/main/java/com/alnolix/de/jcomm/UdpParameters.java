package com.alnolix.de.jcomm;

/** IP parameters of a UDP end point. */
class UdpParameters extends IpParameters
{
  public UdpParameters(boolean active)
  {
    super(active);
  }
}
