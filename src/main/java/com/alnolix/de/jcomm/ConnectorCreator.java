/*
 * Turns a connector ID string of the form type, then 'a' or 'p', then a colon and parameters, into
 * a Connector instance, and prints a usage text for that format. createConnector splits the ID
 * with the three getConnectorId helpers, chooses a branch by the type name without regard to case,
 * and for "recon" and "ssl" calls itself on the parameter string to build the inner connector. TCP
 * and UDP parameters go through createTcpConnector and createUdpConnector. Any resulting connector
 * may then be wrapped in a BitFlipErrorConnector when the BIT_FLIP_ERROR system property is set.
 */
package com.alnolix.de.jcomm;

import com.alnolix.de.jbase.InvalidValueException;
import com.alnolix.de.jbase.NotImplementedException;

import java.util.logging.Logger;

public class ConnectorCreator
{
    /**
     * Example: "tcpa:localhost:4000" gives type "tcp", active true and params "localhost:4000",
     * which become an active TcpConnector. Unknown types and null results both throw
     * UnidentifiedConnectorException.
     */
    public static Connector createConnector( String connectorID ) throws CommException {
        Logger logger_ = Logger.getLogger( "com.alnolix.de.jcomm.creator" );
        Connector newConnector;
        // A missing or too-early colon makes the type "", but getConnectorIdTypeActive on the next
        // line throws before the empty type is ever compared.
        String ci_type = getConnectorIdType( connectorID );
        boolean ci_active = getConnectorIdTypeActive( connectorID );
        String ci_param = getConnectorIdParam( connectorID );

        logger_.finest( "Type `" + ci_type + "' ("
            + ( ci_active ? "active" : "passive" )
            + "), params=`" + ci_param + "'" );

        // check type of connector
        if (ci_type.compareToIgnoreCase("recon") == 0) { // reconnectable
            // The whole remainder is a full connector ID of its own, e.g. "recona:tcpa:host:4000"
            // builds "tcpa:host:4000" first and then wraps it.
            newConnector = createConnector( ci_param ); // first create sub-connector
            newConnector = new ReconnectingConnector( newConnector );
        } else if( ci_type.compareToIgnoreCase( "modem" ) == 0) {   // auto-dialing
            // The third argument is fixed for each branch (true for modem and dtrmodem, false for
            // pad and vpad) and is not taken from the a/p suffix.
            newConnector = createModemConnector( logger_, ci_param, true );
        } else if( ci_type.compareToIgnoreCase( "dtrmodem" ) == 0 ) {   // auto-dialing with fast DTR check
            newConnector = createModemConnector( logger_, ci_param, true );
            // The null check lets a null result fall through to the "produced null" exception
            // below instead of failing on the casts.
            if( newConnector != null ) {
                ( (PadConnectorBase)newConnector ).setHangupString( "" );
                ( (PadConnectorBase)newConnector ).setResetString( "" );
                ( (PadConnectorBase)newConnector ).setDtrDropTime( 250 );
                ( (PadConnectorBase)newConnector ).setDelayBase( 250 );
            }
        } else if( ci_type.compareToIgnoreCase( "pad" ) == 0 ) {    // auto-connecting
            newConnector = createModemConnector( logger_, ci_param, false );
        } else if( ci_type.compareToIgnoreCase( "vpad" ) == 0 ) {   // auto-connecting with 15 sec VOEB dial timeout
            newConnector = createModemConnector( logger_, ci_param, false );
            if( newConnector != null ) {
                ( (PadConnectorBase)newConnector ).setDialTimeout( 15000 );
            }
        } else if( ci_type.compareToIgnoreCase( "tcp" ) == 0 ) {
            newConnector = createTcpConnector( logger_, ci_param, ci_active );
        } else if( ci_type.compareToIgnoreCase( "ssl" ) == 0 ) {
            Connector undCon = createConnector( ci_param );
            // The inner connector is destroyed before throwing, so a non-TCP connector such as
            // "ssla:udpa:h:1" is not left constructed. The NotImplementedException is wrapped in a
            // CommException.
            if( undCon instanceof TcpConnector == false ) {
                undCon.destroy();
                NotImplementedException nie = new NotImplementedException();
                nie.appendInfo( "SSL connector requires underlying TCP!" );
                throw new CommException( nie, "[SSL: bad connector]" );
            }
            newConnector = new SslTcpConnector( (TcpConnector)undCon, ci_active );
        } else if( ci_type.compareToIgnoreCase( "udp" ) == 0 ) {
            newConnector = createUdpConnector( logger_, ci_param, ci_active );
        } else if( ci_type.compareToIgnoreCase( "file" ) == 0 ) {
            newConnector = createFileConnector( logger_, ci_param, ci_active );
        } else if( ci_type.compareToIgnoreCase( "echo" ) == 0 ) {
            // Neither echo nor stdio reads its parameters. stdio constructs FileConnector
            // directly, while "file" goes through createFileConnector.
            newConnector = new EchoConnector();
        } else if( ci_type.compareToIgnoreCase( "stdio" ) == 0 ) {
            newConnector = new FileConnector();
        } else {
            CommException uce = new UnidentifiedConnectorException( connectorID );
            uce.appendInfo( "Unknown connector type `" + ci_type + "'" );
            throw uce;
        }

        // assert certain constuction
        if( newConnector == null ) {
            CommException uce = new UnidentifiedConnectorException( connectorID );
            uce.appendInfo( "Unknown connector type `" + ci_type + "': produced null." );
            throw uce;
        }
        
        // ! BIT_FLIP_ERROR
        logger_.finest( "Checking Java environment for -DBIT_FLIP_ERROR" );
        if( System.getProperty( "BIT_FLIP_ERROR" ) != null ) {
            String ber = System.getProperty( "BIT_FLIP_ERROR" );
            // -1 marks an unparsable value, so a property set to literally "-1" is reported as not
            // a long.
            long sparam = -1;
            try {
                sparam = new Long(ber);
            } catch( NumberFormatException nfe ) { // ignore
            }
            // The chance is 1 in sparam. For example, "1000" gives p = 0.001, and "0" gives p = 0.
            if( sparam != -1 ) {
                logger_.warning( "BIT_FLIP_ERROR `" + ber + "', returned connector will randomly flip bits with a chance of 1:" + sparam );
                // inject bitflipping into that connector ...
                double p = ( sparam != 0 ? 1. / sparam : 0 );
                newConnector = new BitFlipErrorConnector( newConnector, p );
            } else {
                logger_.warning( "BIT_FLIP_ERROR `" + ber + "' not a long value (should be 1:chance for flip" );
            }
        }

        // getName() is called on the final, possibly wrapped, connector, so it may throw
        // CommException here.
        logger_.finest( "Returning connector: " + newConnector.getName() );

        return newConnector;
    }

