/*
 * Wraps a fixed 512-byte C3 response frame and gives named text access to each fixed-position
 * field in it. The nested enum holds the offset and length of every field, and each getter and
 * setter passes one enum constant to the inherited getField and setField. Typed getters and
 * setters convert between raw field text and lookup enums from JC3ApiConstants, and getStrError
 * turns the pair of C3 error and response code into a readable message. Customer and merchant
 * ticket text is held in two fields outside the byte buffer, and dumpToLog writes the frame, those
 * tickets and any APDU or JSON attached by the parent class to a debug log.
 */
package com.alnolix.fr.jc3api;

import com.alnolix.de.jlog.LogUtil;

import java.util.Map;

import org.apache.log4j.Logger;

public class JC3ApiC3Rspn extends JC3ApiC3Frame implements JC3ApiConstants {

	/**
	 * Ticket text travels beside the 512-byte buffer rather than inside it, so it is set only
	 * through setCustomerTicket and setMerchantTicket and stays null until then.
	 */
	protected String customerTicket_ ;
	protected String merchantTicket_ ;

	/**
	 * Each constant maps a field name to a byte range of the response buffer. The ranges run end
	 * to end from 0 to 512 with one deliberate overlay. Declaration order is not offset order
	 * (cC3ErrorStr at 34 is listed before cResponseCodeStr at 30, and cDateFinValidite sits at
	 * 158), so code that walks values() sees this listed order. The nine fields with bEnum true
	 * each have a typed getter ending in Enum in this class, and cPan, cDateFinValidite and cIso2
	 * are the only fields flagged sensitive.
	 */
	public enum JC3ApiC3RspnFields implements JC3ApiC3Frame.JC3ApiC3FrameFields
	{
	 
		// C3FieldName(name, offset, length, bSensitive, bEnum)
		C3RSPN_FIELD_CAMOUNT("cAmount", 0, 12, false, false),
		C3RSPN_FIELD_CCURRENCYCODE("cCurrencyCode", 12, 3, false, true),
		C3RSPN_FIELD_CAMOUNT2("cAmount2", 15, 12, false, false),
		C3RSPN_FIELD_CCURRENCYCODE2("cCurrencyCode2", 27, 3, false, true),
		C3RSPN_FIELD_CC3ERRORSTR("cC3ErrorStr", 34, 4, false, false),
		C3RSPN_FIELD_CRESPONSECODESTR("cResponseCodeStr", 30, 4, false, false),
		C3RSPN_FIELD_CTICKETAVAILABLE("cTicketAvailable", 38, 1, false, false),
		C3RSPN_FIELD_CPAN("cPan", 39, 19, true, false),
		/**
		 * Lies between cTimeLoc (152 to 157) and cCodeService (162), occupying bytes 158 to 161.
		 */
		C3RSPN_FIELD_CDATEFINVAL("cDateFinValidite", 158, 4, true, false),
		/**
		 * Spans bytes 77 to 114, ending exactly where cCmc7 begins at 115.
		 */
		C3RSPN_FIELD_CISO2("cIso2", 77, 38, true, false),
		C3RSPN_FIELD_CNUMAUTO("cNumAuto", 58, 9, false, false),
		C3RSPN_FIELD_CSIGNATUREDEMANDE("cSignatureDemande", 67, 1, false, false),
		C3RSPN_FIELD_CTERMNUM("cTermNum", 68, 8, false, false),
		C3RSPN_FIELD_CTYPEMEDIA("cTypeMedia", 76, 1, false, false),
		C3RSPN_FIELD_CCMC7("cCmc7", 115, 35, false, false),
		C3RSPN_FIELD_CCARDTYPE("cCardType", 150, 1, false, true),
		C3RSPN_FIELD_CSSCARTE("cSSCarte", 151, 1, false, true),
		C3RSPN_FIELD_CTIMELOC("cTimeLoc", 152, 6, false, false),
		C3RSPN_FIELD_CCODESERVICE("cCodeService", 162, 3, false, false),
		C3RSPN_FIELD_CTYPEFORCAGE("cTypeForcage", 165, 1, false, true),
		C3RSPN_FIELD_CTENDERIDENT("cTenderIdent", 166, 2, false, false),
		C3RSPN_FIELD_CCERTIFICATVA("cCertificatVA", 168, 13, false, false),
		C3RSPN_FIELD_CDATETRNS("cDateTrns", 181, 6, false, false),
		C3RSPN_FIELD_CHEURETRNS("cHeureTrns", 187, 6, false, false),
		C3RSPN_FIELD_CPISTEK("cPisteK", 193, 1, false, false),
		C3RSPN_FIELD_CDEPASSPUCE("cDepassPuce", 194, 1, false, false),
		C3RSPN_FIELD_CINCIDENTCAM("cIncidentCam", 195, 3, false, false),
		/**
		 * Covers bytes 198 to 200, the same bytes as cEntryMode (198 to 199) plus cAuthMethod
		 * (200). Writing either of those two therefore changes the text read back from this field.
		 */
		C3RSPN_FIELD_CCONDSAISIE("cCondSaisie", 198, 3, false, false),
		C3RSPN_FIELD_CENTRYMODE("cEntryMode", 198, 2, false, true),
		C3RSPN_FIELD_CAUTHMETHOD("cAuthMethod", 200, 1, false, true),
		C3RSPN_FIELD_COPTIONCHOISIE("cOptionChoisie", 201, 8, false, false),
		C3RSPN_FIELD_COPTIONLIBELLE("cOptionLibelle", 209, 16, false, false),
		C3RSPN_FIELD_CNUMCONTEXTE("cNumContexte", 225, 8, false, false),
		C3RSPN_FIELD_CCODEREJET("cCodeRejet", 233, 36, false, false),
		C3RSPN_FIELD_CCAIEMETTEUR("cCAIEmetteur", 269, 28, false, false),
		C3RSPN_FIELD_CCAIAUTO("cCAIAuto", 297, 52, false, false),
		C3RSPN_FIELD_CTRNSNUM("cTrnsNum", 349, 4, false, false),
		C3RSPN_FIELD_CNUMFILE("cNumFile", 353, 2, false, false),
		C3RSPN_FIELD_CUSERDATA1("cUserData1", 355, 32, false, false),
		C3RSPN_FIELD_CUSERDATA2("cUserData2", 387, 32, false, false),
		C3RSPN_FIELD_CNUMDOSSIER("cNumDossier", 419, 12, false, false),
		C3RSPN_FIELD_CTYPEFACTURE("cTypeFacture", 431, 1, false, true),
		C3RSPN_FIELD_CAXIS("cAxis", 432, 1, false, true),
		C3RSPN_FIELD_CNUMFILEV5("cNumFileV5", 433, 6, false, false),
		/**
		 * Runs from byte 439 for 73 bytes, so it ends at 512, the value returned by getC3RspnSize.
		 */
		C3RSPN_FIELD_FFU("FFU", 439, 73, false, false)
		;

