package com.alnolix.de.jcomm;

/**
 * Thrown when a network address is unknown.
 *
 * @see CommException
 */

public class UnknownAddressException
 extends CommException
{

 public UnknownAddressException( String name )
 { super( name ); }

 public UnknownAddressException( Throwable ex, String name )
 { super( ex, name ); }



 /* protected functions */


 @Override
 protected String getClassHint()
  { return "The network address is unknown"; }

    private static final long serialVersionUID = 1L;

}

// End of file: 'UnknownAddressException.java'
