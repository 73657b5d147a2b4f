package com.alnolix.de.jutils.config;

/**
 * Interface for a configuration set for storing application relevant data with further updating.
 *
 */
public interface MutableConfigSet extends ConfigSet {

   /**
    * Set a value for the given name.
    * @param name must not be <code>null</code>.
    * @param value is set for the given name.
    */
    void set( String name, String value );

}
