package com.alnolix.de.jlog;

import com.alnolix.de.jbase.JBaseException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Several static utility methods supporting logging.
 */
public class LogUtil {

//	 ________________________________________________
//  |                                                |
//	|               F I E L D S						 |                                      
//  |________________________________________________|
	

	/**
	 * The line separator of the current computer system.
	 */
	private final static String LINE_SEPARATOR 
		= System.getProperty("line.separator");	// Line separator.
	
//	 ________________________________________________
//  |                                                |
//	|                      M E T H O D S	         |                                      
//  |________________________________________________|
	
	/**
	 * Returns the line separator for this system.
	 * 
	 * @return String with the line separator.
	 */
	public static String getLineSeparator ()
	{ return LINE_SEPARATOR; }
	
	/**
	 * Logs a string on level info as a progress. The string is thought to be
	 * a call for a progress().
	 * 
	 * @param l		Logger the progress is written to
	 * @param source
	 *        String with location in source. This string is appended to the
	 *        beginning of string which gets logged.
	 * @param progress
	 *        String with the progress statement which gets logged on level
	 *        INFO.
	 */
	public static void progress (Logger l, String source, String progress)
    { l.info ("(progress for " + source + "): " + progress); }
   
	
    /**
     * logs a byte array. If <code>b</code> is <null> then will a line with 
     * "data is null" be written. Method is null save for <code>b</code>.
     * 
     * @param l
     *        Logger to log message to.
     * @param level
     *        Level to log at.
     * @param sClass
     *        String with the name of the class. Used for putting information
     *        of the class to the log record.
     * @param sMethod
     *        String with the name of the method. Used for putting information
     *        of the method to the log record.
     * @param b
     *        byte array which is to be logged. If set to <null>, which is 
     *        allowed will the string "data is null" be logged.
     * @param off
     *        int with offset to start writing. This value must be 0 for
     *        <code>b</code> equal <code>null</code>.
     * @param len
     *        int with number of bytes to be logged. This value must be 0 for
     *        <code>b</code> equal <code>null</code>.
     */
    public static void logp (Logger l, Level level, String sClass, String sMethod,
				byte[] b,
				int off,
				int len
			)
    {
        // When b is null the fixed text is logged and off and len are ignored. When off is
        // negative or off + len runs past the end of b, the logged text is the word null, not an
        // exception.
        l.logp (
        		level, sClass, sMethod,
				((b == null) ? "data is null!" : getDumpString (b, off, len))
			);
    }

	/**
	 * Logs a <code>byte[]</code>, see
	 * {@link com.alnolix.de.jlog.LogUtil#logp(Logger,Level,String,String,byte[],int,int)
	 * 		LogUtil.logp(Logger,Level,String,String,byte[],int,int)} for details.
	 * 
	 * @param l
	 *        Logger to log message to.
	 * @param level
	 *        Level to log at.
     * @param sClass
     *        String with the name of the class. Used for putting information
     *        of the class to the log record.
     * @param sMethod
     *        String with the name of the method. Used for putting information
     *        of the method to the log record.
	 * @param sIntro
	 *        More or less arbitrary string which is only used if
	 *        <code>b</code> is <code>null</code>.
	 * @param b
	 *        byte array which is to be logged. If set to <null>, which is 
	 *        allowed will the string "data is null" be logged.
	 * 
	 * @throws NullPointerException
	 *         if <code>l</code> is <code>null</code>.
	 */
    public static void logp (Logger l, Level level, String sClass, String sMethod,
				String sIntro,
				byte[] b
			)
	{
    	// Only the non-null case reaches the seven-argument overload, so the whole array is dumped
    	// as one hex string.
    	if (b != null) {
    		logp (l, level, sClass, sMethod, b, 0, b.length);
    	}
    	else {
    		// b is null here, so the eight-argument overload logs the fixed null text. off and len
    		// are passed as 0, as that overload requires.
    		logp (l, level, sClass, sMethod, sIntro, b, 0, 0);
    	}
	}
	
