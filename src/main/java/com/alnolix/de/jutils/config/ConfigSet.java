package com.alnolix.de.jutils.config;

/**
 * Interface for a configuration set for storing application relevant data.
 *
 */
public interface ConfigSet {

   /**
    * Get a value for the given name.
    * @param name must not be <code>null</code>.
    * @param defaultVal is returned if the given name unknown in the ConfigSet.
    * @return the value of the property with the given name or the default value, if no property with
    * given name found.
    */
   String get( String name, String defaultVal );

   /**
    * Get the keys of the ConfigSet available in this.
    * @return the keys of the ConfigSet or an empty array.
    */
   String[] getKeys();

}