    /**
     * Writes both help texts to standard output, first the connector formats and then the
     * parameter meanings.
     */
    public static void usage() {
        connectorUsage();
        parameterUsage();
    }

    protected static void connectorUsage() {
        System.out.println( "Format: <connector><a|p>:[params]  (a: active, p: passive)\n"
          + "Supported Connectors:\n"
          + "  tcpa:HOST:PORT                      tcpp:[HOST:]PORT\n"
          + "  ssla:tcp<a|p>:[HOST]:PORT           sslp:tcp<a|p>:[HOST:]PORT\n"
          + "  udpa:HOST:PORT                      udpp:[HOST:]PORT\n"
          + "  rs232a:PORTNAME[,RSPARA]            rs232p:PORTNAME[,RSPARA]\n"
          + "  capia:PROTO:PHONENUMBER[@CAPIADDR]  capip:PROTO:PHONENUMBER[@CAPIADDR]\n"
          + "  modema:PHONENUMBER:<connector><a|p>:[params]\n"
          + "  dtrmodema:PHONENUMBER:<connector><a|p>:[params] (fast DTR control)\n"
          + "  pada:X3CONNECTSTR:<connector><a|p>:[params]\n"
          + "  vpada:X3CONNECTSTR:<connector><a|p>:[params] (VOEB: 15 sec dial timeout)\n"
          + "  filea:FILE[:WRITEFILE]\n"
          + "  stdioa:\n"
          + "  echoa:\n"
          + "  recona:\n"
          );
    }

