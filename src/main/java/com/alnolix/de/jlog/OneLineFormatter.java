package com.alnolix.de.jlog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Formatting of log records with one line per log record. Only the last part
 * of the class name is shown, lines of the message are joined and long
 * messages are cut.
 */
public class OneLineFormatter extends Formatter
{
//	 ________________________________________________
//  |                                                |
//	|               F I E L D S						 |                                      
//  |________________________________________________|
	Date date = new Date();
	/**
	 * MessageFormat is not thread-safe. format is synchronized, and that lock also covers the
	 * reused date and args.
	 */
	private MessageFormat formatter 
		= new MessageFormat ("{0,date,HH:mm:ss dd/MMM/yy}");
	
	/**
	 * Field is <code>true</code> if color features would be used on console.
	 */
	boolean fmtColor_ = ((System.getProperty ("ILOG_CONSOLE_COLOR") != null)
				&& (System.getProperty ("ILOG_CONSOLE_COLOR").length() > 0));
	
    /** Argument array for the date formatter. */
    private Object args[] = new Object[1];
    
	
    /**
     * Format the given log record and return the formatted string.
     * 
     * @param record
     *        the log record to be formatted.
     * @return
     *        a formatted string.
     */
    @Override
	public synchronized String format (LogRecord record)
	{
        // Levels up to FINE are blue, levels below WARNING (CONFIG, INFO, PROGRESS) are green, and
        // WARNING and above are red. The codes are ANSI escapes.
        StringBuffer sb = new StringBuffer();		
        
        // Color for text and every logline.
        String sColorPerRec
       	 	= (record.getLevel().intValue() <= Level.FINE.intValue())
        			? "\033[34m"		// Blue.
        			: ((record.getLevel().intValue() < Level.WARNING.intValue())
        					? "\033[32m"	// Green
        					: "\033[31m"	// Red. 
        			);

        // Colour codes are written only when ILOG_CONSOLE_COLOR was set non-empty when the
        // formatter was created. The matching reset follows the message.
        if (fmtColor_) sb.append (sColorPerRec);
        
        sb.append (getLevelToChar (record.getLevel()));
                
		sb.append (' ');

		// date and args are shared between records, which relies on format being synchronized.
		date.setTime (record.getMillis());
		args[0] = date;
	    StringBuffer text = new StringBuffer();
	    formatter.format (args, text, null);
	    
	    sb.append (text.toString());

	    
	    sb.append (' ');

	    sb.append (record.getSequenceNumber());

	    sb.append (" (");
	    // Falls back to the logger name when the record has no source class. Only the part after
	    // the last dot is printed, e.g. a.b.Foo gives Foo.
	    String cn = record.getSourceClassName();
	    if (cn == null) { cn = record.getLoggerName(); }
	    sb.append (cn.substring (cn.lastIndexOf ('.') + 1));

	    if (record.getSourceMethodName() != null) {
		    sb.append (" ");
	        sb.append (record.getSourceMethodName());
	    }

	    sb.append ("): ");
        // Multi-line messages are joined first; anything still over 100 characters is then cut,
        // e.g. a 150-character message prints its first 100 followed by " [...]".
        String sMessage = compressString (formatMessage (record));
        if (sMessage.length() > 100) {
        	sb.append (sMessage.substring (0, 100) + " [...]");
        }
        else {
        	sb.append (sMessage);
        }

        if (fmtColor_) sb.append ("\033[00m");

        // Always '\n', not the system line separator.
        sb.append ('\n');

        return sb.toString();
    }

    /**
     * Returns a character for different levels of logging.
     * 
     * @param l
     *        The logging level.
     * @return
     *        character representing the level
     */
    public static char getLevelToChar (Level l)
    {
        // Compares references, so any other Level instance prints '*', even one with the same name
        // or value.
        return (l == Level.SEVERE) ? '!' :
            (l == Level.WARNING) ? '?' :
                (l == CustomLevel.PROGRESS) ? '%' :
                    (l == Level.INFO) ? ' ' :
                        (l == Level.CONFIG) ? '.' :
                            (l == Level.FINE) ? '1' :
                                (l == Level.FINER) ? '2' :
                                    (l == Level.FINEST) ? '3' : '*';
   }

    /**
     * Joins the trimmed lines of the string, separated by " / ".
     *
     * @param str
     *         String to be compressed.
     * @return String
     *         Compressed string.
     */
    private String compressString (String str)
    {
        // A null message prints as the text null.
        if (str == null) { return "null"; }
        
        BufferedReader br
        	= new BufferedReader (new StringReader (str));
 
        StringBuffer sb = new StringBuffer();
        
        String sLine = null;
    	boolean bFirstLine = true;
    	   
        while (true) {
        	sLine = null;
        	// Any exception leaves sLine null and ends the loop as if at end of input.
        	try { sLine = br.readLine(); } catch (IOException e) { }

        	if (sLine == null) { break; }
           	
        	// Replace white space by space.
        	sLine = sLine.replace ('\n', ' ');
        	sLine = sLine.replace ('\r', ' ');
        	// trim also removes tabs and other control characters at both ends.
        	sLine = sLine.trim();
        	
        	if (bFirstLine) {
        		bFirstLine = false;
        	}
        	else {
        		sb.append (" / ");
        	}
        		
        	sb.append (sLine);

        	str = sb.toString();
        }
    
        // Example: "a\n  b\n\nc" gives "a / b /  / c"; empty lines keep their separator. An empty
        // input reads no line and is returned unchanged.
        return str;
    }
}