	/**
	 * Logs a <code>byte[]</code>, see
	 * {@link com.alnolix.de.jlog.LogUtil#logp(Logger,Level,String,String,byte[],int,int)
	 * 		LogUtil.logp(Logger,Level,String,String,byte[],int,int)} for details, but compared to
	 * the latter the string <code>sIntro</code> is appended with ": " and the
	 * dump string.
	 * 
	 * @param l
	 *        Logger to log message to.
	 * @param level
	 *        Level to log at.
     * @param sClass
     *        String with the name of the class. Used for putting information
     *        of the class to the log record.
     * @param sMethod
     *        String with the name of the method. Used for putting information
     *        of the method to the log record.
	 * @param sIntro
	 *        More or less arbitrary string which is displayed before the hex
	 *        dump. This string is appended by ": " and then the dump string is
	 *        appended.
     * @param b
     *        byte array which is to be logged. If set to <null>, which is 
     *        allowed will the string "data is null" be logged.
     * @param off
     *        int with offset to start writing. This value must be 0 for
     *        <code>b</code> equal <code>null</code>.
     * @param len
     *        int with number of bytes to be logged. This value must be 0 for
     *        <code>b</code> equal <code>null</code>.
	 * 
	 * @throws NullPointerException
	 *         if <code>l</code> is <code>null</code>.
	 */
	public static void logp (Logger l, Level level, String sClass, String sMethod,
				String sIntro,
				byte[] b,
				int off,
				int len
			)
	{
        // sIntro is printed only when b is non-null. For example, sIntro "rx" with bytes 0x01 0xAB
        // gives "rx: 01AB".
        l.logp
			(	level, sClass, sMethod,
				(b == null)
					? "data is null!"
					: sIntro + ": " + getDumpString (b, off, len)
			);
	}

	
	/**
	 * This is a method which can get assigned to an <code>Exception</code>
	 * class. If class is an instance of JBaseException then will as log recipe
     * FINEST be chosen.
	 * 
	 * @param l
     *        Logger to log message to.
	 * @param sClass
	 *        String with the name of the class which actually throws.
	 * @param sMethodName 
	 *        String with the name of the called method which is throwing the
     *        exception.
	 * @param e
	 *        Exception which is to be logged and then thrown.
	 */
     public static void throwing
 		(	Logger l,
 			String	sClass,
 			String	sMethodName,
 			Throwable e
 		)
     {
        // Falls back to a fixed logger so that a null argument still gets logged.
        if (l == null) {
            l = Logger.getLogger("com.alnolix.de.jlog.LogUtil");
        }

        if (l == null) {
            e.printStackTrace();
            System.out.println ("Error! Called LogUtil with logger==null!");
        }
        else {
            // JBaseException stack traces go to FINEST and all others to FINE, so at a FINE
            // threshold only the non-JBase traces appear. The WARNING line with e.toString() is
            // logged in both cases.
            if (e instanceof JBaseException) {
                l.logp (Level.WARNING, sClass, sMethodName, e.toString());
                l.logp (Level.FINEST, sClass, sMethodName, getStackTrace (e));
                // Logger.throwing logs at FINER with the throwable attached. This method only
                // logs; the caller still has to throw e.
                l.throwing (sClass, sMethodName, e);
            }
            else {
                l.logp (Level.WARNING, sClass, sMethodName, e.toString());
                l.logp (Level.FINE, sClass, sMethodName, getStackTrace (e));
                l.throwing (sClass, sMethodName, e);
            }
        }
    }
     
     /**
      * Returns a String with a stack trace of a thrown exception. 
      * 
      * @param e
      *        Throwable to trace
      * @return String with stacktrace
      */
     public static String getStackTrace(Throwable e) {
         // Captures the full printed trace as text, including any causes.
         StringWriter sw = new StringWriter();
         e.printStackTrace(new PrintWriter(sw));
         return sw.toString();
     }
	

	/**
	 * Returns a string with a hex dump of a byte array.
	 * 
	 * @param b
	 *        byte with buffer to create dump string from.
	 * @param off
	 *        int with offset where to start within buffer.
	 * @param len
	 *        int with number of bytes which are to dumped.
	 * 
	 * @return String with hex dump.
	 */
	private static String getDumpString (byte[] b, int off, int len)
	{ return (getBinaryToHexStr (b, off, len)); }
	