    protected static void parameterUsage() {
        System.out.println( "Supported Parameters:\n"
          + "  HOST           hostname or IP address (e.g localhost, 127.0.0.1)\n"
          + "  PORT           IP port number\n"
          + "  PORTNAME:      COM1, COM2 (Windows)\n"
          + "                 /dev/ttyS0, /dev/ttyS1 (Linux)\n"
          + "  RSPARA:        speed[,bits[,parity[,stop[,flow(n,x,r)]]]]\n"
          + "  (example: rs232a:com1,38400,8,e,1,n)\n"
          + "  PROTO:         x25, v100, x75, slowmnp, slow, modem\n"
          + "  PHONENUMBER:   the number to dial\n"
          + "  X3CONNECTSTR:  Connect command for the PAD (X25 number, ..)\n"
          + "  (example: pada:1234I05550100200DPOSM:rs232a:com1,9600,8,n,1,n)\n"
          + "  CAPIADDRESS:   Hostname/IP[:port] (port is optional)\n"
          + "  (example: capip:modem:5550100100@capi-gw.example:6000\n"
          + "     Uses a passive CAPI Modem on 5550100100 via capi-gw on CAPI-port 6000)\n"
          + "  FILE:          Filename. When specifing two, the first is used\n"
          + "                 for reading, the second for writing. Both must exist."
          );
    }

    /**
     * The type is everything before the first colon minus its last character, which is the a/p
     * flag. For "sslp:tcpp:4000" the colon is at index 4, so the type is "ssl". A colon at index 0
     * or 1 leaves no type name, and "" is returned.
     */
    protected static String getConnectorIdType( String s ) throws CommException {
        if( s == null || s.indexOf( ':' ) <= 1 ) {
            return "";
        }
        return s.substring( 0, s.indexOf( ':' ) - 1 );
    }

    protected static String getConnectorIdParam( String s ) throws CommException {
        if( s == null || s.indexOf( ':' ) == -1 ) {
            return "";
        }
        // Only the first colon splits the ID, so "modema:5550100:rs232a:com1" yields the params
        // "5550100:rs232a:com1".
        return s.substring( s.indexOf( ':' ) + 1, s.length() );
    }

    /**
     * Unlike the type helper, a missing or too-early colon throws here, with the ID in the
     * exception info.
     */
    protected static boolean getConnectorIdTypeActive( String s ) throws CommException {
        if( s == null || s.indexOf( ':' ) <= 1 ) {
            CommException cgue = new UnidentifiedConnectorException( s );
            cgue.appendInfo( "There is no `:' in the connectorID `" + s + "'" );
            throw cgue;
        }
        // Reads the character just before the first colon. Only a, A, p and P are accepted.
        switch( s.charAt( s.indexOf( ':' ) - 1 ) ) {
        case 'a':
        case 'A':
            return true;
        case 'p':
        case 'P':
            return false;
        default:
            CommException cgue = new UnidentifiedConnectorException( s );
            cgue.appendInfo( "Unknown connector type '" + s + "'(missing 'a' or 'p')" );
            throw cgue;
        }
    }

