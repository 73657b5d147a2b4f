/*
 * Holds socket options and pushes them onto a descriptor in applyto. The active flag is not
 * applied there; IpConnector reads it instead to choose how the descriptor is created. Setters
 * change only the stored values, so they take effect on the next applyto.
 */
package com.alnolix.de.jcomm;

import java.util.logging.Logger;

abstract class IpParameters
{
  protected Logger ipLogger_;
  private boolean active_;
  private boolean keepalive_;
  private boolean reuseaddr_;
  private boolean oob_inline_;
  private int linger_time_;

  /**
   * Defaults are no keepalive, address reuse on, out-of-band data not inline, and linger off.
   */
  public IpParameters(boolean active)
  {
    construct(active, false, true, false, 0);
  }

  public IpParameters(boolean active, boolean keepalive, boolean reuse)
  {
    construct(active, keepalive, reuse, false, 0);
  }

  public IpParameters(boolean active, boolean keepalive, boolean reuse,
      boolean oob_inline, int linger_time)
  {
    construct(active, keepalive, reuse, oob_inline, linger_time);
  }

  protected void construct(boolean active, boolean keepalive,
      boolean reuseaddr, boolean oob_inline, int linger_time)
  {
    ipLogger_ = Logger.getLogger("com.alnolix.de.jcomm.ip");
    active_ = active;
    keepalive_ = keepalive;
    reuseaddr_ = reuseaddr;
    oob_inline_ = oob_inline;
    linger_time_ = linger_time;
  }

  public void applyto(SocketDescriptor sockfd) throws CommException
  {
    sockfd.setReuseAddress(reuseaddr_);
    sockfd.setKeepAlive(keepalive_);
    sockfd.setOOBInline(oob_inline_);
    // A linger time of 0 turns lingering off; any other value turns it on with that time, so 5
    // gives setSoLinger(true, 5).
    if ( linger_time_ != 0 )
    {
      sockfd.setSoLinger(true, linger_time_);
    }
    else
    {
      sockfd.setSoLinger(false, 0);
    }
    ipLogger_.finest("IP Parameters " + this + "applied to: " + sockfd);
  }

  /**
   * Each shown flag adds a quoted word and a trailing space; for example, active with reuse and
   * linger 0 gives "`active' `reuse' ".
   */
  public String toString()
  {
    String s;
    s = "";
    if ( getActive() )
    {
      s = s + "`active' ";
    }
    else
    {
      s = s + "`passive' ";
    }
    if ( getKeepAlive() )
    {
      s = s + "`keepalive' ";
    }
    if ( getReuseAddr() )
    {
      s = s + "`reuse' ";
    }
    else
    {
      s = s + "`don't reuse' ";
    }
    if ( getOOBInline() )
    {
      s = s + "`OOB inline' ";
    }
    int lingerTime = getLingerTime();
    if ( lingerTime != 0 )
    {
      // The seconds unit appears only in this text; applyto passes the number unchanged.
      s = s + "`linger " + lingerTime +" sec' ";      
    }
    return s;
  }

  public boolean getActive()
  {
    return active_;
  }

  public void setActive(boolean active)
  {
    active_ = active;
  }

  public boolean getKeepAlive()
  {
    return keepalive_;
  }

  public void setKeepAlive(boolean keepalive)
  {
    keepalive_ = keepalive;
  }

  public boolean getReuseAddr()
  {
    return reuseaddr_;
  }

  public void setReuseAddr(boolean reuseaddr)
  {
    reuseaddr_ = reuseaddr;
  }

  public boolean getOOBInline()
  {
    return oob_inline_;
  }

  public void setOOBInline(boolean oob_inline)
  {
    oob_inline_ = oob_inline;
  }

  public int getLingerTime()
  {
    return linger_time_;
  }

  public void setLingerTime(int linger_time)
  {
    linger_time_ = linger_time;
  }
}