		private String name_ ;
		private int offset_ ;
		private int length_ ;
		private boolean sensitive_ ;
	    private boolean enumeration_;

		JC3ApiC3RspnFields( String name, int offSet, int length, boolean bSensitive, boolean bEnum )
		{
			name_ = name ;
			offset_ = offSet ;
			length_ = length ;
			sensitive_ = bSensitive ;
		    enumeration_ = bEnum;

		}

		public String getName() { return name_ ; }
		public int getOffset() { return offset_ ; }
		public int getLength() { return length_ ; }
		public boolean isSensitive() { return sensitive_ ; }
	    public boolean isEnum() { return enumeration_; }
	}

	public JC3ApiC3Rspn(){
		super() ;
	}

	/**
	 * Loads an existing frame, for example bytes read from the terminal link. Any
	 * IllegalArgumentException from setBuffer passes through to the caller.
	 */
	public  JC3ApiC3Rspn( byte[] buffer ) throws IllegalArgumentException {
		super() ;
		setBuffer( buffer ) ;
	}
	
	/**
	 * Create a C3 response filled with an internal error
	 * @param cErrCode Main Agent error, may be null
	 */
	public static JC3ApiC3Rspn getC3RspnInternalError(C3AgentErrors cErrCode){
		// Builds a new frame and fills it with the given agent error, which getStrError can later
		// turn into that error's label.
		JC3ApiC3Rspn ret = new JC3ApiC3Rspn();
		ret.fillWithInternalError(cErrCode);
		return ret;
	}	
	
	/**
	 * Fill the C3 response with an internal error
	 */
	public void fillWithInternalError(C3AgentErrors cErrCode){
		// clear runs first so that no value from an earlier transaction survives. With a null code
		// the frame stays cleared and neither error field is set. Otherwise the C3 error becomes
		// 1000 and the response code carries the agent error number. getStrError treats 1000 as an
		// agent error and looks that number up through C3AgentErrors.findError.
		clear();
		
		if(cErrCode!=null) {
			setcC3ErrorInt(1000);
			setcResponseCodeInt(cErrCode.getError());
		}
	}			

	/**
	 * The parent class learns the frame length through this method. It always yields 512 here.
	 */
	protected int getC3FrameSize(){
		return getC3RspnSize() ;
	}

	protected String[] getAllTagValuesFromExtension(String aTagName) {
		// There is no extension for C3 response
		return null;
	}

	public String getC3FrameName()
	{
		return "C3 response" ;
	}

	protected void setTagValueToExtension(String aTagName, String aNewValue) {
		// No extended field in C3 response: nothing to do
	}

	/**
	 * Callers receive null, not an empty map, and must check for it.
	 */
	public Map<String, String[]> getExtendedTags() {
		// No extended tags
		return null;
	}

	public JC3ApiC3Frame.JC3ApiC3FrameFields[] getC3FrameFields()
	{
		// Returns the constants in declaration order, so field-by-field logging follows that order
		// and not byte offset.
		return JC3ApiC3RspnFields.values();
	}

	public void dumpToLog( Logger log ){
		// Returns before any masking or string building when debug logging is off or no logger is
		// given, so a disabled logger costs almost nothing.
		if( ( log == null ) || ( !log.isDebugEnabled() ) ) {					
			return ;
		}
		
		// Dumps the bytes returned by JC3ApiUtils.pciMaskC3Rspn for this frame, not the buffer
		// from getBuffer.
		byte[] buf = JC3ApiUtils.pciMaskC3Rspn(this);
		log.debug( getC3FrameName() + " buffer (" + buf.length + " bytes):" + LogUtil.getBinaryToHexDump( buf, 0, buf.length ) ) ;			
		
		if( apdu_ != null ){
			log.debug( getC3FrameName() + " additional APDU (" + apdu_.length + " bytes):" + LogUtil.getBinaryToHexDump( apdu_, 0, apdu_.length ) ) ;
		}
		
		if( json_ != null ) {
			log.debug( getC3FrameName() + " additional JSON (" + json_.length() + " chars):" + LS + json_ ) ;
		}
				
		if( customerTicket_ != null ){
			log.debug( getC3FrameName() + " customer ticket (" + customerTicket_.length() + " chars):" + LS + customerTicket_ ) ;
		}
		
		// The customer ticket above is logged in full, but the merchant ticket is capped at 80
		// characters. A 200-character ticket is logged with the header "80/200 chars", its first
		// 80 characters and the marker " [ ... ]".
		if( merchantTicket_ != null )
		{
			if( merchantTicket_.length() <= 80 )
			{
				log.debug( getC3FrameName() + " merchant ticket (" + merchantTicket_.length() + " chars):" + LS + merchantTicket_ ) ;
			}
			else
			{
				log.debug( getC3FrameName() + " merchant ticket (80/" + merchantTicket_.length() + " chars):" + LS + merchantTicket_.substring(0, 80) + " [ ... ]" ) ;				
			}
		}
		logC3Fields( log, getC3FrameName() ) ;		
	}

	protected int getC3RspnSize(){
		return 512 ;
	}
	
