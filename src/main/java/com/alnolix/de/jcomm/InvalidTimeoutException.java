/*
 * Reports a total and byte timeout pair that cannot be used together; it stores both values and,
 * when its detail text is built, names any of three special values it recognises.
 */
package com.alnolix.de.jcomm;

import java.util.logging.Logger;

/*****************************************************************************
 * Exception for invalid timeouts. Carries the total timeout and the byte
 * timeout whose combination is invalid.
 *******************************************************************************
 */

public class InvalidTimeoutException extends  CommException
{
  
  private static final long serialVersionUID = 1L;
// private
  private long totalTimeout_;
  private long byteTimeout_;
  
// public
  public InvalidTimeoutException(String connectionName, 
      long totalTimeout, long byteTimeout)
  {
     super(connectionName);
     totalTimeout_ = totalTimeout;
	 byteTimeout_ = byteTimeout;
     Logger.getLogger("com.alnolix.de.jcomm").finer("InvalidTimeoutException(" 
		 + connectionName + ", totalTimeout = " + totalTimeout_ 
		 + ", byteTimeout = " + byteTimeout_ + ")");
  }
  /**
   * Same as the constructor above, but also keeps the causing throwable.
   */
  public InvalidTimeoutException(Throwable t, String connectionName, 
      long totalTimeout, long byteTimeout)
  {
     super(t, connectionName);
     totalTimeout_ = totalTimeout;
	 byteTimeout_ = byteTimeout;
     Logger.getLogger("com.alnolix.de.jcomm").finer("InvalidTimeoutException(" 
		 + connectionName + ", totalTimeout = " + totalTimeout_ 
		 + ", byteTimeout = " + byteTimeout_ + ")");
  }
  public long getTotalTimeout()
  {
     return totalTimeout_;
  }
  public long getByteTimeout()
  {
     return byteTimeout_;
  }
  protected String getClassHint()
  {
    return "The combination of the timeout values is invalid";
  }
  /**
   * Each value gets a label only if it equals one of the three special values; as these differ, at
   * most one label follows each number. For example, total 0xffffffffL and byte 500 give ": in
   * connection `x': Invalid timeout combination: totalTimeout = 4294967295(INFINITE_MILLISECS),
   * byteTimeout = 500".
   */
  protected String appendSpecialToInfoStream()
  {
    String stext;
    stext = ": in connection `" + getConnectionName() + "': " +
		"Invalid timeout combination: " +  
		"totalTimeout = " + totalTimeout_;
	if ( totalTimeout_ == 0xfffffffdL )
	{
	  stext = stext + "(MAX_MILLISECS)";
	}
	if ( totalTimeout_ == 0xffffffffL )
	{
	  stext = stext + "(INFINITE_MILLISECS)";
	}
	if ( totalTimeout_ == 0xffffffffL - 1 )
	{
	  // 0xffffffffL - 1 is the same value 0xfffffffeL that ConnectorDecorator passes on.
	  stext = stext + "(DEFAULT_MILLISECS)";
	}
	stext = stext + ", byteTimeout = " + byteTimeout_;
	if ( byteTimeout_ == 0xfffffffdL )
	{
	  stext = stext + "(MAX_MILLISECS)";
	}
	if ( byteTimeout_ == 0xffffffffL )
	{
	  stext = stext + "(INFINITE_MILLISECS)";
	}
	if ( byteTimeout_ == 0xffffffffL - 1 )
	{
	  stext = stext + "(DEFAULT_MILLISECS)";
	}
	return stext;
  }
}