	/* ===========================================
	METHOD :   getBinaryToHexStr (byte[] b)
	PURPOSE:   This method returns a String  
			   representing hex of the passed 
			   byte[].
	=========================================== */
	public static String getBinaryToHexStr (byte[] b)
	{ return (getBinaryToHexStr (b, 0, b.length)); }
	
	
	/* ===========================================
	METHOD :   getBinaryToHexStr
			   ( byte[] b, int offset, int len )
	PURPOSE:   This method returns a String  
			   representing hex of the passed 
			   byte[] starting at the passed 
			   offset. Number of convertes 
			   bytes is given by len.
	=========================================== */
	public static String getBinaryToHexStr (byte[] b, int off, int len)
	{
		// A null b, a negative off or a range past the end yields the text null instead of an
		// exception.
		char[] br = getBinaryToHex (b, off, len);
		return (br != null) ? new String (br) : "null";
	}
	
	
	/* ===========================================
	METHOD :   getBinaryToHexDump
					(byte[] b, int off, int len)
	PURPOSE:   This method returns a String  
			   representing hex of the passed 
			   byte[] starting at the passed 
			   offset. Number of convertes 
			   bytes is given by len.
	=========================================== */
	public static String getBinaryToHexDump (byte[] b, int off, int len)
	{
		// Offsets are printed as 16-bit values, so larger buffers are not
		// dumped.
		if (len > 0xFFFF)
		{
			return ("dump skipped, buffer too big: " + len);
		}
		else if (! isLenOk (b, off, len))
		{
			// Uses the same checks as getBinaryToHex: null b, negative off, or a range past the
			// end.
			return ("dump skipped, wrong buffer parameters");
		}
		
		int 		byteValue;
		StringBuffer hexStrBuff = new StringBuffer();;
		StringBuffer oktStrBuff = new StringBuffer();
					
		// i counts from 1, so i - 1 is the position within the dumped range and i % 16 == 0 marks
		// the end of a row. Each row is "[oooo] ", then 16 hex bytes with ": " after the eighth,
		// then the bracketed character column.
		for (int i = 1; i <= len; i++) {
		    byteValue =  b [off + i - 1] & 0xFF;
		    
		    
		    // The dump starts with a line separator so that it begins on a new line after any
		    // prefix.
		    if ((i - 1) == 0) {
				hexStrBuff.append (getLineSeparator());
			}			
			
		    // separate each 8 bytes by a : and each 16 bytes by a newline
		    if (((i - 1) % 16) == 0) {
		    	// iCount is relative to off, not to the start of b.
		    	int iCount = i - 1;
		    	
		    	hexStrBuff.append ("[");
				// Two calls give four lower-case offset digits, e.g. iCount 4000 prints [0fa0].
				// getByteToHexStr(int) keeps only the low byte of iCount >> 8, hence the 0xFFFF
				// cap above.
				hexStrBuff.append (getByteToHexStr (iCount >> 8).toLowerCase());
				hexStrBuff.append (getByteToHexStr (iCount).toLowerCase());
				hexStrBuff.append ("] ");

				// Resets the character column for the new row.
				oktStrBuff.setLength (0);
		    	oktStrBuff.append ("[");				
		    }
			
		    // Position 8 in a row gets the extra separator in both the hex and character columns.
		    if (((i - 1) % 16) == 8) {
		        hexStrBuff.append (": ");
		        oktStrBuff.append (" ");
		    }
		    
		    // Hex bytes stay upper case. In the character column only 33..126, except '[' and ']',
		    // show as themselves; space and the brackets print as '.', so brackets only ever frame
		    // the column.
		    hexStrBuff.append (getByteToHexStr (byteValue));
		    hexStrBuff.append (" ");

		    // fill buff with ASCII content, don't get disturbed by scoping
		    if (byteValue > 32 && byteValue < 127 &&
		    	byteValue != '[' && byteValue != ']')
		    { oktStrBuff.append (Character.toString ((char) byteValue)); }
		    else { oktStrBuff.append ("."); }
		    
		    // pad the last line if it holds less than 16 bytes
		    if (i == len) {
		        // Padding example: len 20 leaves iRest 4 and iMissing 12. When 8 slots remain, the
		        // extra "  " stands in for the ": " separator, so the character column lines up
		        // with full rows.
		        int iRest = i % 16;
		        if (iRest != 0) {
		        	int iMissing = 16 - iRest;
		        	for (int j = 0; j < iMissing; j++) {

		            if ((iMissing - j) == 8) {
		                hexStrBuff.append ("  ");
		                oktStrBuff.append (" ");
		            }
		            
					hexStrBuff.append ("   ");
					oktStrBuff.append (" ");
		        }}
		    }
		    
		    // Closes a row after 16 bytes or at the last byte. No line separator follows the last
		    // row.
		    if (((i % 16) == 0) || i == len) {
			    hexStrBuff.append (" ");
			    oktStrBuff.append ("]");

			    hexStrBuff.append (oktStrBuff);
			    if (i != len) { hexStrBuff.append (getLineSeparator()); }
			}
		}
		
		// len 0 leaves both buffers empty and returns an empty string, without the leading
		// separator.
		return hexStrBuff.toString();
	}
	