	/**
	 * Static form of getBuffer for callers that hold the response as a value to convert.
	 */
	public static byte[] toBuffer( JC3ApiC3Rspn rspn )
	{
		return rspn.getBuffer();
	}

	public String getCustomerTicket() {
		return customerTicket_;
	}
	
	public void setCustomerTicket(String aCustomerTicket) {
		customerTicket_ = aCustomerTicket;
	}

	public String getMerchantTicket() {
		return merchantTicket_;
	}

	public void setMerchantTicket(String merchantTicket) {
		this.merchantTicket_ = merchantTicket;
	}
	
	/**
	 * Returns true only when the ticket flag in the buffer reads "1" and a customer ticket string
	 * has actually been attached.
	 */
	public boolean isCustomerTicketMandatory() {
		return ( ( isTicketAvailable() ) && ( getCustomerTicket() != null ) );
	}

	public boolean isCustomerTicketOptional() {
		if( isTicketAvailable() ) {
			getCustomerTicket() ;
		}
		return false ;
	}	

	public String getcAmount() {
		return getField( JC3ApiC3RspnFields.C3RSPN_FIELD_CAMOUNT );
	}

	public void setcAmount( String value )
	{
		setField( JC3ApiC3RspnFields.C3RSPN_FIELD_CAMOUNT, value );
	}

	public String getcCurrencyCode()
	{
		return getField( JC3ApiC3RspnFields.C3RSPN_FIELD_CCURRENCYCODE );
	}

	public void setcCurrencyCode( String value )
	{
		setField( JC3ApiC3RspnFields.C3RSPN_FIELD_CCURRENCYCODE, value );
	}

	public C3Currencies getcCurrencyCodeEnum()
	{
		return C3Currencies.findCodeNum( getcCurrencyCode() );
	}

	public void setcCurrencyCodeEnum( C3Currencies currency )
	{
	    if( currency != null )
	        setcCurrencyCode( currency.getCurrencyCodeNum() );
	}

	public String getcAmount2(){
		return( getField( JC3ApiC3RspnFields.C3RSPN_FIELD_CAMOUNT2 ) ) ;
	}

	public void setcAmount2( String value )
	{
		setField( JC3ApiC3RspnFields.C3RSPN_FIELD_CAMOUNT2, value );
	}

	public String getcCurrencyCode2()
	{
		return ( getField( JC3ApiC3RspnFields.C3RSPN_FIELD_CCURRENCYCODE2 ) ) ;
	}

	public void setcCurrencyCode2( String value )
	{
		setField( JC3ApiC3RspnFields.C3RSPN_FIELD_CCURRENCYCODE2, value );
	}

	public C3Currencies getcCurrencyCode2Enum()
	{
		return C3Currencies.findCodeNum( getcCurrencyCode2() ) ;
	}

	public void setcCurrencyCode2Enum( C3Currencies currency )
	{
	    if( currency != null )
	        setcCurrencyCode2( currency.getCurrencyCodeNum() ) ;
	}

	public String getcResponseCodeStr()
	{
		return( getField( JC3ApiC3RspnFields.C3RSPN_FIELD_CRESPONSECODESTR ) ) ;
	}

	/**
	 * Integer.parseInt throws NumberFormatException for null, empty, padded or non-numeric text,
	 * and every such case becomes -1. For example, "0017" gives 17 while "  17" gives -1. The same
	 * -1 is a real case label in getStrError.
	 */
	public int getcResponseCodeInt()
	{
		int nReturn ;

		try
		{
			nReturn = Integer.parseInt( getcResponseCodeStr() ) ;
		}
		catch( NumberFormatException e )
		{
			nReturn = -1 ;
		}

		return nReturn ;
	}

	public void setcResponseCodeStr( String value )
	{
		setField( JC3ApiC3RspnFields.C3RSPN_FIELD_CRESPONSECODESTR, value );
	}

	/**
	 * The text from JC3ApiUtils.formatN4 is stored in the 4-byte response code field.
	 * fillWithInternalError writes agent error numbers through this method.
	 */
	public void setcResponseCodeInt( int nResCode )
	{
		setcResponseCodeStr( JC3ApiUtils.formatN4( nResCode ) ) ;
	}

	public String getcC3ErrorStr()
	{
		return( getField( JC3ApiC3RspnFields.C3RSPN_FIELD_CC3ERRORSTR ) ) ;
	}

	/**
	 * Uses the same parsing rule as getcResponseCodeInt, so any unreadable error field reads as
	 * -1. getStrError then reports it as "System error".
	 */
	public int getcC3ErrorInt()
	{
		int nReturn ;

		try
		{
			nReturn = Integer.parseInt( getcC3ErrorStr() ) ;
		}
		catch( NumberFormatException e )
		{
			nReturn = -1 ;
		}

		return nReturn ;
	}

	public void setcC3ErrorStr( String value )
	{
		setField( JC3ApiC3RspnFields.C3RSPN_FIELD_CC3ERRORSTR, value );
	}

	public void setcC3ErrorInt( int nC3Error )
	{
		setcC3ErrorStr( JC3ApiUtils.formatN4( nC3Error ) ) ;
	}