    protected static Connector createTcpConnector( Logger logger_, String s, boolean active ) throws CommException {
        logger_.finest( "try to create TcpConnector with `" + s + "'..." );
        // String.split drops trailing empty strings, so "host:" gives one element and ":" gives
        // none. Both are then rejected or treated as a bare port.
        String[] host_port = s.split( ":" );

        // Valid forms are HOST:PORT in either mode, or a lone PORT when passive. Empty parts, more
        // than two parts, or a lone part when active throw InvalidValueException wrapped in a
        // CommException.
        if ( host_port.length == 0
          || host_port.length > 2
          || ( host_port.length == 1 && active )
          || ( host_port.length == 1 && host_port[0].length() == 0 )
          || ( host_port.length == 2 && ( host_port[0].length() == 0 || host_port[1].length() == 0 ) ) ) {
            throw new CommException( new InvalidValueException( "tcp address identifier", s ), "[TCP: no host]" );
        }
        String host_ = "";
        String port_ = "";
        // With a single part the host stays "", which the log line reports as INADDR_ANY.
        if( host_port.length > 1 ) {
            host_ = host_port[0];
            port_ = host_port[1];
        } else {
            port_ = host_port[0];
        }

        logger_.finest( ( host_.length() > 0 ?
                          ( "Socket Address: " + host_ + ":" ) :
                          "Socket Address: INADDR_ANY:" ) + port_ );

        TcpSocketAddr _address;
        TcpSocketAddr _default_local_address;
        try {
            _address = new TcpSocketAddr( host_, port_ );
            _default_local_address = new TcpSocketAddr();
        } catch( InvalidValueException e ) {
            CommException cge = new CommException( e, "[TCP: bad address]" );
            cge.appendInfo( ": host `" + host_ + "', port `" + port_ + "'" );
            throw cge;
        }
        TcpParameters _tcp_parameters = new TcpParameters( active, true, true, true, 0 );
        // The parsed address and the default local address swap argument positions by mode. Active
        // passes the parsed address first, and passive passes it second.
        Connector newConnector = active
            ? new TcpConnector( _address, _default_local_address, _tcp_parameters )
            : new TcpConnector( _default_local_address, _address, _tcp_parameters );
        return newConnector;
    }

    protected static Connector createUdpConnector( Logger logger_, String s, boolean active ) throws CommException {
        logger_.finest( "try to create UdpConnector with `" + s + "'..." );
        String[] host_port = s.split( ":" );

        // Applies the same acceptance rules as the TCP check, with the UDP message tag.
        if ( host_port.length == 0
          || host_port.length > 2
          || ( host_port.length == 1 && active )
          || ( host_port.length == 1 && host_port[0].length() == 0 )
          || ( host_port.length == 2 && ( host_port[0].length() == 0 || host_port[1].length() == 0 ) ) ) {
            throw new CommException( new InvalidValueException( "udp address identifier", s ), "[UDP: no host]" );
        }

        String host_ = "";
        String port_ = "";
        if( host_port.length > 1 ) {
            host_ = host_port[0];
            port_ = host_port[1];
        } else {
            port_ = host_port[0];
        }
        
        logger_.finest( ( host_.length() > 0 ?
                          ( "Socket Address: " + host_ + ":" ) :
                          "Socket Address: INADDR_ANY:" ) + port_ );
        
        UdpSocketAddr _address;
        UdpSocketAddr _default_local_address;
        try {
            _address = new UdpSocketAddr( host_, port_ );
            _default_local_address = new UdpSocketAddr();
        } catch( InvalidValueException e ) {
            // Unlike the TCP path, the host and port are not appended to this exception.
            throw new CommException( e, "[UDP: bad address]" );
        }
        UdpParameters _udp_parameters = new UdpParameters( active );
        Connector newConnector = active
            ? new UdpConnector( _address, _default_local_address, _udp_parameters )
            : new UdpConnector( _default_local_address, _address, _udp_parameters );
        return newConnector;
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private ConnectorCreator() {
    }

    // OPTIONAL:----------------------------------


    protected static Connector createFileConnector( Logger logger_, String s, boolean active ) {
        // These return null, and createConnector turns a null into UnidentifiedConnectorException.
        // The dtrmodem and vpad branches skip their setters on null.
        return null;
    }

    protected static Connector createCapiConnector( Logger logger_, String s, boolean active ) {
        return null;
    }

    protected static PadConnectorBase createModemConnector( Logger logger_, String s, boolean active ) {
        return null;
    }
    
}
