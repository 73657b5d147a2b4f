package com.alnolix.de.jutils.config;

import com.alnolix.de.jlog.LogUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Utility to get config values from ConfigSets or Properties.
 * 
 *
 */

public class ConfigUtil {


	/**
	 * Get a boolean value for the given name from Properties.
	 * @param props must not be <code>null</code>
	 * @param name must not be <code>null</code>
	 * @param defaultVal default is returned in case of short name in the Properties.
	 * @return a boolean value of "true" or "false" of the given Properties,
	 * the given default if the property name not known or Properties unable to read.
	 */
	static public boolean getBoolean(final Properties props, final String name, final boolean defaultVal) {

		// A null argument gives the default instead of an exception.
		if (props == null || name == null) {
			return defaultVal;
		}

		String strVal = props.getProperty(name);

		return getBoolean(strVal, defaultVal);

	}

	/**
	 * Get a boolean value for the given name from a ConfigSet.
	 * @param source source of property for the owner
	 * @param name must not be <code>null</code>
	 * @param defaultVal default is returned in case of short name in the ConfigSet.
	 * @return a boolean value of "true" or "false" of the given ConfigSet,
	 * the given default if the property name not known or ConfigSet unable to read.
	 */
	static public boolean getBoolean(final ConfigSet source, final String name, final boolean defaultVal) {

		if (source == null || name == null) {
			return defaultVal;
		}

		// A null default lets the shared parser tell a missing key apart from a present one.
		String strVal = source.get(name, null);

		return getBoolean(strVal, defaultVal);

	}

	
	/**
	 * Only "true" or "false" in any letter case count. Anything else, such as "yes" or " true"
	 * with a space, gives defaultVal.
	 */
	static private boolean getBoolean(String strVal, final boolean defaultVal) {

		boolean result;

		if (null == strVal) {
			result = defaultVal;
		} else {
			String cmp = strVal.toLowerCase();
			if (cmp.equals("true")) {
				result = true;
			} else {
				if (cmp.equals("false")) {
					result = false;
				} else {
					result = defaultVal;
				}
			}
		}

		return result;
	}


    /**
     * Return a string with key <code>name</code> in the properties. If props or name is
     * <code>null</code>, the defaultVal value is returned.
     * @param props must not be <code>null</code>
     * @param name must not be <code>null</code>
     * @param defaultVal returned in case of(see above)
     * @return a string value from the properties or the default.
     */
    static public String getString( Properties props, String name, String defaultVal )
    {
        if( props == null || name == null )
        {
            return( defaultVal );
        }

        String str = props.getProperty( name, defaultVal );
        return replaceEnvironment( str ); 
            
    }

    /**
     * Method for replacing environment variables with their values.
     * @param str The string to work for
     * @return The same string as before if there is nothing to change 
     */
    public static String replaceEnvironment( String str )
    {
        if( str != null ) // A value must have been found
        {
            // Only the first "$HOME" is replaced. "$HOME/a:$HOME/b" keeps the second occurrence as
            // it is.
            if( str.indexOf("$HOME") >= 0 )
            {
                str = subst(str, "$HOME", System.getProperty("user.home"));
            }
        }

        return( str );
    }
    

	/**
	 * Setup configuration from application properties from config file.
	 * @param propsFile path and file name of application properties. <code>null</code> is allowed(file not used).
	 * @param logger a Logger
	 * @return the properties read, or <code>null</code>, if none is found.
	 */
	static public Properties getProperties(String propsFile, Logger logger) {

		Properties props = null;

		if (null == propsFile) {
			// A null path is not an error; it is only logged at finest level.
			logger.finest("No properties configuration file specified.");
		} else {
			File propFile = new File(propsFile);
			String propFileInfo = "Properties file \"" + propsFile + "\"";
			// A missing path or a directory gives a warning and a null result, never an exception.
			if (!propFile.exists()) {
				logger.warning(propFileInfo + " does not exist!");
			} else if (!propFile.isFile()) {
				logger.warning(propFileInfo + " seems to be no file?!");
			} else {
				try (InputStream in = new BufferedInputStream(new FileInputStream(propFile))) {
					props = getProperties(
							in,
							logger);
				} catch (FileNotFoundException fnfe) {
					// The file can still fail to open after the exists check. In that case the
					// exception is logged and null is returned.
					LogUtil.throwing(logger, "ConfigUtil", "getProperties", fnfe);
				} catch (IOException ioe) {
					LogUtil.throwing(logger, "ConfigUtil", "getProperties", ioe);
				}
				// The config-level log is written only when reading succeeded.
				if (null != props) {
					logger.config("Read properties from " + propsFile);
				}
			}
		}

		return props;
	}


	/**
	 * Setup configuration from application properties from an URL.
	 * @param propsUrl URL of application properties. <code>null</code> is allowed(URL not used).
	 * @param logger a Logger
	 * @return the properties read, or <code>null</code>, if none is found.
	 */
	static public Properties getProperties(URL propsUrl, Logger logger) {

		Properties props = null;

		if (null == propsUrl) {
			logger.finest("No properties URL specified.");
		} else {
			// openStream() throws IOException
			try (InputStream in = new BufferedInputStream(propsUrl.openStream())) {
				props = getProperties(
						in,
						logger);
			} catch (IOException ioe) {
				// Failures to open the URL are logged, and the method returns null instead of
				// throwing.
				LogUtil.throwing(logger, "ConfigUtil", "getProperties", ioe);
			}
			if (null != props) {
				logger.config("Read properties from " + propsUrl);
			}
		}

		return props;
	}


	/**
	 * Read properties values from an InputStream.
	 * @param propsStream to read properties from.
	 * @param logger a Logger
	 * @return Properties read or <code>null</code>, if reading failed.
	 */
	static public Properties getProperties(InputStream propsStream, Logger logger) {

		Properties props = null;

		try {

			props = new Properties();
			// load() throws IOException
			props.load(propsStream);

		} catch (IOException ioe) {

			LogUtil.throwing(logger, "ConfigUtil", "getProperties", ioe);
			// A failed load discards the partly filled Properties, so callers never get a
			// half-read set.
			props = null;

		}

		return props;
	}
	
    
    /**
     * Replaces the first occurrence of part1 with part2. For example, "$HOME/cfg" with "/home/u"
     * gives "/home/u/cfg". The string is returned unchanged if part1 is absent.
     */
    private static String subst( String orig, String part1, String part2 )
    {
        String result = "";
        
        int partPos = orig.indexOf( part1 );
        
        if( partPos >= 0) // Substitution necessary
        {
            if( partPos > 0 ) result = orig.substring( 0, partPos );
            
            result += part2;
            
            result += orig.substring( (partPos + part1.length()) );
            
        }
        else result = orig;
        
        return( result );
    
    }
    

    // --- Members --------------------------------------------------------------
  
    /**
     * The properties.
     */
    private Properties   properties;

 
    public final Properties getProperties() {
        return properties;
    }
}