	/**
	 * The bracketed code always shows both raw field strings. A descriptive message is appended
	 * only when the code pair is recognised. For example, error "0311" with response "0031" gives
	 * "C3 error [0311/0031] : Declined", while an unlisted error such as 999 gives only "C3 error
	 * [0999/xxxx]".
	 */
	public String getStrError()
	{
		String strError ;
		String code ;
		String message ;

		code = "[" + getcC3ErrorStr() + "/" + getcResponseCodeStr() + "]" ;
		strError = "C3 error " + code ;

		switch( getcC3ErrorInt() )
		{
			// A zero C3 error always counts as success. Only response codes 6001 and 6002 add a
			// qualifier to that success.
			case 0 :
				switch( getcResponseCodeInt() )
				{
					case 6002 :
						message = "success (Offline Token AXIS returned to the till - inconsistency with C3 detected)";
						break ;
						
					case 6001 :
						message = "success (Offline Token C3 returned to the till - could not verify against AXIS)";
						break ;
					
					default :
						message = "success" ;
						break ;
				}
				break ;

			case -1 :		message = "System error" ; break ;
			case 110 :		message = "Card unreadable" ; break ;
			case 128 :		message = "Unknown or invalid command" ; break ;
			case 130 :		message = "Serial number not authorized" ; break ;
			case 190 :		message = "Terminal swap detected" ; break ;
			case 199 :		message = "Parameter unknown / not authorized" ; break ;
			case 320 :		message = "Lost/stolen/invalid card, please capture" ; break ;
			case 500 :		message = "Terminal busy : init / TMS call in progress" ; break ;
			case 900 :		message = "c3config file not found" ; break ;
			// Pairs with fillWithInternalError: the response code holds an agent error number, and
			// an unknown number falls back to "unspecified".
			case 1000 :		// Internal error from the Main Agent
			{
				C3AgentErrors agentError = C3AgentErrors.findError( getcResponseCodeInt() ) ;
				message = ( agentError != null ) ? agentError.getLabel() : "unspecified" ;
				break ;
			}
			case 112 :		message = "Cheque paper jam" ; break ;
			case 113 :		message = "Card mute" ; break ;
			case 121 :		message = "No cheque reader" ; break ;
			case 122 :		message = "Cheque read error" ; break ;

			case 310 :
				switch( getcResponseCodeInt() )
				{
					// An unreadable response code parses to -1 and is grouped with 17 under the
					// generic abort message.
					case -1 :
					case 17 :	message = "Aborted by POS or terminal" ; break ;
					case 85 :	message = "Aborted by cardholder upon processing fees acceptation" ; break ;
					case 117 :	message = "Aborted by POS" ; break ;
					case 217 :	message = "Aborted by terminal" ; break ;
					case 317 :	message = "Aborted by timeout" ; break ;
					// For codes 310 and 311, an unlisted response code leaves message null, so
					// only the bracketed codes are returned.
					default :	message = null ; break ;
				}
				break ;

			case 311 :
				switch( getcResponseCodeInt() )
				{
					case 20 :		message = "Application not active" ; break ;
					case 21 :		message = "Transaction memory full" ; break ;
					case 23 :		message = "Cheque session already used" ; break ;
					case 24 :
					case 1007 :		message = "Currency not supported" ; break ;
					case 30 :		message = "Format error" ; break ;
					case 31 :		message = "Declined" ; break ;
					case 86 :		message = "Card changed between X and Y order" ; break ;
					case 87 :		message = "Terminal locked in maintenance mode" ; break ;
					case 3001 :		message = "Declined BIN" ; break ;
					case 3002 :
					case 15 :		message = "Unknown BIN" ; break ;
					case 0 :
					case 8 :
					case 11 :		message = "Payment refused (but accepted by host)" ; break ;
					// Response codes 1, 2 and 3 give "Voice referral", but only 1005 makes
					// isVoiceReferralRequested return true.
					case 1 :
					case 2 :
					case 3 :		message = "Voice referral" ; break ;
					case 4 :
					case 5 :		message = "Payment refused" ; break ;
					case 6 :		message = "Host not available" ; break ;
					case 7 :
					case 70 :		message = "Host communication error" ; break ;
					case 76 :
					case 1008 :		message = "Initial transaction not found" ; break ;
					case 18 :		message = "Application not initialized" ; break ;
					case 33 :
					case 1030 :		message = "Card expired" ; break ;
					case 1000 :		message = "Ciphering error (Offline Token key absent, ...)" ; break ;
					case 2006 :		message = "Amount too low" ; break ;
					case 2008 :		message = "Amount too high" ; break ;
					case 2010 :		message = "Card present in reader" ; break ;
					case 2013 :		message = "Terminal processing error" ; break ;
					case 13 :		message = "Incorrect amount" ; break ;
					case 14 :		message = "Operation impossible" ; break ;
					case 16 :		message = "TPV number unknown" ; break ;
					case 80 :		message = "Cashback transaction declined in offline mode" ; break ;
					case 81 :		message = "Saveback transaction declined in offline mode" ; break ;
					case 82 :		message = "Amount in Y different than amount in X" ; break ;
					case 83 :		message = "Preselected acquirer label not provisioned" ; break ;
					case 84 :		message = "Maximum PIN tries reached" ; break ;
					case 1005 :		message = "Voice referral requested" ; break ;
					case 1006 :		message = "Magstripe fallback not allowed" ; break ;
					default :		message = null ; break ;
				}
				break ;

			case 313 :		message = "No tender" ; break ;
			case 314 :		message = "Magnetic stripe has wrong format" ; break ;
			case 100 :		message = "Terminal timeout" ; break ;
			case 101 :		message = "Cannot open serial port" ; break ;
			case 102 :		message = "Terminal read error" ; break ;
			case 103 :		message = "Terminal prototol error" ; break ;
			case 201 :		message = "AXIS server unreachable" ; break ;
			case 202 :		message = "AXIS read error" ; break ;
			case 203 :		message = "AXIS write error" ; break ;
			case 204 :		message = "In progress" ; break ;
			case 205 :		message = "AXIS bad response message" ; break ;
			case 206 :		message = "NAK from AXIS" ; break ;
			case 207 :		message = "AXIS timeout error" ; break ;
			case 208 :		message = "AXIS application not running" ; break ;
			case 300 :		message = "Application context file opening failed" ; break ;
			case 301 :		message = "Application context file reading failed" ; break ;
			case 302 :		message = "Application context file writing failed" ; break ;
			case 303 :		message = "Impossible to get BIN table" ; break ;
			case 304 :		message = "Impossible to set BIN table" ; break ;
			
			default :
				message = null ;
				break ;
		} ;
		
		if( message != null )
		{
			strError +=  " : " +  message ;
		}

		return( strError ) ;
	}

	public boolean isVoiceReferralRequested()
	{
		// Checks the exact pair 311 and 1005, the same pair that getStrError reports as "Voice
		// referral requested".
		return( ( getcC3ErrorInt() == 311 ) && ( getcResponseCodeInt() == 1005 ) ) ;
	}

