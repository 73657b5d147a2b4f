/*
 * Marks socket failures as a CommException subtype, passing either a message or a cause plus
 * message upward.
 */
package com.alnolix.de.jcomm;

//
// generic socket exception
// 
public class SocketException extends CommException { 
  private static final long serialVersionUID = 1L;

  public SocketException(String s) {
    super(s);
  }

  public SocketException(Throwable t,String s) {
    super(t,s);
  }
} // class SocketException
