package com.alnolix.de.jutils.config;

import java.util.Hashtable;
import java.util.Set;

/**
 * Returns the key set of a Hashtable, synchronized on the Hashtable itself.
 *
 */

public final class KeySetConverter {

    public static Set synchronizedKeySet(Hashtable hashtab) {

        Set keys = hashtab.keySet();

        // Hashtable's key set view is already synchronized on hashtab itself, the same lock
        // Hashtable's own methods take, so bulk reads such as toArray see no concurrent writes.
        return keys;

    }
}