	public String getcTicketAvailable()
	{
		return( getField( JC3ApiC3RspnFields.C3RSPN_FIELD_CTICKETAVAILABLE ) ) ;
	}
	
	/**
	 * Only the exact string "1" counts as available. "0", a space or any other character gives
	 * false.
	 */
	public boolean isTicketAvailable() {		
		return getcTicketAvailable().equals("1");
	}

	public void setcTicketAvailable( String value )
	{
		setField( JC3ApiC3RspnFields.C3RSPN_FIELD_CTICKETAVAILABLE, value );
	}	
	
	/**
	 * Encodes the boolean as the single character "1" or "0", which is the form isTicketAvailable
	 * tests.
	 */
	public void setcTicketAvailable( boolean available )
	{
		setcTicketAvailable( available? "1": "0");
	}

	/**
	 * Returns the PAN without its trailing '?' padding
	 * @return String content
	 */
	public String getcPan()
	{
		String cPan = getField( JC3ApiC3RspnFields.C3RSPN_FIELD_CPAN );
		
		// Removes every trailing '?', not just one. For example, a 16-digit PAN stored as 16
		// digits plus "???" comes back as the 16 digits.
		while( cPan.endsWith("?") ) {
			cPan = cPan.substring(0, cPan.length() - 1);
		}
		return cPan;
	}

	public void setcPan( String value )
	{
	    // A null PAN is ignored and the stored field is left unchanged.
	    if( value == null )
	        return;

	    StringBuilder sb = new StringBuilder( value );

	    // Pad with '?' up to the PAN field length
	    while( sb.length() < 19 )
	        sb.append( "?" );

		setField( JC3ApiC3RspnFields.C3RSPN_FIELD_CPAN, sb.toString() );
	}

	public String getcNumAuto()
	{
		return( getField( JC3ApiC3RspnFields.C3RSPN_FIELD_CNUMAUTO ) ) ;
	}

	public void setcNumAuto( String value )
	{
		setField( JC3ApiC3RspnFields.C3RSPN_FIELD_CNUMAUTO, value );
	}

	public String getcSignatureDemande()
	{
		return( getField( JC3ApiC3RspnFields.C3RSPN_FIELD_CSIGNATUREDEMANDE ) ) ;
	}

	public void setcSignatureDemande( String value )
	{
		setField( JC3ApiC3RspnFields.C3RSPN_FIELD_CSIGNATUREDEMANDE, value );
	}

	public String getcTermNum()
	{
		return( getField( JC3ApiC3RspnFields.C3RSPN_FIELD_CTERMNUM ) ) ;
	}

	public void setcTermNum( String value )
	{
		setField( JC3ApiC3RspnFields.C3RSPN_FIELD_CTERMNUM, value );
	}

	public String getcTypeMedia()
	{
		return( getField( JC3ApiC3RspnFields.C3RSPN_FIELD_CTYPEMEDIA ) ) ;
	}

	public void setcTypeMedia( String value )
	{
		setField( JC3ApiC3RspnFields.C3RSPN_FIELD_CTYPEMEDIA, value );
	}

	public String getcIso2()
	{
		return( getField( JC3ApiC3RspnFields.C3RSPN_FIELD_CISO2 ) ) ;
	}

	public String getcIso2TrimRight()
	{
		return JC3ApiUtils.trimRight( getcIso2() ) ;
	}

	/**
	 * Reads the same bytes as cIso2, right-trimmed. No separate version field exists in the
	 * layout.
	 */
	public String getcC3Version()
	{
		return getcIso2TrimRight() ;
	}
	
	public void setcIso2( String value )
	{
		setField( JC3ApiC3RspnFields.C3RSPN_FIELD_CISO2, value );
	}

	public String getcCmc7()
	{
		return( getField( JC3ApiC3RspnFields.C3RSPN_FIELD_CCMC7 ) ) ;
	}

	public void setcCmc7( String value )
	{
		setField( JC3ApiC3RspnFields.C3RSPN_FIELD_CCMC7, value );
	}

	public String getcCardType()
	{
		return( getField( JC3ApiC3RspnFields.C3RSPN_FIELD_CCARDTYPE ) ) ;
	}

	public void setcCardType( String value )
	{
		setField( JC3ApiC3RspnFields.C3RSPN_FIELD_CCARDTYPE, value );
	}

	public C3CardTypes getcCardTypeEnum(){
		return C3CardTypes.findType( getcCardType() );
	}

	/**
	 * Like every Enum setter in this class, a null argument leaves the field as it was instead of
	 * clearing it.
	 */
	public void setcCardTypeEnum( C3CardTypes cardType )
	{
	    if( cardType != null )
	        setcCardType(  cardType.getCardType() );
	}

	/**
	 * The subtype lookup takes both the card type and the subtype character, so the same cSSCarte
	 * value can stand for different subtypes under different card types.
	 */
	public boolean isAccordDebitCard() {
		return (getcSSCarteEnum() == C3CardSubTypes.C3_CARDSUBTYPE_ONEY);
	}
	
