/* Stand-in for the Bixolon BXL config library: keeps the addresses of the printers found on the network. */
package com.bxl.config.util;

import java.util.HashSet;
import java.util.Set;

public class BXLNetwork {

    private static final Set<CharSequence> SEARCHED = new HashSet<>();

    public static synchronized void setSearchedAddress(Set<CharSequence> addresses) {
        SEARCHED.clear();
        if (addresses != null) {
            SEARCHED.addAll(addresses);
        }
    }

    public static synchronized Set<CharSequence> getSearchedAddress() {
        return new HashSet<>(SEARCHED);
    }
}
