package com.alnolix.de.jcomm;

/*
 * wrapped connection with ldp settings for synchronization
 */
public class LdpProtocolConnection
		extends StxProtocolConnection {

	/**
	 * All STX parameters are fixed except the sync mode and the variant.
	 */
	public LdpProtocolConnection(Connection con, int syncmode, int ldpvariant)
			throws CommException
	{
		super(con, 
			new StxProtocolParameters(
					syncmode, 
					0,
					true,
					3, 
					110L,
					true,                        
					ldpvariant
					)
			   );
		
		decoratorName_ = "LdpProtocolConnection(";
		decoratorName_ += this.getParameters().getName();
		decoratorName_ += ", "; 
		decoratorName_ += this.getConnectionName();
		decoratorName_ += ")";
	}
       
	
	/**
	 * constructor with Connection and a flag selecting the sync mode.
	 *
	 * @param con Base connection to wrap into LDP.
	 * @param async true: sync mode 0, false: sync mode 1
	 */
	public LdpProtocolConnection(Connection con, boolean async)
			throws CommException
	{
		
		// This constructor always uses LDP variant 1.
		this(con, 
				!async ? 1 : 0,
				1);
		
	}
	
	// EstablishTimeouts timeout used during sync as read timeout when waiting for line control
	protected void configureEstablishTimeouts() throws CommException {
		// Sync modes other than 0 and 1 leave the read timeouts unchanged.
		if (this.getParameters().getSyncMode() == 0 ) {
			this.setReadTimeouts(200, 200);
		} else {
			if ( this.getParameters().getSyncMode() == 1) {
				this.setReadTimeouts(300, 300);
			}
		}
	}
		
	// timeouts used during message ack waits
	protected void configureAckwaitTimeouts() throws CommException {
		// The same values apply for every sync mode.
		this.setReadTimeouts(10000, 1000);
	}
}