	/**
	 * The answer depends on the card type first. CNS and CNX are always meal voucher cards, and
	 * EMV, SSC or CPA cards and MVO or PAS cards are checked against two separate issuer lists.
	 * Any other card type, or an empty subtype, gives false.
	 */
	public boolean isElectronicMealVoucherCard() {
		String ssCarte;
		C3CardTypes cardType = getcCardTypeEnum();
		
		// Only on specific cards
		if( ( cardType == C3CardTypes.C3_CARDTYPE_CNS ) || ( cardType == C3CardTypes.C3_CARDTYPE_CNX ) )
		{
			return( true ) ;
		}

		if( ( cardType == C3CardTypes.C3_CARDTYPE_EMV )
				|| ( cardType == C3CardTypes.C3_CARDTYPE_SSC )
				|| ( cardType == C3CardTypes.C3_CARDTYPE_CPA ) )
		{
			ssCarte = getcSSCarte() ;

			// Skips the lookup when the subtype field is empty by JC3ApiUtils.c3FieldNotEmpty, so
			// a blank subtype gives false.
			if( JC3ApiUtils.c3FieldNotEmpty( ssCarte ) )
			{
				C3MealVouchers mealVoucher = C3MealVouchers.findMealVoucher( ssCarte ) ;

				if( ( mealVoucher == C3MealVouchers.C3_MEALVOUCHER_EDENRED )
						|| ( mealVoucher == C3MealVouchers.C3_MEALVOUCHER_NATIXIS )
						|| ( mealVoucher == C3MealVouchers.C3_MEALVOUCHER_SODEXO )
						|| ( mealVoucher == C3MealVouchers.C3_MEALVOUCHER_CHEQUE_DEJEUNER_TRD )
						|| ( mealVoucher == C3MealVouchers.C3_MEALVOUCHER_MONEO_RESTO_TRD )
						|| ( mealVoucher == C3MealVouchers.C3_MEALVOUCHER_MONETICO_TRD )
						|| ( mealVoucher == C3MealVouchers.C3_MEALVOUCHER_DIGIBON_TRD )
						|| ( mealVoucher == C3MealVouchers.C3_MEALVOUCHER_LUNCHR_TRD )
						|| ( mealVoucher == C3MealVouchers.C3_MEALVOUCHER_WORKLIFE_TRD )
						|| ( mealVoucher == C3MealVouchers.C3_MEALVOUCHER_WEDOOFOOD_TRD ) )
				{
					return( true ) ;
				}
			}
		}
		else if( ( cardType == C3CardTypes.C3_CARDTYPE_MVO ) || ( cardType == C3CardTypes.C3_CARDTYPE_PAS ) )
		{
			ssCarte = getcSSCarte();

			if( JC3ApiUtils.c3FieldNotEmpty( ssCarte ) )
			{
				C3MealVouchers mealVoucher = C3MealVouchers.findMealVoucher( ssCarte ) ;

				// This list differs from the EMV/SSC/CPA list: only EDENRED and SODEXO appear in
				// both, so the same issuer can be accepted under one card type and rejected under
				// another.
				if( ( mealVoucher == C3MealVouchers.C3_MEALVOUCHER_EDENRED )
						|| ( mealVoucher == C3MealVouchers.C3_MEALVOUCHER_SODEXO )
						|| ( mealVoucher == C3MealVouchers.C3_MEALVOUCHER_MONIZZE )
						|| ( mealVoucher == C3MealVouchers.C3_MEALVOUCHER_CALLIO )
						|| ( mealVoucher == C3MealVouchers.C3_MEALVOUCHER_GASTRO )
						|| ( mealVoucher == C3MealVouchers.C3_MEALVOUCHER_GASTRO_PAYPASS )
						|| ( mealVoucher == C3MealVouchers.C3_MEALVOUCHER_UP ) )
				{
					return( true ) ;
				}
			}
		}

		return( false ) ;
	}

	public String getcSSCarte()
	{
		return( getField( JC3ApiC3RspnFields.C3RSPN_FIELD_CSSCARTE ) ) ;
	}

	public void setcSSCarte( String value )
	{
		setField( JC3ApiC3RspnFields.C3RSPN_FIELD_CSSCARTE, value );
	}

	public C3CardSubTypes getcSSCarteEnum(){
		return C3CardSubTypes.findCardSubType( getcCardType(), getcSSCarte() );
	}

	public String getcTimeLoc()
	{
		return( getField( JC3ApiC3RspnFields.C3RSPN_FIELD_CTIMELOC ) ) ;
	}

	public void setcTimeLoc( String value )
	{
		setField( JC3ApiC3RspnFields.C3RSPN_FIELD_CTIMELOC, value );
	}

	public String getcDateFinValidite()
	{
		return( getField( JC3ApiC3RspnFields.C3RSPN_FIELD_CDATEFINVAL ) ) ;
	}

	public void setcDateFinValidite( String value )
	{
		setField( JC3ApiC3RspnFields.C3RSPN_FIELD_CDATEFINVAL, value );
	}

	public String getcCodeService() {
	    return( getField( JC3ApiC3RspnFields.C3RSPN_FIELD_CCODESERVICE ) );
	}

	public void setcCodeService( String value ) {
	    setField( JC3ApiC3RspnFields.C3RSPN_FIELD_CCODESERVICE, value );
	}

	public String getcTypeForcage() {
	    return( getField( JC3ApiC3RspnFields.C3RSPN_FIELD_CTYPEFORCAGE ) );
	}

	public void setcTypeForcage( String value ){
	    setField( JC3ApiC3RspnFields.C3RSPN_FIELD_CTYPEFORCAGE, value );
	}

	public C3TransactionConditions getcTypeForcageEnum(){
		return C3TransactionConditions.findCondition( getcTypeForcage() );
	}

	public void setcTypeForcageEnum( C3TransactionConditions condition ){
	    if( condition != null )
	        setcTypeForcage( condition.getTransactionCondition() );
	}

	public String getcTenderIdent() {
	    return( getField( JC3ApiC3RspnFields.C3RSPN_FIELD_CTENDERIDENT ) );
	}

	public void setcTenderIdent( String value ) {
	    setField( JC3ApiC3RspnFields.C3RSPN_FIELD_CTENDERIDENT, value );
	}

	public String getcCertificatVA() {
	    return( getField( JC3ApiC3RspnFields.C3RSPN_FIELD_CCERTIFICATVA ) );
	}

	public void setcCertificatVA( String value ) {
	    setField( JC3ApiC3RspnFields.C3RSPN_FIELD_CCERTIFICATVA, value );
	}

	public String getcDateTrns() {
	    return( getField( JC3ApiC3RspnFields.C3RSPN_FIELD_CDATETRNS ) );
	}

	public void setcDateTrns( String value ) {
	    setField( JC3ApiC3RspnFields.C3RSPN_FIELD_CDATETRNS, value );
	}

	public String getcHeureTrns() {
	    return( getField( JC3ApiC3RspnFields.C3RSPN_FIELD_CHEURETRNS ) );
	}

