/*
 * Connector decorator that gives each connection it creates a BitFlipErrorConnection with the same
 * per-bit chance, and marks its own name and local address as bit-flipping.
 */
package com.alnolix.de.jcomm;

/**
 * <p>
 *  <b>Connector decorator that wraps every connection in a
 * BitFlipErrorConnection</b>
 *  </p>
 */

public class BitFlipErrorConnector extends ConnectorDecorator {

  public BitFlipErrorConnector( Connector iConnector, double chancePerBit )
	throws CommException{
	super(iConnector);
	chancePerBit_ = chancePerBit;

	// Builds a name such as "BitFlipErrorConnector(inner, 1:1000)" for chance 0.001, or one ending
	// in "never" for chance 0.
	name_ = "BitFlipErrorConnector(";
	if(iConnector != null){
		name_+=iConnector.getName();
	  }
	else{
		name_+="null";
		}

	name_+= ", ";
	if(chancePerBit != 0)
	  {
		long chba = (new Double( 1 / chancePerBit )).longValue();
		name_ += "1:"+chba;
	  }
	else
	  name_ += "never";

	name_ += ")";
	ctrlLogger_.finest(name_+" constructed");
  }

  public synchronized void destroy() throws CommException {
	ctrlLogger_.finest("~BitFlipErrorConnector...");
	// Connections are disconnected before super.destroy() runs.
	disconnectAll();
	ctrlLogger_.finest("BitFlipErrorConnector destroyed");
	super.destroy();
  }

  protected Connection createDecoratedConnection(Connection conn)
	throws CommException {
	return new BitFlipErrorConnection(conn,chancePerBit_);
  }


  public void getNetworkInfo( StringBuffer localAdr,
	  				  StringBuffer remoteAdr,
				  StringBuffer proto,
				  StringBuffer publicUrl )
	throws CommException {
	getConnector().getNetworkInfo( localAdr, remoteAdr, proto, publicUrl );
	// Only the local address is rewritten, e.g. "x" becomes "bitflip(x)"; the other three buffers
	// keep what the wrapped connector wrote.
	localAdr.replace( 0, localAdr.length(),
			   "bitflip(" + localAdr.toString() + ")" );
  }

  private double chancePerBit_;
}
