package com.alnolix.de.jcomm;

/**
 * Thrown when a connector cannot be identified.
 *
 * @see CommException
 */


public class UnidentifiedConnectorException
    extends CommException
{

    public UnidentifiedConnectorException( String name )
    {
        super("Unidentified `" + name + "'" );
    }

    public UnidentifiedConnectorException( Throwable ex, String name )
    {
        super(ex, "Unidentified `" + name + "'" );
    }



    /* protected functions */


    @Override
    protected String getClassHint()
    { return "The connector could not be identified"; }


    @Override
    protected String appendSpecialToInfoStream()
    { return ": Unidentified connector `" + getConnectionName() + "'."; }

    private static final long serialVersionUID = 1L;

}

// End of file: 'UnidentifiedConnectorException.java'