	public void setcHeureTrns( String value ) {
	    setField( JC3ApiC3RspnFields.C3RSPN_FIELD_CHEURETRNS, value );
	}

	public String getcPisteK(){
	    return( getField( JC3ApiC3RspnFields.C3RSPN_FIELD_CPISTEK ) );
	}

	public void setcPisteK( String value ) {
	    setField( JC3ApiC3RspnFields.C3RSPN_FIELD_CPISTEK, value );
	}

	public String getcDepassPuce() {
	    return( getField( JC3ApiC3RspnFields.C3RSPN_FIELD_CDEPASSPUCE ) );
	}

	public void setcDepassPuce( String value ){
	    setField( JC3ApiC3RspnFields.C3RSPN_FIELD_CDEPASSPUCE, value );
	}

	public String getcIncidentCam(){
	    return( getField( JC3ApiC3RspnFields.C3RSPN_FIELD_CINCIDENTCAM ) );
	}

	public void setcIncidentCam( String value ){
	    setField( JC3ApiC3RspnFields.C3RSPN_FIELD_CINCIDENTCAM, value );
	}

    public String getcCondSaisie() {
        return( getField( JC3ApiC3RspnFields.C3RSPN_FIELD_CCONDSAISIE ) );
    }

    public void setcCondSaisie( String value ) {
        setField( JC3ApiC3RspnFields.C3RSPN_FIELD_CCONDSAISIE, value );
    }

    /**
     * Returns the same result as getcEntryModeEnum, because it reads the 2-byte cEntryMode part of
     * the cCondSaisie bytes.
     */
    public C3EntryModes getcCondSaisieEnumEntryMode() {
        return( JC3ApiConstants.C3EntryModes.findMode( getcEntryMode() ) );
    }

    public C3AuthenticationMethods getcCondSaisieEnumAuthenticationMethod() {
        return( JC3ApiConstants.C3AuthenticationMethods.findMethod( getcAuthMethod() ) );
    }

    /**
     * Writes nothing unless both arguments are non-null, so the two overlaid sub-fields are never
     * left half updated. The 2-byte entry mode and the 1-byte authentication method together fill
     * the 3 bytes of cCondSaisie.
     */
    public void setcCondSaisieEnum( C3EntryModes entryMode, C3AuthenticationMethods authenticationMethod )
    {
        if( ( entryMode != null ) && ( authenticationMethod != null ) )
        {
            setcEntryMode( entryMode.getEntryMode() ) ;
            setcAuthMethod( authenticationMethod.getAuthMethod() ) ;
        }
    }
	
    public String getcEntryMode() {
        return( getField( JC3ApiC3RspnFields.C3RSPN_FIELD_CENTRYMODE ) );
    }

    public void setcEntryMode( String value ) {
        setField( JC3ApiC3RspnFields.C3RSPN_FIELD_CENTRYMODE, value );
    }

	public C3EntryModes getcEntryModeEnum(){
		return C3EntryModes.findMode( getcEntryMode() );
	}

	public void setcEntryModeEnum( C3EntryModes entrymode )
	{
	    if( entrymode != null )
	        setcEntryMode( entrymode.getEntryMode() ) ;
	}

    public String getcAuthMethod() {
        return( getField( JC3ApiC3RspnFields.C3RSPN_FIELD_CAUTHMETHOD ) );
    }

    public void setcAuthMethod( String value ) {
        setField( JC3ApiC3RspnFields.C3RSPN_FIELD_CAUTHMETHOD, value );
    }
    
	public C3AuthenticationMethods getcAuthMethodEnum(){
		return C3AuthenticationMethods.findMethod( getcAuthMethod() );
	}

	public void setcAuthMethodEnum( C3AuthenticationMethods authenticationMethod )
	{
	    if( authenticationMethod != null )
	        setcAuthMethod( authenticationMethod.getAuthMethod() ) ;
	}

    public String getcOptionChoisie() {
        return( getField( JC3ApiC3RspnFields.C3RSPN_FIELD_COPTIONCHOISIE ) );
    }

    public void setcOptionChoisie( String value ) {
        setField( JC3ApiC3RspnFields.C3RSPN_FIELD_COPTIONCHOISIE, value );
    }

    public String getcOptionLibelle() {
        return( getField( JC3ApiC3RspnFields.C3RSPN_FIELD_COPTIONLIBELLE ) );
    }

    public void setcOptionLibelle( String value ) {
        setField( JC3ApiC3RspnFields.C3RSPN_FIELD_COPTIONLIBELLE, value );
    }

    public String getcNumContexte() {
        return( getField( JC3ApiC3RspnFields.C3RSPN_FIELD_CNUMCONTEXTE ) );
    }

    public void setcNumContexte( String value ) {
        setField( JC3ApiC3RspnFields.C3RSPN_FIELD_CNUMCONTEXTE, value );
    }

    public String getcCodeRejet()  {
        return( getField( JC3ApiC3RspnFields.C3RSPN_FIELD_CCODEREJET ) );
    }

    public void setcCodeRejet( String value ) {
        setField( JC3ApiC3RspnFields.C3RSPN_FIELD_CCODEREJET, value );
    }

    public String getcCAIEmetteur() {
        return( getField( JC3ApiC3RspnFields.C3RSPN_FIELD_CCAIEMETTEUR ) );
    }

    public void setcCAIEmetteur( String value ) {
    	setField(JC3ApiC3RspnFields.C3RSPN_FIELD_CCAIEMETTEUR, value);
    }

    public String getcCAIAuto() {
        return( getField( JC3ApiC3RspnFields.C3RSPN_FIELD_CCAIAUTO ) );
    }

    public void setcCAIAuto( String value ) {
    	setField(JC3ApiC3RspnFields.C3RSPN_FIELD_CCAIAUTO, value);
    }

    public String getcTrnsNum() {
        return( getField( JC3ApiC3RspnFields.C3RSPN_FIELD_CTRNSNUM ) );
    }

    public void setcTrnsNum( String value ) {
        setField( JC3ApiC3RspnFields.C3RSPN_FIELD_CTRNSNUM, value );
    }

