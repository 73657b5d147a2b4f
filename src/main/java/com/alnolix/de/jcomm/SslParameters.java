/*
 * Loads SSL settings from a properties file on the first getInstance() call and serves them
 * through typed getters. The file name comes from a system property with a default. A load failure
 * is thrown as CommException and leaves the instance unset, so a later call tries again. Every
 * getter except setTrustStore() goes through getProperty(), which rejects a missing or empty
 * value; setTrustStore() only copies the trust store path into the system properties when none is
 * set there already.
 */
package com.alnolix.de.jcomm;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Singleton holding SSL settings loaded once from a properties file named by
 * com.alnolix.de.jcomm.sslConf, or jcomm.ssl.conf by default.
 */
public class SslParameters {  
  // SSL properties
  protected static final String CLIENT_AUTH = 
    "com.alnolix.de.jcomm.clientAuth";

  protected static final String ENABLED_PROTOCOLS = 
    "com.alnolix.de.jcomm.enabledProtocols";

  protected static final String KEY_STORE = 
    "javax.net.ssl.keyStore";

  protected static final String KEY_STORE_PASSWORD =
    "javax.net.ssl.keyStorePassword";

  protected static final String NO_DH = 
    "com.alnolix.de.jcomm.noDH";
  
  protected static final String TRUST_STORE =
    "javax.net.ssl.trustStore";

  // The only instance of Ssl Parameters.
  protected static SslParameters sslParameters_ = null;

  protected String sslParametersFileName_;
  protected Properties sslParametersFile_ = new Properties();

  // Construct(or)
  protected SslParameters(String fileName) throws IOException
  {
    sslParametersFileName_ = fileName;
    // The file is opened before the try, so an unreadable file throws with nothing to close; once
    // it is open, finally closes the stream even if parsing fails.
    FileInputStream in = new FileInputStream(sslParametersFileName_);
    try {
      sslParametersFile_.load(in);
    } finally {
      in.close();
    }
  }
   
  // Static class method to get a instance of this singleton class.
  public synchronized static SslParameters getInstance() 
    throws CommException
  {
    // Checked inside a synchronized static method, so concurrent first calls load the file only
    // once.
    if (sslParameters_ == null) {
      
      String filename = System.getProperty("com.alnolix.de.jcomm.sslConf",
                                          "jcomm.ssl.conf");
      Logger.getLogger("com.alnolix.de.jcomm.ctrl").finest
        ("Loading SSL config file `" + filename + "'...");

      try {
	sslParameters_ = new SslParameters(filename);
      } catch (IOException e) {
	throw new CommException(e,"[SSL]");	
      }

    }
    return sslParameters_;
  }

  private synchronized String getProperty(String key) throws CommException
  {
    String value = sslParametersFile_.getProperty(key);
    // An empty value counts as missing, so a line such as "key=" fails the same way as an absent
    // key.
    if ((value == null) || (value.length() == 0)) { 
      CommException e = new CommInternalException("SSL");
      e.appendInfo("Error getting `" + key + "' value from `" +
                   sslParametersFileName_ + "'");
      throw e;
    }
    return value;
  }

  protected synchronized String getKeyStore() 
    throws CommException
  { 
    return getProperty(KEY_STORE);
  }

  protected synchronized char[] getKeyStorePassword() 
    throws CommException
  {
    return getProperty(KEY_STORE_PASSWORD).toCharArray();
  }

  protected synchronized boolean getClientAuth()
    throws CommException
  {
    // Boolean.valueOf gives true only for "true" in any letter case; any other non-empty text,
    // such as "yes", gives false.
    return Boolean.valueOf(getProperty(CLIENT_AUTH)).booleanValue();
  }

  protected synchronized boolean getNoDH()
    throws CommException
  {
    return Boolean.valueOf(getProperty(NO_DH)).booleanValue();
  }

  protected synchronized String [] getEnabledProtocols()
    throws CommException
  {
    String protocols = getProperty(ENABLED_PROTOCOLS);
    
    // Example: "A, B" splits into "A" and " B", which are trimmed to "A" and "B"; two commas in a
    // row leave an empty entry between them.
    String protocolVector[] = protocols.split(",");
    for (int i = 0; i < protocolVector.length; i++) {
      protocolVector[i] = protocolVector[i].trim();
    }
    return protocolVector;
  }

  protected synchronized void setTrustStore()
  {
    // An existing trust store system property takes precedence, and a missing or empty file entry
    // changes nothing; unlike the getters, this method never throws.
    if (System.getProperty(TRUST_STORE) == null) { // Don't override
      String path = sslParametersFile_.getProperty(TRUST_STORE);
      if ((path != null) && (path.length() != 0)) {
        System.setProperty(TRUST_STORE,path);
        Logger.getLogger("com.alnolix.de.jcomm.ctrl").finest("SSL trust store set to"
                     + " `" + path + "'");
      }
    }
  }


}
