/*
 * Timeout exception for a named connection. Both the hint and the info text come from occuredWhen,
 * which returns null here, so the messages name no phase. Subclasses override it, for example
 * WriteTimeoutException with "writing".
 */
package com.alnolix.de.jcomm;

/**
 * Thrown when a timeout occurs on a connection.
 *
 * @see CommException
 */


public class TimeoutException
  extends CommException
{

    public TimeoutException( String connection )
    {
        super( connection );
    }

    public TimeoutException( Throwable ex, String connection )
    {
        super( ex, connection );
    }




    /* protected functions */


    @Override
    protected String getClassHint()
    {
        String hint = occuredWhen();
        if (hint != null) {
            // occuredWhen is called again rather than reusing hint, so an override should return
            // the same value each time.
            return "A timeout occured during " + occuredWhen();
        } else {
            return "A timeout occured";
        }
    }


    @Override
    protected String appendSpecialToInfoStream()
    {
        // For connection "c1" with phase "writing", the result is ": in connection `c1': Timeout
        // while writing".
        String infoString = ": in connection `" + getConnectionName() + "': Timeout";
        String whereString = occuredWhen();
        if (whereString != null) {
            return infoString + " while " + whereString;
        } else {
            return infoString;
        }
    }


    protected String occuredWhen()
    {
        return null;
    }


    private static final long serialVersionUID = 1L;

}

// End of file: 'TimeoutException.java'