	/* ===========================================
	METHOD :   getBinaryToHexStr 
						(java.nio.ByteBuffer bb)
	PURPOSE:   This method returns a String  
			   representing hex of the passed 
			   ByteBuffer at its current position. 
	=========================================== */
	public static String getBinaryToHexStr (java.nio.ByteBuffer bb)
	{
		// Dumps the bytes between position and limit. Afterwards position is back where it was,
		// and limit and content are unchanged.
		int 	byteLen = bb.limit() - bb.position();
		byte[] 	hr = new byte[byteLen];
		// Saved so the read below can be undone. The restore goes through Buffer, so the call
		// binds to the method Buffer itself declares.
		int 	initPos = bb.position();
				
		// Copy data from ByteBuffer to byte[].
		bb.get (hr);

		// Restore initial position in order not to act destructiv.
		((Buffer) bb).position (initPos);
		
		return getBinaryToHexStr (hr, 0, byteLen);
	}
	
	
	/* ===========================================
	METHOD :   getIntToHexStr (int i)
	PURPOSE:   This method returns a string 
			   represeting the hex values of 
			   the lower two bytes of the passed int.
	=========================================== */
	public static String getIntToHexStr (int i)
	{
		// Only the low 16 bits are shown, e.g. 0x12345 gives 2345.
		return (	getByteToHexStr ((i >> 8) & 0xFF) 
					+ getByteToHexStr (i & 0xFF)
				);
	}
	
	/* ===========================================
	METHOD :  getByteToHexStr (int b)
	PURPOSE:  This method converts the passed int
			  into a 2 digit hex string.			  
	=========================================== */
	public static String getByteToHexStr (int b)
	{
		// The cast keeps the low 8 bits, e.g. 0x1AB gives AB and -1 gives FF.
		return getByteToHexStr ((byte) b);
	}	 
	
	
	/* ===========================================
	METHOD :   getByteToHexStr (byte b)
	PURPOSE:   This method converts the passed  
			   byte into a 2 digit hex string.			  
	=========================================== */
	public static String getByteToHexStr (byte b) {
		char[] c = new char [2];
		// The mask is applied after promotion to int, so negative bytes work: (byte) 0xC3 gives C
		// and 3.
		c[0] = getNibbleToHex ( (b & 0xF0) >> 4 );
		c[1] = getNibbleToHex ( (b & 0x0F) );
		
		return new String (c);
	}
	
	
	/* ===========================================
	METHOD :   getBinaryToHex
					(byte[] b, int off, int len)
	PURPOSE:   This method converts the passed 
			   byte[] into a hex string.			  
	=========================================== */
	public static char[] getBinaryToHex (byte[] b, int off, int len) {		
		// Returns null for an invalid range. Callers turn that into the text null or an empty
		// string.
		if (! isLenOk (b, off, len)) return null;
			
		// Two upper-case characters per byte.
		char[] c = new char [len * 2];		
		int h = 0;
		for (int i = 0; i < len; i++)
		{
			byte t = b [off + i];			 
			c[h++] =  getNibbleToHex ( (t & 0xF0) >> 4 );
			c[h++] =  getNibbleToHex ( (t & 0x0F) );			
		}
		
		return c;								
	}

	
	/* ===========================================
	METHOD :   isLenOk (byte[] b, int off, int len)
	PURPOSE:   This method checks whether the passed  
			   parameters d, off and len are valid.			   	
	=========================================== */	
	private static final boolean isLenOk (byte[] b, int off, int len)
	{
		// A range ending exactly at the array end is accepted, so off equal to b.length with len 0
		// is valid.
		return ((b != null) && (off >=0) && (off + len <= b.length));
	}
	
	
	/* ===========================================
	METHOD :   getNibbleToHex (int i)
	PURPOSE:   This method converts a nibble 
			   into the corresponding hex value.
			   Nibble can values from 0 to 15;
	NOTE:	   No error checking!!!
	=========================================== */	 	
	public static final char getNibbleToHex (int b)
	{
		// Values 10..15 map to 'A'..'F', e.g. 11 gives 'B'. Values outside 0..15 give characters
		// that are not hex digits.
		return (char) ((b <= 9) ? (b + '0') : (b + 'A' - 10));		
	} 
	
}
