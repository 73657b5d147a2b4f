package com.alnolix.de.jcomm;

/**
 * Thrown when a timeout occurs while writing.
 *
 * @see TimeoutException
 */

public class WriteTimeoutException
    extends TimeoutException
{

    public WriteTimeoutException( String connection )
    {
        super(connection );
    }

    public WriteTimeoutException( Throwable ex, String connection )
    {
        super( ex, connection );
    }



    /* protected functions */


    @Override
    protected String occuredWhen()
  		{ return "writing"; }

	private static final long serialVersionUID = 1L;

}

// End of file: 'WriteTimeoutException.java'
