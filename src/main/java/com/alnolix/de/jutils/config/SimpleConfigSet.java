/*
 * Stores configuration values in a Hashtable and exposes them as strings through get, set and
 * getKeys. The copy constructors and createFromFile fill a fresh table, and the two put methods
 * merge entries in from a ResourceBundle or a Map. Both put methods skip any key or value that is
 * not a String. Their force flag decides whether an incoming entry overwrites a key that is
 * already present.
 */
package com.alnolix.de.jutils.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Simple implementation to store configuration values. In general it wraps a Hashtable of Objects.
 *
 */
public class SimpleConfigSet implements MutableConfigSet {


   public SimpleConfigSet() {
       setSet(new Hashtable<Object,Object>());
   }


   /**
    * A copy of <code>configSet</code> is initialized.
    * @param configSet must not be <code>null</code>.
    */
   public SimpleConfigSet(final ConfigSet configSet) {

       // The source is never shared: every path builds a new table, so later changes to either set
       // do not affect the other.
       Hashtable<Object,Object> hashtabCopy;

       if (configSet instanceof SimpleConfigSet) {

           // Use the Hashtable copy-constructor
           hashtabCopy = new Hashtable(((SimpleConfigSet)configSet).getSet());

       } else {  // Implement own copy

           // For other ConfigSet types the copy is rebuilt key by key. Hashtable rejects null
           // values, so the source must return a non-null value for every key it lists.
           hashtabCopy = new Hashtable<Object,Object>();
           String keys[] = configSet.getKeys();
           if (keys != null) {
               for (String key : keys) {
                   hashtabCopy.put(key, configSet.get(key, null));
               }
           }

       }

       setSet(hashtabCopy);

    }


    /**
    * Create a new Instance with the given map content(A copy is done).
    * @param map must not be <code>null</code>.
    */
    public SimpleConfigSet(Map<Object,Object> map) {
       
       setSet(new Hashtable<Object,Object>(map));

    }


    static public MutableConfigSet createFromFile(final String propFilePath) throws IOException {
       
      // Get properties and close file stream

      Properties props = new Properties();

      final FileInputStream fis = new FileInputStream(propFilePath);
      
      // The stream is closed in finally even when load fails; the IOException still reaches the
      // caller.
      try {
    	  props.load(fis);
      }
      finally {
    	  fis.close();
      }
      
      SimpleConfigSet configSet = new SimpleConfigSet();
      // With force set to true, every String entry from the file is stored in the new set.
      configSet.put(props, true);

      return configSet;

    }


    @Override
    public String[] getKeys() {

        Set keys = KeySetConverter.synchronizedKeySet(getSet());

        // The keys come out in the Hashtable's own iteration order, which is not sorted.
        String keyStrings[] = (String[]) keys.toArray(new String[keys.size()]);

        return keyStrings;

    }


    @Override
    public String get(String name, String defaultVal) {

        String result;

        // A null name yields null rather than defaultVal. For example, get(null, "x") returns
        // null, while get("a", "x") with no "a" stored returns "x".
        if (name != null) {
            if (getSet().containsKey(name)) {
                result = (String)getSet().get(name);
            } else {
                result = defaultVal;
            }
        } else {
            result = null;
        }

        return result;
    }


    @Override
    public void set(String name, String value) {

        // A null name is silently ignored. A null value would make Hashtable.put throw a
        // NullPointerException.
        if (name != null) {
            getSet().put(name, value);
        }

    }


    public void put(ResourceBundle res, boolean force) {

       final Hashtable<Object,Object> ht = getSet();

       final Enumeration<String> keys = res.getKeys();
       if (keys != null) {
           while (keys.hasMoreElements()) {
				Object keyObject = keys.nextElement();
               if (keyObject instanceof String) {
					String key = (String)keyObject;
                   // If force is false, existing entries win. For example, with a=1 stored and a=2
                   // in the bundle, a stays 1.
                   if (force || !ht.containsKey(key)) {
						Object valueObject = res.getObject(key);
                       if (valueObject instanceof String) {
                           final String value = (String)valueObject;
                           ht.put(key, value);
                       }
                   }
               }
           }
       }

    }


    public void put(Map<Object,Object> propMap, boolean force) {

       final Hashtable<Object,Object> ht = getSet();

       final Iterator<Object> keys = propMap.keySet().iterator();
       if (keys != null) {
           while (keys.hasNext()) {
				Object keyObject = keys.next();
               if (keyObject instanceof String) {
					String key = (String)keyObject;
                   if (force || !ht.containsKey(key)) {
						Object valueObject = propMap.get(key);
                       // Non-String values are dropped, so an Integer stored under a String key is
                       // not copied.
                       if (valueObject instanceof String) {
							String value = (String)valueObject;
                          ht.put(key, value);
                       }
                   }
               }
           }
       }

    }


    public Properties getAsProperties() {

       Properties props = new Properties();
       final Hashtable<Object,Object> ht = getSet();
       props.putAll(ht);

       return props;

    }



   // --- Members --------------------------------------------------------------

   private Hashtable<Object,Object> set;

   private Hashtable<Object,Object> getSet() {
       return set;
    }

   private void setSet(Hashtable<Object,Object> set) {
       this.set = set;
   }


}
