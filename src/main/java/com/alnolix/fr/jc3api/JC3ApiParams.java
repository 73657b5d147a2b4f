/*
 * Wraps a Properties store as a typed, validated set of configuration parameters, with paired
 * getters and setters for each key. Every typed accessor goes through getProperty or setProperty,
 * and both pass the value through checkPropertyValue. That method trims the value, then accepts
 * it, rejects it with IllegalArgumentException, or passes unknown keys through unchanged. Built-in
 * defaults take the same validation path as stored values, so a default path is also checked on
 * disk. A static charset, shared by every instance, comes from the encoding parameter or the
 * "jc3api.encoding" system property. Composite values such as addresses, the companion type, USB
 * id lists and port lists are parsed again on each read.
 */
package com.alnolix.fr.jc3api;

import com.alnolix.de.jlog.LogUtil;
import com.alnolix.fr.jc3api.plugin.JC3ApiCommsPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class JC3ApiParams
	implements Cloneable, JC3ApiConstants
{

	/**
	 * Backing store for all parameters, keyed by the "jc3api.*" names. The Properties constructor
	 * keeps the caller's object rather than a copy, so later changes made through either reference
	 * are seen by both. Entries are normally Strings, but setC3NetCommsPluginObject puts an
	 * arbitrary object here.
	 */
	protected Properties c3Params_;
	/**
	 * When true, checkFile reports every path as valid, so path-typed keys are accepted without
	 * looking at the file system. Every constructor sets it to false, and only disableFileCheck
	 * sets it; nothing here sets it back to false.
	 */
	protected boolean disableFileCheck_;

    /**
     * Charset shared by all instances through static state. While CHARSET_JC3API_UPDATED is false,
     * it is recomputed from the system property on every getCharset call.
     */
    private static String CHARSET_JC3API = null;
	
    /**
     * Drops any charset set through setCharset and falls back to the system-derived value. Because
     * the state is static, this affects every JC3ApiParams instance, not just the caller.
     */
    public static synchronized void resetCharset()
    {
        CHARSET_JC3API_UPDATED = false;
        CHARSET_JC3API = getSystemCharset();
    }

    /**
     * Returns the charset chosen by the latest setCharset, if any. Otherwise it re-reads the
     * system property on each call, so a change to that property is picked up until an explicit
     * encoding is set.
     */
    public static synchronized String getCharset()
    {
        if (!CHARSET_JC3API_UPDATED)
        	CHARSET_JC3API = getSystemCharset();
    	return CHARSET_JC3API;
    }
    
    public static synchronized boolean isCharsetUpdated()
    {
		return CHARSET_JC3API_UPDATED;
    }
    
    /**
     * Reads the "jc3api.encoding" JVM system property, falling back to ISO-8859-1 when it is not
     * set. This is the charset used whenever no explicit encoding has been recorded.
     */
    private static synchronized String getSystemCharset()
    {
        String charset;
        charset =  System.getProperty("jc3api.encoding");
        if (charset == null)
            charset = "ISO-8859-1";
        return charset;
    }

	/**
	 * Marks whether CHARSET_JC3API holds an explicitly set encoding, which pins it, or the system
	 * default, which is re-read on each call.
	 */
	private static boolean CHARSET_JC3API_UPDATED = false;

    /**
     * Ignores null and the literal "AUTO", so neither of them can pin the charset. Any other
     * string becomes the shared charset for all instances until resetCharset runs. For example,
     * setCharset("UTF-8") makes getCharset return "UTF-8" everywhere.
     */
    private static synchronized void setCharset(String s)
    {
        if (s != null && !s.equals("AUTO"))
        {
            CHARSET_JC3API = s;
            CHARSET_JC3API_UPDATED = true;
        }
    }
    
	public JC3ApiParams()
	{
		this(new Properties());
	}
	
    /**
     * Uses the given Properties as the live store. The encoding entry is validated here, so an
     * invalid "jc3api.encoding" value makes construction throw IllegalArgumentException.
     */
    public JC3ApiParams(Properties c3Params)
    {
    	c3Params_ = c3Params;
    	
    	disableFileCheck_ = false;
    	
		// getEncoding returns null when the key is absent, and setCharset then leaves the shared
		// charset as it was. A present, valid encoding pins it for all instances.
		setCharset(getEncoding());
    }

    /**
     * Loads parameters from a properties file, using the format of java.util.Properties.load. The
     * disable flag is set first, so any validation during construction sees path checks enabled.
     */
    public JC3ApiParams(String c3ParamsFileName)
        throws IOException
    {
		disableFileCheck_ = false;
		
    	FileInputStream fis = null;
    	try
    	{
	        fis = new FileInputStream(c3ParamsFileName);
			c3Params_ = new Properties();
			// If load throws, the IOException propagates, and the finally block still closes the
			// stream.
			c3Params_.load(fis);
	    	
	    	// Runs after loading, so the file's "jc3api.encoding" entry is validated and pins the
	    	// shared charset. An invalid value throws IllegalArgumentException from the
	    	// constructor.
	    	setCharset(getEncoding());
    	}
    	finally
    	{
    		if(fis != null)
    			fis.close();
    	}
    }

    /**
     * super.clone copies disableFileCheck_, and the store is then rebuilt as a new Properties
     * holding the same keys and value objects. The clone and the original can add or remove
     * entries on their own, but a non-String value such as the comms plugin object is shared
     * between them. Because the class implements Cloneable, the catch block is not reached by
     * super.clone.
     */
    public JC3ApiParams clone()
    {
		try
		{
			JC3ApiParams x = (JC3ApiParams)super.clone();
			x.c3Params_ = new Properties();
			for (Object key : c3Params_.keySet())
			{
				Object val = c3Params_.get(key);
				x.c3Params_.put(key, val);
			}
			return x;
		}
		catch (CloneNotSupportedException e) {}
		return null;
    }
    
    /**
     * Empties this instance's store and also resets the static charset, which changes what
     * getCharset returns for every instance.
     */
    public void clear()
    {
    	c3Params_.clear();
    	resetCharset();
    }
    
	/**
	 * With dump_xml, the whole store is serialised with Properties.storeToXML in the current
	 * shared charset and logged as one debug message. If that charset is not supported, the
	 * IOException is caught and logged as an error. Otherwise, one debug line per key is written
	 * in sorted key order.
	 */
	public void dumpToLog(Logger log, boolean dump_xml)
    {
		if (dump_xml)
		{
			ByteArrayOutputStream xml = new ByteArrayOutputStream();
			try
			{
				c3Params_.storeToXML(xml, "C3 Agent parameters", getCharset());
				log.debug(JC3ApiUtils.bytes2String(xml.toByteArray()));
			}
			catch (IOException e)
			{				
				log.error("Failed to dump C3 Agent parameters : " + e);
			}
		} else {
			log.debug("C3 Agent parameters listing :");
	    	// toArray into a String[] requires every key to be a String; any other key type would
	    	// raise ArrayStoreException. Sorting makes the listing order stable no matter how the
	    	// hashtable is laid out.
	    	String[] sArr = c3Params_.keySet().toArray(new String[] {});
	    	Arrays.sort(sArr);
			for (String key : sArr)
			{
				Object val = c3Params_.get(key);
				// Values are concatenated with their toString, so a non-String entry such as the
				// comms plugin object is printed through its own toString.
				log.debug(key + "=" + val);
			}
		}
    }

	/**
	 * Copies each entry into a new Hashtable. Each value is cast to String, so a non-String value
	 * in the store, such as a comms plugin object, raises ClassCastException. The copy does not
	 * pass through checkPropertyValue, so values come out exactly as stored.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Hashtable<String,String> toHashTable()
	{
		Hashtable<String,String> result = new Hashtable<String,String>();

		for (String key : (Set<String>) (Set) c3Params_.keySet())
		{
			String val = (String)c3Params_.get(key);
			result.put(key, val);
		}
		
		return result;
	}
	
	/**
	 * Switches checkFile off for this instance only; clones made afterwards inherit the flag
	 * through super.clone.
	 */
	public void disableFileCheck()
	{
		disableFileCheck_ = true;
	}
	
    /**
     * Central validation for every getter and setter. Null passes through as null. Otherwise the
     * trimmed value is returned if it is acceptable for the key, and IllegalArgumentException is
     * thrown if not. Keys not matched by any branch reach the final else and are returned trimmed
     * without any check. Several branches return early; the rest set invalid and fall through to
     * the common throw at the end.
     */
    protected String checkPropertyValue(String key, String value)
    	throws IllegalArgumentException
    {
		if (value == null)
			return null;
		
		boolean invalid = false;
		// Trimming happens before any check, and the trimmed string is what callers get back.
		// setProperty therefore stores " true " as "true".
		value = value.trim();
		
		if (key.equals("jc3api.encoding"))
		{
			// checkEnum does a case-sensitive exact match, so the encoding must appear exactly as
			// listed in C3PARAM_ENCODING_VALUES.
			invalid = checkEnum(value, C3PARAM_ENCODING_VALUES);
		}

		else if (key.equals("jc3api.log4j.properties"))
		{
			invalid = checkFile(value, false);
		}
		else if (key.equals("jc3api.log4j.level"))
		{
			// An empty level is accepted before the enum check, which lets the getter's "" default
			// pass; any non-empty level must be in C3PARAM_LOG4J_LEVEL_VALUES.
			if (value.equals(""))
				return value;
			invalid = checkEnum(value, C3PARAM_LOG4J_LEVEL_VALUES);
		}
		
		else if (key.equals("jc3api.c3.type"))
		{
			invalid = checkEnum(value, C3PARAM_C3_TYPE_VALUES);
		}
		
		else if (key.equals("jc3api.c3api.extended")
			  || key.equals("jc3api.c3net.startbefore")			  
			  || key.equals("jc3api.c3net.stopafter")
			  || key.equals("jc3api.c3net.enqack")
			  || key.equals("jc3api.c3net.printticket.file")
			  || key.equals("jc3api.c3net.commsplugin.debug")
			  || key.equals("jc3api.c3emb.files.upload")
			  || key.equals("jc3api.c3emb.files.zip")
			  || key.equals("jc3api.c3emb.files.pclfilesharing")
			  || key.equals("jc3api.pcl.startbefore")
			  || key.equals("jc3api.pcl.stopafter")
			  || key.equals("jc3api.pclbridge.local")
			  || key.equals("jc3api.pcllog.enabled")
			  || key.equals("jc3api.pclmethods.toc3api"))
		{
			// Only the exact lowercase strings "true" and "false" are accepted, so "TRUE" or "yes"
			// is rejected. Boolean.parseBoolean in the is* accessors therefore only ever sees
			// these two forms.
			if (value.equals("false") || value.equals("true"))
				return value;
			invalid = true;
		}
    		
		else if (key.equals("jc3api.c3net.commsplugin"))
		{
			try
			{
				// Class.forName loads and initialises the named class, so its static initialisers
				// run during validation. asSubclass throws ClassCastException if the class exists
				// but does not extend JC3ApiCommsPlugin; that exception is not caught here. Only
				// ClassNotFoundException is turned into the invalid path.
				Class.forName(value).asSubclass(JC3ApiCommsPlugin.class);
				return value;
			}
			catch (ClassNotFoundException e)
			{
				invalid = true;
			}
		}
		else if (key.equals("jc3api.c3net.commsplugin.object")
			  || key.equals("jc3api.c3net.startbefore.posdisplay")
		      || key.equals("jc3api.c3net.startbefore.posdisplay.err")
		      || key.equals("jc3api.c3net.stopafter.posdisplay")
		      || key.equals("jc3api.c3net.stopafter.posdisplay.err")
		      || key.equals("jc3api.c3net.busy.posdisplay")
		      || key.equals("jc3api.pcl.startbefore.posdisplay")
		      || key.equals("jc3api.pcl.startbefore.posdisplay.err")
		      || key.equals("jc3api.pcl.stopafter.posdisplay")
		      || key.equals("jc3api.pcl.stopafter.posdisplay.err")
		      || key.equals("jc3api.pcl.payment.posdisplay"))
		{
			// Display texts and the plugin object key are accepted as any string.
			return value;
		}
		
		else if (key.equals("jc3api.c3dll.apiversion"))
		{
			// Only the three values 1, 2 and 3 pass: "2" returns "2", while "4" or "v2" falls
			// through to the throw.
			if (JC3ApiUtils.isN(value))
			{
				int i = Integer.parseInt(value);
				if (i == 1
				 || i == 2
				 || i == 3)
				{
					return value;
				}
			}
			invalid = true;
		}
		else if (key.equals("jc3api.pcl.apiversion"))
		{
			// Same pattern as the C3 DLL version, but only the values 1 and 2 are allowed.
			if (JC3ApiUtils.isN(value))
			{
				int i = Integer.parseInt(value);
				if (i == 1
				 || i == 2)
				{
					return value;
				}
			}
			invalid = true;
		}
		
		else if (key.equals("jc3api.pclbridge.tcpport"))
		{
			// A "|" separated list is validated one port at a time through recursion. Each part
			// must pass the single-port branch, or the recursive call throws. For example,
			// "9599|9600" checks "9599" and "9600" and returns the whole string. The parts are
			// trimmed only inside the recursion, so "9599| 9600" passes but is returned with its
			// inner space intact.
			if (value.indexOf("|") != -1)
			{
				for (String port : value.split(Pattern.quote("|")))
				{
					checkPropertyValue(key, port);
				} 
				return value;
			}
			if(JC3ApiUtils.isN(value))
			{
				return value;
			}
			else
			{
				invalid = true;
			}
		}
		
		else if (key.equals("jc3api.concurrency.tcpport")
			  || key.equals("jc3api.c3emb.files.pclfilesharing.tcpport"))
		{
			// These two ports accept a single value only; unlike the bridge port, a "|" list is
			// not split here.
			if (JC3ApiUtils.isN(value))
				return value;
			else
				invalid = true;
		}
		
		else if (key.equals("jc3api.c3dll.path")
			  || key.equals("jc3api.c3dll.path." + JC3ApiUtils.getOsName())
			  || key.equals("jc3api.c3dll.startdir")
			  
			  || key.equals("jc3api.c3net.path.bin")
			  || key.equals("jc3api.c3net.path.bin." + JC3ApiUtils.getOsName())
			  || key.equals("jc3api.c3net.path.lib")
			  || key.equals("jc3api.c3net.path.lib." + JC3ApiUtils.getOsName())
			  || key.equals("jc3api.c3net.startdir")
			  
			  || key.equals("jc3api.c3emb.files.dir")
			  
			  || key.equals("jc3api.rxtxdll.path")
			  
			  || key.equals("jc3api.pcldll.path"))
		{
			// Each of these paths must name an existing directory, unless file checks are
			// disabled. This applies to the built-in defaults too, because getProperty passes
			// defaults through here. The OS-suffixed keys are compared against
			// JC3ApiUtils.getOsName at the time of the call.
			invalid = checkFile(value, true);
		}

		else if (key.equals("jc3api.c3dll.component")
			  || key.equals("jc3api.c3net.component")
			  
			  || key.equals("jc3api.pcldll.component")
			  || key.equals("jc3api.pclutilsdll.component"))
		{
			// Component names are accepted as any string.
			return value;
		}
		
		else if (key.equals("jc3api.c3net.address"))
		{
			if (value.startsWith("rs232a:"))
			{
				String[] addr = value.split(":");
				if (addr != null && addr.length == 2)
					return value;
				else
					invalid = true;
			}
			else
			{
				String[] addr = value.split(":");
				if (addr != null && addr.length == 2)
					invalid = checkIpAddress(addr[0], addr[1]);
				else
					invalid = true;
			}
		}
		
		else if (key.equals("jc3api.concert.address"))
		{
			if (value.startsWith("rs232a:") || value.startsWith("tcpa:"))
			{
				if (value.startsWith("rs232a:"))
				{
					String[] addr = value.split(":");
					if (addr != null && addr.length == 2)
						return value;
					else
						invalid = true;
				}
				else
				{
					String[] addr = value.split(":");
					if (addr != null && addr.length == 3)
						invalid = checkIpAddress(addr[1], addr[2]);
					else
						invalid = true;
				}
			}
			else
			{
				invalid = true;
			}
		}
		
		else if (key.equals("jc3api.pcl.companiontype"))
		{
			// The companion type must unpack to one or two tokens, and the first token must be a
			// listed media type. For example, 'USB "My Device"' unpacks to USB and My Device and
			// passes, while the unquoted "BT My Device" gives three tokens and is rejected.
			String[] ct = unpackPclCompanionType(value);
			if (ct == null || ct.length < 1 || ct.length > 2)
			{
				invalid = true;
			}
			else
			{
				invalid = checkEnum(ct[0], C3PARAM_PCLMEDIA_TYPE_VALUES);
				if (invalid == false)
				{
					if (ct.length == 2)
					{
						if (ct[0].equals("USB"))
						{
						}
						else if (ct[0].equals("RS"))
						{
						}
						else if (ct[0].equals("BT"))
						{
						}
						else if (ct[0].equals("IP"))
						{
						}
					}					
				}
			}			
		}
		else if (key.equals("jc3api.pcl.usb.vidpid"))
		{
			// Valid only if at least one (vid, pid) pair parses. A string that is not wrapped in
			// parentheses, or whose pairs are all malformed, makes unpackPclUsbVidPid return null,
			// which is rejected here.
			List<int[]> vidpids = unpackPclUsbVidPid(value);
			if (vidpids == null || vidpids.size() < 1)
			{
				invalid = true;
			}
			else
			{			
				return value;
			}			
		}
		
		else if (key.equals("jc3api.pclconnect.timeout")
		      || key.equals("jc3api.pclbridge.delay")
		      || key.equals("jc3api.battery.levelmin")
		      || key.equals("jc3api.c3emb.files.purge")
		      || key.equals("jc3api.concurrency.waitingfordevicetimeout")
		      
		      || key.equals("jc3api.concert.timeout")
		      || key.equals("jc3api.concert.timeout.connect")
		      
		      || key.equals("jc3api.c3net.timeout.connect")
		      || key.equals("jc3api.c3net.timeout.begin")
		      || key.equals("jc3api.c3net.timeout")
		      || key.equals("jc3api.c3net.timeout.download")
		      || key.equals("jc3api.c3net.retries.begin")
		      || key.equals("jc3api.c3net.pollkey.frequency")
		      || key.equals("jc3api.c3net.startdelay")
		      || key.equals("jc3api.c3net.stopdelay"))
		{
			// Timeouts, delays, counts and levels only have to pass JC3ApiUtils.isN; no range is
			// enforced at this point.
			if (JC3ApiUtils.isN(value))
				return value;
			else
				invalid = true;
		}
		
		else if (key.equals("jc3api.c3net.pollkey.method"))
		{
			invalid = checkEnum(value, C3PARAM_C3NET_POLLKEY_METHOD_VALUES);
		}
		else if (key.equals("jc3api.c3net.rs232.blocksize"))
		{
			invalid = checkEnum(value, C3PARAM_C3NET_RS232_BLOCKSIZE_VALUES);
		}
		else if (key.equals("jc3api.pclconnect.method"))
		{
			invalid = checkEnum(value, C3PARAM_PCLCONNECT_METHOD_VALUES);
		}
		else if (key.equals("jc3api.concert.protocol"))
		{
			invalid = checkEnum(value, C3PARAM_CONCERT_PROTOCOL_VALUES);
		}
		else if (key.equals("jc3api.c3emb.files.type"))
		{
			invalid = checkEnum(value, C3PARAM_C3EMB_FILES_TYPE_VALUES);
		}
		else if (key.equals("jc3api.c3tpv.from"))
		{
			invalid = checkEnum(value, C3PARAM_C3TPV_FROM_VALUES);
		}
		else if (key.equals("jc3api.c3tpv.fromfile"))
		{
			invalid = checkFile(value, false);
		}
		
		else if (key.equals("jc3api.c3tpv.fromfile.property")
		      || key.equals("jc3api.pclpairing.file"))
		{
			return value;
		}
		
		else if (key.equals("jc3api.c3tpv.fromparams"))
		{
			// Requires exactly 8 characters that also pass isN. For example, "12345678" is
			// accepted, while "1234567" or "1234567A" is rejected.
			if (value.length() == 8 && JC3ApiUtils.isN(value))
				return value; 
			else
				invalid = true;
		}
		else return value;
		
		if(invalid)
		{
			// The message quotes the trimmed value, not the caller's original string.
			throw new IllegalArgumentException("Invalid value `"+value+"' for property `"+key+"'");
		}
		
		return value;
    }

	/**
	 * Returns true when the path is invalid, matching the invalid flags in checkPropertyValue. A
	 * path is valid only if it exists and is the requested kind: a directory when isDirectory is
	 * true, a regular file otherwise. Relative names resolve against the JVM working directory, as
	 * java.io.File does. When file checks are disabled, it always returns false.
	 */
	protected boolean checkFile(String filename, boolean isDirectory)
	{
		if (disableFileCheck_ == true)
			return false;
		boolean invalid = false;
		File file = new File(filename);
		if (file.exists())
		{
			if ((isDirectory && !file.isDirectory())
			 || (!isDirectory && !file.isFile()))
			{
				invalid = true;
			}
		}
		else
		{
			invalid = true;
		}
		return invalid;
	}
	
	/**
	 * Also returns true for invalid, meaning the value is not found in values. Matching uses
	 * String.equals, so it is case-sensitive.
	 */
	protected static boolean checkEnum(String value, String[] values)
	{
		return new ArrayList<String>(Arrays.asList(values)).contains(value) == false;
	}

	/**
	 * Returns true when the host fails JC3ApiUtils.isIP or the port fails JC3ApiUtils.isN. Host
	 * names are not resolved, so "localhost:9518" counts as invalid unless isIP accepts it.
	 */
	protected static boolean checkIpAddress(String ip, String port)
	{
		boolean invalid = false;
		if (JC3ApiUtils.isIP(ip) == false)
		{
			invalid = true;
		}
		else if (JC3ApiUtils.isN(port) == false)
		{
			invalid = true;
		}
		return invalid;
	}
	
	/**
	 * Strips a single trailing FS separator. A name ending in two separators keeps one of them.
	 * The argument must not be null, because endsWith would then throw NullPointerException.
	 */
	protected static String removeFS(String dirname)
	{
		if (dirname.endsWith(FS))
			return dirname.substring(0, dirname.length() - FS.length());
		else
			return dirname;
	}
    
    /**
     * Reads the store directly without validation, and treats an empty string the same as a
     * missing key. Properties.getProperty returns null for non-String values, so such entries
     * count as absent.
     */
    protected boolean hasProperty(String key)
    {
		String value = c3Params_.getProperty(key);
		return value != null && value.length() != 0;
    }
    
    /**
     * The default is also passed through checkPropertyValue. A default path must therefore exist
     * on disk unless checks are disabled, and a null default with no stored value yields null.
     */
    protected String getProperty(String key, String defaultvalue)
    {
    	return checkPropertyValue(key, c3Params_.getProperty(key, defaultvalue));
    }
    
    /**
     * An empty or missing value throws a "Missing parameter" IllegalArgumentException. Any other
     * value is then validated like an optional one.
     */
    protected String getMandatoryProperty(String key)
    {
		String value = c3Params_.getProperty(key);
		if (value == null || value.length() == 0)
			throw new IllegalArgumentException("Missing parameter `"+key+"' !");
		return checkPropertyValue(key, value);
    }

    /**
     * A null value is ignored and leaves any existing entry in place, so a key cannot be removed
     * through this method. An invalid value throws before anything is stored, leaving the store
     * unchanged.
     */
    protected void setProperty(String key, String value)
    {
		if (value != null)
		{
			value = checkPropertyValue(key, value);
			c3Params_.setProperty(key, value);
		}
    }
    
    public String getEncoding()
    {
    	return getProperty("jc3api.encoding", null);
    }

    public void setEncoding(String encoding)
    {
    	// Validation and storage come first, so an invalid encoding throws before the shared
    	// charset changes. After that, setCharset pins the charset unless the value is "AUTO".
    	setProperty("jc3api.encoding", encoding);
    	setCharset(encoding);
    }

    public String getLog4jProperties()
    {
    	return getProperty("jc3api.log4j.properties", "jc3api-log4j.properties");
    }

    public void setLog4jProperties(String log4jProperties)
    {
    	setProperty("jc3api.log4j.properties", log4jProperties);
    }

    public String getLog4jLevel()
    {
    	// The empty default relies on the early return for an empty level in checkPropertyValue.
    	return getProperty("jc3api.log4j.level", "");
    }

    public void setLog4jLevel(String log4jLevel)
    {
    	setProperty("jc3api.log4j.level", log4jLevel);
    }

    public boolean isC3TypeC3Driver()
    {
    	return getC3Type().equals("c3driver");
    }

    public boolean isC3TypeC3I()
    {
    	// This is a prefix match, so any type beginning with "c3i", such as "c3i-uk", counts as
    	// C3I.
    	return getC3Type().startsWith("c3i");
    }

    public String getC3Type()
    {
    	return getProperty("jc3api.c3.type", "c3driver");
    }

    public void setC3Type(String c3Type)
    {
    	setProperty("jc3api.c3.type", c3Type);        
    }

    public boolean isC3ApiExtended()
    {
    	return Boolean.parseBoolean(getC3ApiExtended());
    }

    public String getC3ApiExtended()
    {
    	return getProperty("jc3api.c3api.extended", "false");
    }

    public void setC3ApiExtended(String extended)
    {
    	setProperty("jc3api.c3api.extended", extended);
    }

    public void setC3ApiExtended(boolean extended)
    {
    	setC3ApiExtended(Boolean.toString(extended));
    }

    /**
     * The three version tests compare against the validated string. Together they cover every
     * value checkPropertyValue accepts for this key.
     */
    public boolean isC3DllApiVersion1()
    {
    	return getC3DllApiVersion().equals("1");
    }

    public boolean isC3DllApiVersion2()
    {
    	return getC3DllApiVersion().equals("2");
    }

    public boolean isC3DllApiVersion3()
    {
    	return getC3DllApiVersion().equals("3");
    }

    public String getC3DllApiVersion()
    {
    	return getProperty("jc3api.c3dll.apiversion", "1");
    }

    public void setC3DllApiVersion(String apiVersion)
    {
    	setProperty("jc3api.c3dll.apiversion", apiVersion);
    }

    /**
     * The OS default is chosen before any lookup, so on an OS that is not Windows, Linux or Mac
     * this throws even when a path is configured.
     */
    public String getC3DllPath()
    {
    	String def;
    	if (JC3ApiUtils.isOsWindows())
        {
            def = "C:\\Program Files\\Ingenico\\C3Driver\\bin";
        }
        else if (JC3ApiUtils.isOsLinux())
        {
            def = "/opt/ingenico/c3driver/lib";
        }
        else if (JC3ApiUtils.isOsMac())
        {
            def = "/usr/local/ingenico/c3driver";
        }
        else
        {
            throw new IllegalArgumentException("Unsupported OS `" + JC3ApiUtils.getOsName() + "'!");
        }
    	// The OS-suffixed key wins only when it holds a non-empty value; otherwise the generic key
    	// and the OS default are used. The default is validated as a directory, so a fresh install
    	// where it is missing throws unless file checks are disabled.
    	String key = "jc3api.c3dll.path." + JC3ApiUtils.getOsName();
    	if(!hasProperty(key))
    		key = "jc3api.c3dll.path";
    	return removeFS(getProperty(key, def));
    }

    public void setC3DllPath(String c3dllPath)
    {
    	setProperty("jc3api.c3dll.path", c3dllPath);
    }

    public String getC3DllComponent()
    {
    	return getProperty("jc3api.c3dll.component", "c3driverdll");
    }

    public void setC3DllComponent(String c3dllComponent)
    {
    	setProperty("jc3api.c3dll.component", c3dllComponent);
    }

    /**
     * "." normally exists as a directory, so the default passes the directory check.
     */
    public String getC3DllStartDir()
    {
    	return removeFS(getProperty("jc3api.c3dll.startdir", "."));
    }
    
    /**
     * Returns false when the key is unset, because the null default comes back as null. When the
     * key is set, it is validated, so a missing directory throws instead of returning false.
     */
    public boolean hasC3DllStartDir()
    {
    	return getProperty("jc3api.c3dll.startdir", null) != null;
    }

    public void setC3DllStartDir(String c3dllStartDir)
    {
    	setProperty("jc3api.c3dll.startdir", c3dllStartDir);
    }

    public String getC3NetCommsPlugin()
    {
    	return getProperty("jc3api.c3net.commsplugin", null);
    }

    public void setC3NetCommsPlugin(String c3netCommsPlugin)
    {
    	setProperty("jc3api.c3net.commsplugin", c3netCommsPlugin);
    }

    /**
     * Reads the raw entry with get, not getProperty, because the stored value may be any object.
     * It bypasses validation and getCharset entirely.
     */
    public Object getC3NetCommsPluginObject()
    {
    	return c3Params_.get("jc3api.c3net.commsplugin.object");
    }

    /**
     * Stored with put, so the object skips checkPropertyValue. A null argument makes
     * Properties.put throw NullPointerException.
     */
    public void setC3NetCommsPluginObject(Object commsPluginObject)
    {
    	c3Params_.put("jc3api.c3net.commsplugin.object", commsPluginObject);
    }

    public boolean isC3NetCommsPluginDebug()
    {
    	return Boolean.parseBoolean(getC3NetCommsPluginDebug());
    }
   
    public String getC3NetCommsPluginDebug()
    {
    	return getProperty("jc3api.c3net.commsplugin.debug", "false");
    }

    public void setC3NetCommsPluginDebug(String c3netCommsPluginDebug)
    {
    	setProperty("jc3api.c3net.commsplugin.debug", c3netCommsPluginDebug);
    }

    public boolean isC3NetStartBefore()
    {
    	return Boolean.parseBoolean(getC3NetStartBefore());
    }

    public String getC3NetStartBefore()
    {
    	return getProperty("jc3api.c3net.startbefore", "false");
    }

    public void setC3NetStartBefore(String c3netStartBefore)
    {
    	setProperty("jc3api.c3net.startbefore", c3netStartBefore);
    }

    public void setC3NetStartBefore(boolean c3netStartBefore)
    {
    	setC3NetStartBefore(Boolean.toString(c3netStartBefore));
    }
   
    public String getC3NetStartBeforePosDisplay()
    {
    	return getProperty("jc3api.c3net.startbefore.posdisplay", "DEMARRAGE MONETIQUE");
    }
    
    public void setC3NetStartBeforePosDisplay(String c3netStartBeforePosDisplay)
    {
    	setProperty("jc3api.c3net.startbefore.posdisplay", c3netStartBeforePosDisplay);
    }

    public String getC3NetStartBeforePosDisplayErr()
    {
    	return getProperty("jc3api.c3net.startbefore.posdisplay.err", "ECHEC DEMARRAGE MONETIQUE");
    }

    public void setC3NetStartBeforePosDisplayErr(String c3netStartBeforePosDisplayErr)
    {
    	setProperty("jc3api.c3net.startbefore.posdisplay.err", c3netStartBeforePosDisplayErr);
    }

    public boolean isC3NetStopAfter()
    {
    	return Boolean.parseBoolean(getC3NetStopAfter());
    }

    public String getC3NetStopAfter()
    {
    	return getProperty("jc3api.c3net.stopafter", "false");
    }
    
    public void setC3NetStopAfter(String c3netStopAfter)
    {
    	setProperty("jc3api.c3net.stopafter", c3netStopAfter);
    }
    
    public void setC3NetStopAfter(boolean c3netStopAfter)
    {
    	setC3NetStopAfter(Boolean.toString(c3netStopAfter));
    }

    public String getC3NetStopAfterPosDisplay()
    {
    	return getProperty("jc3api.c3net.stopafter.posdisplay", "ARRET MONETIQUE");
    }

    public void setC3NetStopAfterPosDisplay(String c3netStopAfterPosDisplay)
    {
    	setProperty("jc3api.c3net.stopafter.posdisplay", c3netStopAfterPosDisplay);
    }

    public String getC3NetStopAfterPosDisplayErr()
    {
    	return getProperty("jc3api.c3net.stopafter.posdisplay.err", "ECHEC ARRET MONETIQUE");
    }

    public void setC3NetStopAfterPosDisplayErr(String c3netStopAfterPosDisplayErr)
    {
    	setProperty("jc3api.c3net.stopafter.posdisplay.err", c3netStopAfterPosDisplayErr);
    }

    public String getC3NetBusyPosDisplay()
    {
    	return getProperty("jc3api.c3net.busy.posdisplay", "MONETIQUE OCCUPEE (INIT/TMS)");
    }

    public void setC3NetBusyPosDisplay(String c3netBusyPosDisplay)
    {
    	setProperty("jc3api.c3net.busy.posdisplay", c3netBusyPosDisplay);
    }

    public String getC3NetStartDelay()
    {
        return getProperty("jc3api.c3net.startdelay", "500");
    }

    public void setC3NetStartDelay(String c3netStartDelay)
    {
        setProperty("jc3api.c3net.startdelay", c3netStartDelay);
    }

    public String getC3NetStopDelay()
    {
        return getProperty("jc3api.c3net.stopdelay", "0");
    }

    public void setC3NetStopDelay(String c3netStopDelay)
    {
        setProperty("jc3api.c3net.stopdelay", c3netStopDelay);
    }

    public String getC3NetPathBin()
    {
    	String def;
    	if (JC3ApiUtils.isOsWindows())
        {
            def = "C:\\Program Files\\Ingenico\\C3Driver\\bin";
        }
    	else if (JC3ApiUtils.isOsLinux())
        {
        	def = "/opt/ingenico/c3driver/bin";
        }
        else if (JC3ApiUtils.isOsMac())
        {
        	def = "/usr/local/ingenico/c3driver";
        }
    	else
    	{
    		throw new IllegalArgumentException("Unsupported OS `" + JC3ApiUtils.getOsName() + "'!");
    	}
    	String key = "jc3api.c3net.path.bin." + JC3ApiUtils.getOsName();
    	if(!hasProperty(key))
    		key = "jc3api.c3net.path.bin";
        return removeFS(getProperty(key, def));
    }

    public void setC3NetPathBin(String c3netPathBin)
    {
    	setProperty("jc3api.c3net.path.bin", c3netPathBin);
    }
    
    public void setC3NetPathBinForOs(String c3netPathBin)
    {
    	if(JC3ApiUtils.isOsWindows()
    	|| JC3ApiUtils.isOsLinux()
    	|| JC3ApiUtils.isOsMac())
    	{
    		setProperty("jc3api.c3net.path.bin." + JC3ApiUtils.getOsName(), c3netPathBin);
    	}
    	else
    	{
    		throw new IllegalArgumentException("Unsupported OS `" + JC3ApiUtils.getOsName() + "'!");
    	}
    }

    public String getC3NetPathLib()
    {
    	String def;
        if (JC3ApiUtils.isOsLinux())
        {
            def = "/opt/ingenico/c3driver/lib";
        }
        else if (JC3ApiUtils.isOsMac())
        {
            def = "/usr/local/ingenico/c3driver";
        }
        else
        {
            throw new IllegalArgumentException("Unsupported OS `" + JC3ApiUtils.getOsName() + "'!");
        }
        String key = "jc3api.c3net.path.lib." + JC3ApiUtils.getOsName();
    	if(!hasProperty(key))
    		key = "jc3api.c3net.path.lib";
        return removeFS(getProperty(key, def));
    }

    public void setC3NetPathLib(String c3netPathLib)
    {
    	setProperty("jc3api.c3net.path.lib", c3netPathLib);
    }
    
    public void setC3NetPathLibForOs(String c3netPathLib)
    {
    	if(JC3ApiUtils.isOsLinux()
    	|| JC3ApiUtils.isOsMac())
    	{
    		setProperty("jc3api.c3net.path.lib." + JC3ApiUtils.getOsName(), c3netPathLib);
    	}
    	else
    	{
    		throw new IllegalArgumentException("Unsupported OS `" + JC3ApiUtils.getOsName() + "'!");
    	}
    }

    public String getC3NetComponent()
    {
    	return getProperty("jc3api.c3net.component", "c3driver_net");
    }

    public void setC3NetComponent(String c3netComponent)
    {
    	setProperty("jc3api.c3net.component", c3netComponent);
    }

    public String getC3NetStartDir()
    {
    	return removeFS(getProperty("jc3api.c3net.startdir", "."));
    }

    /**
     * The default start directory depends on the C3 type: "c3driver" and "c3i-uk" each have their
     * own. Any other type throws before the stored start directory is even read.
     */
    public String getC3NetStartDirAndroid()
    {
        String c3Type = getC3Type();
        String def;
        if (c3Type.equals("c3driver"))
        {
        	def = "/sdcard/com.alnolix.c3driver";
        }
        
        else if (c3Type.equals("c3i-uk"))
        {
        	def = "/sdcard/com.alnolix.c3";
        }
        else
        {
            throw new IllegalArgumentException("C3 Type `" + c3Type + "' unknown (cannot determine default start directory)");
        }
        return removeFS(getProperty("jc3api.c3net.startdir", def));
    }

    public void setC3NetStartDir(String c3netStartDir)
    {
    	setProperty("jc3api.c3net.startdir", c3netStartDir);
    }

    public String getC3NetAddress()
    {
    	return getProperty("jc3api.c3net.address", "127.0.0.1:9518");
    }

    public void setC3NetAddress(String c3netAddress)
    {
    	setProperty("jc3api.c3net.address", c3netAddress);
    }

    public String getC3NetIpAddress()
    {
    	if(isC3NetRs232())
    		return null;
    	String addr = getC3NetAddress();
    	String[] s = addr.split(":");
    	if (s != null && s.length == 2)
		{
			if (JC3ApiUtils.isIP(s[0]))
				return s[0];
		}
    	return null;
    }

    /**
     * Uses -1 as the marker for no TCP port, which covers RS-232 and any address that does not
     * split into two parts. For the default address it parses "9518" into 9518.
     */
    public int getC3NetTcpPort()
    {
    	if(isC3NetRs232())
    		return -1;
    	String addr = getC3NetAddress();
    	String[] s = addr.split(":");
    	if (s != null && s.length == 2)
		{
			if (JC3ApiUtils.isN(s[1]))
				return Integer.parseInt(s[1]);
		}
    	return -1;
    }
    
    /**
     * Tests the same "rs232a:" prefix that checkPropertyValue uses to choose its two-part rule.
     */
    public boolean isC3NetRs232()
    {
		return getC3NetAddress().startsWith("rs232a:");
    }

    public boolean isC3NetEnqAck()
    {
    	return Boolean.parseBoolean(getC3NetEnqAck());
    }

    public String getC3NetEnqAck()
    {
    	return getProperty("jc3api.c3net.enqack", "false");
    }

    public void setC3NetEnqAck(String c3netEnqAck)
    {
    	setProperty("jc3api.c3net.enqack", c3netEnqAck);
    }

    public void setC3NetEnqAck(boolean c3netEnqAck)
    {
    	setC3NetEnqAck(Boolean.toString(c3netEnqAck));
    }

    public String getC3NetTimeoutConnect()
    {
    	return getProperty("jc3api.c3net.timeout.connect", "10000");
    }

    public void setC3NetTimeoutConnect(String c3netTimeoutConnect)
    {
    	setProperty("jc3api.c3net.timeout.connect", c3netTimeoutConnect);
    }

    public String getC3NetTimeoutBegin()
    {
    	return getProperty("jc3api.c3net.timeout.begin", "5000");
    }

    public void setC3NetTimeoutBegin(String c3netTimeoutBegin)
    {
    	setProperty("jc3api.c3net.timeout.begin", c3netTimeoutBegin);
    }

    public String getC3NetTimeout()
    {
    	return getProperty("jc3api.c3net.timeout", "180000");
    }

    public void setC3NetTimeout(String c3netTimeout)
    {
    	setProperty("jc3api.c3net.timeout", c3netTimeout);
    }

    public String getC3NetTimeoutDownload()
    {
    	return getProperty("jc3api.c3net.timeout.download", "600000");
    }

    public void setC3NetTimeoutDownload(String c3netTimeoutDownload)
    {
    	setProperty("jc3api.c3net.timeout.download", c3netTimeoutDownload);
    }

    /**
     * This key is not among those checkPropertyValue lists, so it takes the final pass-through
     * branch and is returned trimmed without a numeric check.
     */
    public String getC3NetRetriesConnect()
    {
    	return getProperty("jc3api.c3net.retries.connect", "2");
    }

    public void setC3NetRetriesConnect(String c3netRetriesConnect)
    {
    	setProperty("jc3api.c3net.retries.connect", c3netRetriesConnect);
    }

    public String getC3NetRetriesBegin()
    {
    	return getProperty("jc3api.c3net.retries.begin", "0");
    }

    public void setC3NetRetriesBegin(String c3netRetriesBegin)
    {
    	setProperty("jc3api.c3net.retries.begin", c3netRetriesBegin);
    }

    /**
     * Any value other than "thread", including the default "rxloop", counts as not using a polling
     * thread.
     */
    public boolean isC3NetPollKeyMethodThread()
    {
		return getC3NetPollKeyMethod().equals("thread");
    }

    public String getC3NetPollKeyMethod()
    {
    	return getProperty("jc3api.c3net.pollkey.method", "rxloop");
    }

    public void setC3NetPollKeyMethod(String c3netPollKeyMethod)
    {
    	setProperty("jc3api.c3net.pollkey.method", c3netPollKeyMethod);
    }

    public String getC3NetPollKeyFrequency()
    {
    	return getProperty("jc3api.c3net.pollkey.frequency", "100");
    }

    public void setC3NetPollKeyFrequency(String c3netRecoveryProtocol)
    {
    	setProperty("jc3api.c3net.pollkey.frequency", c3netRecoveryProtocol);
    }

    public String getC3NetRs232BlockSize()
    {
    	return getProperty("jc3api.c3net.rs232.blocksize", "1024");
    }

    public void setC3NetRs232BlockSize(String c3netRs232BlockSize)
    {
    	setProperty("jc3api.c3net.rs232.blocksize", c3netRs232BlockSize);
    }

    public boolean isC3NetPrintTicketFile()
    {
    	return Boolean.parseBoolean(getC3NetPrintTicketFile());
    }

    public String getC3NetPrintTicketFile()
    {
    	return getProperty("jc3api.c3net.printticket.file", "true");
    }
    
    public void setC3NetPrintTicketFile(String c3netPrintTicketFile)
    {
    	setProperty("jc3api.c3net.printticket.file", c3netPrintTicketFile);
    }
    
    public void setC3NetPrintTicketFile(boolean c3netPrintTicketFile)
    {
    	setC3NetPrintTicketFile(Boolean.toString(c3netPrintTicketFile));
    }

    public boolean isC3EmbFilesUpload()
    {
    	return Boolean.parseBoolean(getC3EmbFilesUpload());
    }
    
    public String getC3EmbFilesUpload()
    {
    	return getProperty("jc3api.c3emb.files.upload", "true");
    }
    
    public void setC3EmbFilesUpload(String c3embFilesUpload)
    {
    	setProperty("jc3api.c3emb.files.upload", c3embFilesUpload);
    }
    
    public void setC3EmbFilesUpload(boolean c3embFilesUpload)
    {
    	setC3EmbFilesUpload(Boolean.toString(c3embFilesUpload));
    }

    public boolean isC3EmbFilesZip()
    {
    	return Boolean.parseBoolean(getC3EmbFilesZip());
    }

    public String getC3EmbFilesZip()
    {
    	return getProperty("jc3api.c3emb.files.zip", "true");
    }
    
    public void setC3EmbFilesZip(String c3embFilesZip)
    {
    	setProperty("jc3api.c3emb.files.zip", c3embFilesZip);
    }
    
    public void setC3EmbFilesZip(boolean c3embFilesZip)
    {
    	setC3EmbFilesZip(Boolean.toString(c3embFilesZip));
    }

    public boolean isC3EmbFilesPclFileSharing()
    {
    	return Boolean.parseBoolean(getC3EmbFilesPclFileSharing());
    }
    
    public String getC3EmbFilesPclFileSharing()
    {
    	return getProperty("jc3api.c3emb.files.pclfilesharing", "false");
    }
    
	public void setC3EmbFilesPclFileSharing(String c3embFilesPclFileSharing)
    {
    	setProperty("jc3api.c3emb.files.pclfilesharing", c3embFilesPclFileSharing);
    }
    
    public void setC3EmbFilesPclFileSharing(boolean c3embFilesPclFileSharing)
    {
    	setC3EmbFilesPclFileSharing(Boolean.toString(c3embFilesPclFileSharing));
    }
    
    public String getC3EmbFilesPclFileSharingTcpPort()
    {
    	return getProperty("jc3api.c3emb.files.pclfilesharing.tcpport", "8000");
    }
    
    public void setC3EmbFilesPclFileSharingTcpPort(String c3embFilesPclFileSharingTcpPort)
    {
    	setProperty("jc3api.c3emb.files.pclfilesharing.tcpport", c3embFilesPclFileSharingTcpPort);
    }

    public void setC3EmbFilesType(String c3embFilesType)
    {
    	setProperty("jc3api.c3emb.files.type", c3embFilesType);
    }

    public String getC3EmbFilesType()
    {
    	return getProperty("jc3api.c3emb.files.type", "cfg");
    }

    /**
     * The default comes from JC3ApiUtils.getLog4jHomeDir. An explicitly set directory must exist,
     * or getProperty throws.
     */
    public String getC3EmbFilesDir()
    {
    	String def = JC3ApiUtils.getLog4jHomeDir();
    	String ret = getProperty("jc3api.c3emb.files.dir", def);
    	// A null here means the key is unset and the log4j home default was null, because
    	// checkPropertyValue returns null for null input.
    	if (ret != null)
    	{
    		return removeFS(ret);
    	}
    	else if(JC3ApiUtils.isOsAndroid())
    	{
    		// On Android there is no fallback, so a missing directory is reported by throwing.
    		throw new IllegalArgumentException("Failed to get C3 Embedded files directory");
    	}
    	else
    	{
    		// On other platforms the working directory is used as the last resort.
    		return ".";
    	}
    }
    
    /**
     * Appends the package name as a subdirectory only when it is at least 8 characters long and
     * the base directory does not already end with it. For example, base "files" and package
     * "com.example.app" give "files" + FS + "com.example.app". Shorter or null names return the
     * base unchanged.
     */
    public String getC3EmbFilesDir(String packageName) throws IOException
    {
    	String c3EmbFilesDir = getC3EmbFilesDir();

    	if((packageName != null)
    	&& (packageName.length() >= 8)
    	&& (!c3EmbFilesDir.endsWith(packageName)))
    	{
    		String result;
    		result = c3EmbFilesDir + FS + packageName;
    		// The subdirectory is created on each call through JC3ApiUtils.createDir, whose
    		// failures surface as IOException.
    		JC3ApiUtils.createDir(result);
    		return result;
    	}
    	else
    	{
    		return c3EmbFilesDir;    	
    	}
    }

    public void setC3EmbFilesDir(String c3embFilesDir)
    {
    	setProperty("jc3api.c3emb.files.dir", c3embFilesDir);
    }

    /**
     * The HOST, SYSTEM and PACKAGE subdirectories are each built from the base directory and
     * created on every call, so callers can write into them right away.
     */
    public String getC3EmbFilesHostDir()
        throws IOException
    {
    	String result;
		result = getC3EmbFilesDir() + FS + "HOST";
		JC3ApiUtils.createDir(result);
		return result;
    }
    
    public String getC3EmbFilesSystemDir()
        throws IOException
    {
		String result;
		result = getC3EmbFilesDir() + FS + "SYSTEM";
		JC3ApiUtils.createDir(result);
		return result;
    }
    
    public String getC3EmbFilesPackageDir()
        throws IOException
    {
		String result;
		result = getC3EmbFilesDir() + FS + "PACKAGE";
		JC3ApiUtils.createDir(result);
		return result;
    }
    
    public String getC3EmbFilesPurge()
    {
    	return getProperty("jc3api.c3emb.files.purge", "14");
    }

    public void setC3EmbFilesPurge(String c3embFilesPurge)
    {
    	setProperty("jc3api.c3emb.files.purge", c3embFilesPurge);
    }

    public String getC3TpvFrom()
    {
    	return getProperty("jc3api.c3tpv.from", "fromc3cmde");
    }

    public void setC3TpvFrom(String c3tpvFrom)
    {
    	setProperty("jc3api.c3tpv.from", c3tpvFrom);
    }

	public void setC3TpvFromFile(String c3tpvFromFile)
    {
    	setProperty("jc3api.c3tpv.fromfile", c3tpvFromFile);
    }

    /**
     * This key has no default and goes through getMandatoryProperty, so reading it throws if it is
     * unset. The named file must also exist as a regular file unless checks are disabled.
     */
    public String getC3TpvFromFile()
    {
    	return getMandatoryProperty("jc3api.c3tpv.fromfile");
    }
    
    public void setC3TpvFromFileProperty(String from)
    {
    	setProperty("jc3api.c3tpv.fromfile.property", from);
    }

    public String getC3TpvFromFileProperty()
    {
    	return getMandatoryProperty("jc3api.c3tpv.fromfile.property");
    }

    public void setC3TpvFromParams(String c3tpvFromParams)
    {
    	setProperty("jc3api.c3tpv.fromparams", c3tpvFromParams);
    }

    public String getBatteryLevelMin()
    {
    	return getProperty("jc3api.battery.levelmin", "0");
    }

    public void setBatteryLevelMin(String batteryLevelMin)
    {
    	setProperty("jc3api.battery.levelmin", batteryLevelMin);
    }

    public String getC3TpvFromParams()
    {
    	return getMandatoryProperty("jc3api.c3tpv.fromparams");
    }

    public String getConcertAddress()
    {
    	return getProperty("jc3api.concert.address", "tcpa:127.0.0.1:9599");
    }

    public void setConcertAddress(String concertAddress)
    {
    	setProperty("jc3api.concert.address", concertAddress);
    }

    public int getConcertTcpPort()
    {
        String addr = getConcertAddress();

        if(addr.startsWith("tcpa:"))
        {
            String[] s = addr.split(":");
            if(s != null && s.length == 3)
            {
                if(JC3ApiUtils.isN(s[2]))
                    return Integer.parseInt(s[2]);
            }            
        }
        
        return -1;
    }

    public String getConcertTimeout()
    {
    	return getProperty("jc3api.concert.timeout", "180000");
    }

    public void setConcertTimeout(String concertTimeout)
    {
    	setProperty("jc3api.concert.timeout", concertTimeout);
    }

    public String getConcertTimeoutConnect()
    {
    	return getProperty("jc3api.concert.timeout.connect", "20000");
    }

    public void setConcertTimeoutConnect(String concertTimeoutConnect)
    {
    	setProperty("jc3api.concert.timeout.connect", concertTimeoutConnect);
    }

    public String getConcertProtocol()
    {
    	return getProperty("jc3api.concert.protocol", "E");
    }

    public void setConcertProtocol(String concertProtocol)
    {
    	setProperty("jc3api.concert.protocol", concertProtocol);
    }

    public String getRxTxDllPath()
    {
    	return removeFS(getProperty("jc3api.rxtxdll.path", "lib"));
    }

    public void setRxTxDllPath(String rxtxDllPath)
    {
    	setProperty("jc3api.rxtxdll.path", rxtxDllPath);
    }

    public boolean isPclApiVersion1()
    {
    	return getPclApiVersion().equals("1");
    }
    
    public boolean isPclApiVersion2()
    {
    	return getPclApiVersion().equals("2");
    }

    public String getPclApiVersion()
    {
    	return getProperty("jc3api.pcl.apiversion", "2");
    }

    public void setPclApiVersion(String pclApiVersion)
    {
    	setProperty("jc3api.pcl.apiversion", pclApiVersion);
    }

    public boolean isPclStartBefore()
    {
    	return Boolean.parseBoolean(getPclStartBefore());
    }
    
    public String getPclStartBefore()
    {
    	return getProperty("jc3api.pcl.startbefore", "false");
    }

    public void setPclStartBefore(String pclStartBefore)
    {
    	setProperty("jc3api.pcl.startbefore", pclStartBefore);
    }
    
    public void setPclStartBefore(boolean pclStartBefore)
    {
    	setPclStartBefore(Boolean.toString(pclStartBefore));
    }

    public boolean isPclStopAfter()
    {
    	return Boolean.parseBoolean(getPclStopAfter());
    }

    public String getPclStopAfter()
    {
    	return getProperty("jc3api.pcl.stopafter", "false");
    }

    public void setPclStopAfter(String pclStopAfter)
    {
    	setProperty("jc3api.pcl.stopafter", pclStopAfter);
    }
    
    public void setPclStopAfter(boolean pclStopAfter)
    {
    	setPclStopAfter(Boolean.toString(pclStopAfter));
    }

    public String getPclStartBeforePosDisplay()
    {
    	return getProperty("jc3api.pcl.startbefore.posdisplay", "ETABLISSEMENT COMMUNICATION");
    }

    public void setPclStartBeforePosDisplay(String pclStartBeforePosDisplay)
    {
    	setProperty("jc3api.pcl.startbefore.posdisplay", pclStartBeforePosDisplay);
    }

    public String getPclStartBeforePosDisplayErr()
    {
    	return getProperty("jc3api.pcl.startbefore.posdisplay.err", "ECHEC ETABLISSEMENT COMMUNICATION");
    }

    public void setPclStartBeforePosDisplayErr(String pclStartBeforePosDisplayErr)
    {
    	setProperty("jc3api.pcl.startbefore.posdisplay.err", pclStartBeforePosDisplayErr);
    }

    public String getPclStopAfterPosDisplay()
    {
    	return getProperty("jc3api.pcl.stopafter.posdisplay", "ARRET COMMUNICATION");
    }

    public void setPclStopAfterPosDisplay(String pclStopAfterPosDisplay)
    {
    	setProperty("jc3api.pcl.stopafter.posdisplay", pclStopAfterPosDisplay);
    }

    public String getPclStopAfterPosDisplayErr()
    {
    	return getProperty("jc3api.pcl.stopafter.posdisplay.err", "ECHEC ARRET COMMUNICATION");
    }

    public void setPclStopAfterPosDisplayErr(String pclStopAfterPosDisplayErr)
    {
    	setProperty("jc3api.pcl.stopafter.posdisplay.err", pclStopAfterPosDisplayErr);
    }

    public String getPclPaymentPosDisplay()
    {
    	return getProperty("jc3api.pcl.payment.posdisplay", "OPERATION EN COURS");
    }

    public void setPclPaymentPosDisplay(String pclPaymentPosDisplay)
    {
    	setProperty("jc3api.pcl.payment.posdisplay", pclPaymentPosDisplay);
    }

	/*
	 * Companion type format: "<media type> [<resource>]", where the media type is
	 * USB, RS, BT or IP; a resource containing spaces is enclosed in double quotes.
	 */

    public String getPclCompanionType()
    {
    	return getProperty("jc3api.pcl.companiontype", null);
    }

    public void setPclCompanionType(String pclCompanionType)
    {
    	setProperty("jc3api.pcl.companiontype", pclCompanionType);
    }

    /**
     * Joins the media type and resource with a single space. A resource that contains a space and
     * does not already start with a double quote is wrapped in quotes. For example, ("BT", "My
     * Pad") stores 'BT "My Pad"', and ("USB", "COM3") stores "USB COM3". A null resource stores
     * the media type alone.
     */
    public void setPclCompanionType(String mediaType, String ressource)
    {
        if(ressource == null)
            setPclCompanionType(mediaType);
        else
            setPclCompanionType(mediaType + " " + (!ressource.startsWith("\"") && ressource.indexOf(" ") != -1 ? "\"" + ressource + "\"" : ressource));
    }

    /**
     * Splits a companion type into tokens: the media type first, then the resource if there is
     * one. It returns null for null input. Single-space splitting is used when there is no double
     * quote, and a regex tokenizer otherwise.
     */
    private String[] unpackPclCompanionType(String companion)
    {
        if(companion == null)
            return null;
        if(companion.indexOf("\"") == -1)
        {
            // Splitting on one space means two spaces in a row produce an empty token. "USB  COM3"
            // gives USB, an empty string and COM3, so three tokens, which validation rejects.
            String[] result = companion.split(" ");
            if(result == null)
                result = new String[] { companion };
            return result;
        }

		List<String> result = new ArrayList<String>();

        // Tokens are runs of characters that are neither whitespace nor quotes, or text inside
        // double quotes, or text inside single quotes. This path only runs when a double quote is
        // present, so "BT 'a b'" on its own is handled by the plain split and becomes three
        // tokens.
        Pattern regex = Pattern.compile("[^\\s\"']+|\"([^\"]*)\"|'([^']*)'");
        Matcher regexMatcher = regex.matcher(companion);
        while (regexMatcher.find())
        {
        	// Group 1 is the inside of a double-quoted token, so those quotes are stripped: 'IP
        	// "my host"' gives IP and my host. A single-quoted token comes from the whole match
        	// and keeps its quotes.
        	if(regexMatcher.group(1) != null)
        	{
        		result.add(regexMatcher.group(1)); 
        	}
        	else
        	{
        		result.add(regexMatcher.group());
        	}
        }

        return result.toArray(new String[]{});        
    }

    public String getPclMediaType()
    {
        String[] ct = unpackPclCompanionType(getPclCompanionType());
        if(ct == null || ct.length < 1)
            return null;
        return ct[0];
    } 

    /**
     * Rewrites the companion type only when the media type changes. The new value is the media
     * type alone, so any previous resource is dropped.
     */
    public void setPclMediaType(String mediaType)
    {
        String pclMediaType = getPclMediaType();
        if(pclMediaType == null || !pclMediaType.equals(mediaType))
            setPclCompanionType(mediaType);
    }

    /**
     * The USB accessors tell a COM port from a device name with JC3ApiUtils.isCOMPort, so exactly
     * one of them returns non-null for a two-token USB companion type.
     */
    public String getPclMediaUsbComPort()
    {
        String[] ct = unpackPclCompanionType(getPclCompanionType());
        if(ct == null || ct.length != 2 || !ct[0].equals("USB") || !JC3ApiUtils.isCOMPort(ct[1]))
            return null;
        return ct[1];
    }

    public void setPclMediaUsbComPort(String mediaUsbComPort)
    {
        setPclCompanionType("USB", mediaUsbComPort);
    }

    public String getPclMediaUsbName()
    {
        String[] ct = unpackPclCompanionType(getPclCompanionType());
        if(ct == null || ct.length != 2 || !ct[0].equals("USB") || JC3ApiUtils.isCOMPort(ct[1]))
            return null;
        return ct[1];
    }

    public void setPclMediaUsbName(String mediaUsbName)
    {
        setPclCompanionType("USB", mediaUsbName);
    }

    /**
     * Parses a list like "(0x0B00, 0x00A2), (0x1234, 0x5678)" into {vid, pid} pairs. The whole
     * text must start with "(" and end with ")". Malformed pairs are skipped silently, and null is
     * returned when no pair parses.
     */
    private List<int[]> unpackPclUsbVidPid(String vidpidsText)
    {
    	
    	if(vidpidsText == null)
    		return null;

    	List<int[]> result = null;

    	if(vidpidsText.startsWith("(")
    	&& vidpidsText.endsWith(")"))
    	{
    	    // Splitting on parentheses gives the pair contents and the ", " separators, and drops
    	    // trailing empty strings. The default text gives an empty leading piece and "0x0B00,
    	    // 0x00A2".
    	    String[] vidpids = vidpidsText.split("[\\(\\)]");
    	    if(vidpids == null)
    	    	return null;      
			for(String vidpid : vidpids)
			{
				// Each separator piece, such as "" or ", ", fails the length-2 or "0x" prefix
				// tests below, so only real pair contents produce entries.
				String[] vidpidArr = vidpid.split(",");
				if(vidpidArr != null && vidpidArr.length == 2)
				{
					String vidStr = vidpidArr[0].trim();
					String pidStr = vidpidArr[1].trim();
					// The 0x prefix is required, in either case, and the length limit of 6 allows
					// at most four hex digits. Each id is therefore at most 0xFFFF.
					if(vidStr.toLowerCase().startsWith("0x")
					&& vidStr.length() <= 6
					&& pidStr.toLowerCase().startsWith("0x")
					&& pidStr.length() <= 6
					)
					{
						vidStr = vidStr.substring("0x".length());
						pidStr = pidStr.substring("0x".length());
						if(JC3ApiUtils.isAhex(vidStr)
						&& JC3ApiUtils.isAhex(pidStr))
						{
							try
							{
								// After the isAhex check and with at most four digits, parsing
								// fits in an int. The catch only guards against input that isAhex
								// lets through.
								int vid = Integer.parseUnsignedInt(vidStr, 16);
								int pid = Integer.parseUnsignedInt(pidStr, 16);
								if(result == null)
									result = new ArrayList<int[]>();
								result.add(new int[] { vid, pid });					
							}
							catch(NumberFormatException e) {}
						}
					}
				}
			}
    	}

		return result;
    }

    public List<int[]>getPclMediaUsbVidPidList()
    {
    	return unpackPclUsbVidPid(getProperty("jc3api.pcl.usb.vidpid", "(0x0B00, 0x00A2)"));
    }

    /**
     * Each entry must have exactly two values, and neither may exceed 0xFFFF; otherwise the method
     * throws before anything is stored. The pairs are written as "(0x.., 0x..)" joined by ", ",
     * then validated again through setProperty. An empty list produces an empty string, so the
     * stored value is left unchanged.
     */
    public void setPclMediaUsbVidPidList(List<int[]> mediaUsbVidPidList)
    {
        StringBuilder sb = new StringBuilder();
        for(int[] vidpid : mediaUsbVidPidList)
        {
            // Only the upper bound is checked here. The 0x prefix is added before the text from
            // LogUtil.getIntToHexStr, which the validation step parses again.
            if(vidpid.length != 2 || vidpid[0] > 0xFFFF || vidpid[1] > 0xFFFF)
                throw new IllegalArgumentException("PCL USB Vid/Pid list is invalid");
            if(sb.length() > 0)
            	sb.append(", ");
            sb.append("(");
            sb.append("0x" + LogUtil.getIntToHexStr(vidpid[0]));
            sb.append(", ");
            sb.append("0x" + LogUtil.getIntToHexStr(vidpid[1]));
            sb.append(")");
        }
        String vidpids = sb.toString();
        if(vidpids.length() > 0)
        {
        	setProperty("jc3api.pcl.usb.vidpid", vidpids);        
        }
    }

    public String getPclMediaRs232ComPort()
    {
        String[] ct = unpackPclCompanionType(getPclCompanionType());
        if(ct == null || ct.length != 2 || !ct[0].equals("RS") || !JC3ApiUtils.isCOMPort(ct[1]))
            return null;
        return ct[1];
    }

    public void setPclMediaRs232ComPort(String mediaRs232ComPort)
    {
        setPclCompanionType("RS", mediaRs232ComPort);
    }

    public String getPclMediaRs232Name()
    {
        String[] ct = unpackPclCompanionType(getPclCompanionType());
        if(ct == null || ct.length != 2 || !ct[0].equals("RS") || JC3ApiUtils.isCOMPort(ct[1]))
            return null;
        return ct[1];
    }

    public void setPclMediaRs232Name(String mediaRs232Name)
    {
        setPclCompanionType("RS", mediaRs232Name);
    }

    /**
     * BT addresses and names are told apart by JC3ApiUtils.isMAC. For IP, the IP, MAC and name
     * accessors below use isIP and isMAC, so a resource that is neither counts as a name.
     */
    public String getPclMediaBluetoothAddress()
    {
        String[] ct = unpackPclCompanionType(getPclCompanionType());
        if(ct == null || ct.length != 2 || !ct[0].equals("BT") || !JC3ApiUtils.isMAC(ct[1]))
            return null;
        return ct[1];
    }

    public void setPclMediaBluetoothAddress(String mediaBluetoothAddress)
    {
        setPclCompanionType("BT", mediaBluetoothAddress);
    }

    public String getPclMediaBluetoothName()
    {
        String[] ct = unpackPclCompanionType(getPclCompanionType());
        if(ct == null || ct.length != 2 || !ct[0].equals("BT") || JC3ApiUtils.isMAC(ct[1]))
            return null;
        return ct[1];
    }


    public void setPclMediaBluetoothName(String mediaBluetoothName)
    {
        setPclCompanionType("BT", mediaBluetoothName);
    }

    public String getPclMediaIpAddressIp()
    {
        String[] ct = unpackPclCompanionType(getPclCompanionType());
        if(ct == null || ct.length != 2 || !ct[0].equals("IP") || !JC3ApiUtils.isIP(ct[1]))
            return null;
        return ct[1];
    }

    public void setPclMediaIpAddressIp(String mediaIpAddressIp)
    {
        setPclCompanionType("IP", mediaIpAddressIp);
    }

    public String getPclMediaIpAddressMac()
    {
        String[] ct = unpackPclCompanionType(getPclCompanionType());
        if(ct == null || ct.length != 2 || !ct[0].equals("IP") || !JC3ApiUtils.isMAC(ct[1]))
            return null;
        return ct[1];
    }

    public void setPclMediaIpAddressMac(String mediaIpAddressMac)
    {
        setPclCompanionType("IP", mediaIpAddressMac);
    }

    public String getPclMediaIpName()
    {
        String[] ct = unpackPclCompanionType(getPclCompanionType());
        if(ct == null || ct.length != 2 || !ct[0].equals("IP") || JC3ApiUtils.isIP(ct[1]) || JC3ApiUtils.isMAC(ct[1]))
            return null;
        return ct[1];
    }

    public void setPclMediaIpName(String mediaIpName)
    {
        setPclCompanionType("IP", mediaIpName);
    }

    public boolean isPclLogEnabled()
    {
    	return Boolean.parseBoolean(getPclLogEnabled());
    }

    public String getPclLogEnabled()
    {
    	return getProperty("jc3api.pcllog.enabled", "true");
    }

    public void setPclLogEnabled(String pclLogEnabled)
    {
    	setProperty("jc3api.pcllog.enabled", pclLogEnabled);
    }

    public void setPclLogEnabled(boolean pclLogEnabled)
    {
    	setPclLogEnabled(Boolean.toString(pclLogEnabled));
    }

    public String getPclBridgeTcpPort()
    {
    	return getProperty("jc3api.pclbridge.tcpport", "9599");
    }

    /**
     * Returns null when the key is unset, even though getPclBridgeTcpPort would return its "9599"
     * default. Otherwise it splits the value on "|": "9599|9600" gives ["9599", "9600"], and a
     * single port gives a one-element array.
     */
    public String[] getPclBridgeTcpPorts()
    {
    	if(!hasPclBridgeTcpPort())
    		return null;

    	String clientPorts = getPclBridgeTcpPort();
    	if(clientPorts.indexOf("|") != -1)
    		return clientPorts.split(Pattern.quote("|"));
		return new String[] { clientPorts };
    }

    /**
     * Only an explicitly stored value counts. A stored value that is invalid throws here rather
     * than returning false.
     */
    public boolean hasPclBridgeTcpPort()
    {
    	return getProperty("jc3api.pclbridge.tcpport", null) != null;
    }

    public void setPclBridgeTcpPort(String pclBridgeTcpPort)
    {
		setProperty("jc3api.pclbridge.tcpport", pclBridgeTcpPort);
    }

    /**
     * Appends to any existing list with "|". The combined string is validated again, so one bad
     * new port rejects the whole update and leaves the old list in place.
     */
    public void addPclBridgeTcpPort(String port)
    {
    	String clientPorts = getProperty("jc3api.pclbridge.tcpport", null);
    		clientPorts = clientPorts != null ? clientPorts + "|" + port : port;
    		setPclBridgeTcpPort(clientPorts);
    }

    public boolean isPclBridgeLocal()
    {
    	return Boolean.parseBoolean(getPclBridgeLocal());
    }

    public String getPclBridgeLocal()
    {
    	return getProperty("jc3api.pclbridge.local", "true");
    }

    public void setPclBridgeLocal(String pclBridgeLocal)
    {
    	setProperty("jc3api.pclbridge.local", pclBridgeLocal);
    }

    public void setPclBridgeLocal(boolean pclBridgeLocal)
    {
    	setPclBridgeLocal(Boolean.toString(pclBridgeLocal));
    }

    public String getPclBridgeDelay()
    {
        // The default is 250 on Linux when the platform is not Android, and 0 on every other
        // platform.
        return getProperty("jc3api.pclbridge.delay", !JC3ApiUtils.isOsAndroid() && JC3ApiUtils.isOsLinux() ? "250" : "0");
    }

    public void setPclBridgeDelay(String pclBridgeDelay)
    {
    	setProperty("jc3api.pclbridge.delay", pclBridgeDelay);
    }

    public String getPclConnectTimeout()
    {
        return getProperty("jc3api.pclconnect.timeout", "15000");
    }

    public void setPclConnectTimeout(String pclConnectTimeout)
    {
    	setProperty("jc3api.pclconnect.timeout", pclConnectTimeout);
    }

    public String getPclConnectMethod()
    {
        return getProperty("jc3api.pclconnect.method", "polling");
    }

    public void setPclConnectMethod(String pclConnectMethod)
    {
    	setProperty("jc3api.pclconnect.method", pclConnectMethod);
    }

    public String getPclPairingFile()
    {
        return getProperty("jc3api.pclpairing.file", null);
    }

    public void setPclPairingFile(String pclPairingFile)
    {
    	setProperty("jc3api.pclpairing.file", pclPairingFile);
    }

    public boolean isPclMethodsToC3Api()
    {
    	return Boolean.parseBoolean(getPclMethodsToC3Api());
    }

    public String getPclMethodsToC3Api()
    {
    	return getProperty("jc3api.pclmethods.toc3api", "false");
    }
    
    public void setPclMethodsToC3Api(String pclMethodsToC3Api)
    {
    	setProperty("jc3api.pclmethods.toc3api", pclMethodsToC3Api);
    }
    
    public void setPclMethodsToC3Api(boolean pclMethodsToC3Api)
    {
    	setPclMethodsToC3Api(Boolean.toString(pclMethodsToC3Api));
    } 

    /**
     * Chooses a default library directory by OS and JRE bitness, picks the OS-suffixed key over
     * the generic one, and then makes sure the result ends in an architecture subdirectory. On an
     * OS other than Windows or Linux it throws before any lookup.
     */
    public String getPclDllPath()
    {
    	String def;
    	if (JC3ApiUtils.isOsWindows())
        {
        	def = JC3ApiUtils.isJre32Bits() ? "lib\\pcl\\x86" : "lib\\pcl\\x64";
        }
        else if (JC3ApiUtils.isOsLinux())
        {
            def = JC3ApiUtils.isJre32Bits() ? "lib/pcl/x86" : "lib/pcl/x64";
        }
        else
        {
            throw new IllegalArgumentException("Unsupported OS `" + JC3ApiUtils.getOsName() + "'!");
        }

        String key = "jc3api.pcldll.path." + JC3ApiUtils.getOsName();
        if(!hasProperty(key))
        	key = "jc3api.pcldll.path";

		// The built-in defaults already end in x86 or x64, so nothing is appended to them,
		// including on ARM. A configured "lib/pcl" on a 64-bit, non-ARM JRE becomes "lib/pcl" + FS
		// + "x64".
		String result = removeFS(getProperty(key, def));
		// Append the architecture sub-directory when the configured path does not end with one
		if (result.endsWith("x86") || result.endsWith("x64") || result.endsWith("armv7"))
			;
		else
			result += FS + (JC3ApiUtils.isArchARM() ? "armv7" : (JC3ApiUtils.isJre32Bits() ? "x86" : "x64"));
		return result;
    }
    
    public void setPclDllPath(String pclDllPath)
    {
    	setProperty("jc3api.pcldll.path", pclDllPath);
    }

    public String getPclDllComponent()
    {
    	return getProperty("jc3api.pcldll.component", "PCLService");
    }

    public void setPclDllComponent(String pclDllComponent)
    {
    	setProperty("jc3api.pcldll.component", pclDllComponent);
    }

    public String getPclUtilsDllComponent()
    {
    	return getProperty("jc3api.pclutilsdll.component", "PclUtilities");
    }

    public void setPclUtilsDllComponent(String pclUtilsDllComponent)
    {
    	setProperty("jc3api.pclutilsdll.component", pclUtilsDllComponent);
    }

    /**
     * Both concurrency values must pass the isN check in checkPropertyValue; the port is a single
     * value, not a "|" list.
     */
    public String getConcurrencyTcpPort()
    {
    	return getProperty("jc3api.concurrency.tcpport", "12050");
    }

    public void setConcurrencyTcpPort(String concurrencyTcpPort)
    {
    	setProperty("jc3api.concurrency.tcpport", concurrencyTcpPort);
    }

    public String getConcurrencyWaitingForDeviceTimeout()
    {
    	return getProperty("jc3api.concurrency.waitingfordevicetimeout", "1000");
    }

    public void setConcurrencyWaitingForDeviceTimeout(String concurrencyWaitingForDeviceTimeout)
    {
    	setProperty("jc3api.concurrency.waitingfordevicetimeout", concurrencyWaitingForDeviceTimeout);
    }

}