    public String getcNumFile() {
        return( getField( JC3ApiC3RspnFields.C3RSPN_FIELD_CNUMFILE ) );
    }

    public void setcNumFile( String value ) {
        setField( JC3ApiC3RspnFields.C3RSPN_FIELD_CNUMFILE, value );
    }

    public String getcUserData1() {
        return( getField( JC3ApiC3RspnFields.C3RSPN_FIELD_CUSERDATA1 ) );
    }

    public void setcUserData1( String value ) {
        setField( JC3ApiC3RspnFields.C3RSPN_FIELD_CUSERDATA1, value );
    }

    public String getcUserData2() {
        return( getField( JC3ApiC3RspnFields.C3RSPN_FIELD_CUSERDATA2 ) );
    }

    public void setcUserData2( String value ) {
        setField( JC3ApiC3RspnFields.C3RSPN_FIELD_CUSERDATA2, value );
    }

    public String getcNumDossier() {
        return( getField( JC3ApiC3RspnFields.C3RSPN_FIELD_CNUMDOSSIER ) );
    }

    public void setcNumDossier( String value ) {
        setField( JC3ApiC3RspnFields.C3RSPN_FIELD_CNUMDOSSIER, value );
    }

    public String getcTypeFacture() {
        return( getField( JC3ApiC3RspnFields.C3RSPN_FIELD_CTYPEFACTURE ) );
    }

    public void setcTypeFacture( String value ) {
        setField( JC3ApiC3RspnFields.C3RSPN_FIELD_CTYPEFACTURE, value );
    }

	public C3FolderTypes getcTypeFactureEnum(){
		return C3FolderTypes.findType( getcTypeFacture() );
	}

	public void setcTypeFactureEnum( C3FolderTypes folderType )
	{
	    if( folderType != null )
	        setcTypeFacture( folderType.getFolderType() ) ;
	}

    public String getcAxis() {
        return( getField( JC3ApiC3RspnFields.C3RSPN_FIELD_CAXIS ) );
    }

    public void setcAxis( String value ) {
        setField( JC3ApiC3RspnFields.C3RSPN_FIELD_CAXIS, value );
    }

	public C3OnlineModes getcAxisEnum(){
		return C3OnlineModes.findMode( getcAxis() );
	}

	public void setcAxisEnum( C3OnlineModes mode )
	{
	    if( mode != null )
	        setcAxis( mode.getOnlineMode() ) ;
	}

    public String getcNumFileV5() {
        return( getField( JC3ApiC3RspnFields.C3RSPN_FIELD_CNUMFILEV5 ) );
    }

    public void setcNumFileV5( String value ) {
        setField( JC3ApiC3RspnFields.C3RSPN_FIELD_CNUMFILEV5, value );
    }
    
    /* start - FFU Fields */
    
    public String getFFU() {
        return( getField( JC3ApiC3RspnFields.C3RSPN_FIELD_FFU ) );
    }

    public void setFFU( String value ) {
        setField( JC3ApiC3RspnFields.C3RSPN_FIELD_FFU, value );
    }

    
    /**
     * Trims the 73-byte FFU field first. A blank field returns null without calling the tag
     * parser. Otherwise the first element of the array from JC3ApiC3Tags.getTag is returned, or
     * null when getTag finds nothing.
     */
    public String getFFUTlvTag(JC3ApiC3Tags tag) {
    	String[] rc = null;
    	String ffu = getFFU().trim();
    	
    	if( ffu.length() > 0) {
    		rc = JC3ApiC3Tags.getTag(tag, ffu);
    	}
    	
    	return ( ( rc != null ) ? rc[0] : null );
    }
    
    /**
     * Appends the encoded tag to the trimmed FFU text without looking for an earlier copy of the
     * same tag. Calling it twice for one tag stores two entries.
     */
    public void setFFUTlvTag( JC3ApiC3Tags aTag, String aFFUTagValue ) {
    	
    	String ffu = getFFU().trim();
    	
    	setFFU(ffu + JC3ApiC3Tags.setTag(aTag, aFFUTagValue));
    	
    }    
    
    
    public String getFFUIpsSerialNumber() {
    	return getFFUTlvTag(JC3ApiC3Tags.C3TAG_IPS_SERIAL_NUMBER);
    }
    
    
    public void setFFUIpsSerialNumber(String aFFUTagValue) {

    	setFFUTlvTag(JC3ApiC3Tags.C3TAG_IPS_SERIAL_NUMBER,aFFUTagValue);
    	
	}     

    
    public String getFFUIpsDateTimeSale() {
    	return getFFUTlvTag(JC3ApiC3Tags.C3TAG_IPS_DATE_TIME_SALE);
    }

    
    public void setFFUIpsDateTimeSale(String aFFUTagValue) {
		setFFUTlvTag(JC3ApiC3Tags.C3TAG_IPS_DATE_TIME_SALE,aFFUTagValue);
	}    

    public String getFFUIpsDateTimeDownload() {
    	return getFFUTlvTag(JC3ApiC3Tags.C3TAG_IPS_DATE_TIME_DOWNLOAD);
    }
    
    
    public void setFFUIpsDateTimeDownload(String aFFUTagValue) {
		setFFUTlvTag(JC3ApiC3Tags.C3TAG_IPS_DATE_TIME_DOWNLOAD,aFFUTagValue);
	}    
    /* end - FFU Fields */
   
	/**
	 * Parse the offline transactions status held in cUserData2
	 */
	public int[] offlineStatus() {
		// cUserData2 is read as an offline-transaction status here, while peripheralsStatus reads
		// the same 32 bytes as peripheral status. Which reading applies depends on the request
		// that produced the response.
		return JC3ApiUtils.parseSendOfflineTransactionsResponse(getcUserData2());
	}	
	
	/**
	 * Parse the peripherals status held in cUserData2
	 */
	public int[] peripheralsStatus() {
		// Parses the same cUserData2 bytes as offlineStatus, but with the peripherals status
		// parser from JC3ApiUtils.
		return JC3ApiUtils.parsePeripheralsStatusResponseInt(getcUserData2());
	}	
}
