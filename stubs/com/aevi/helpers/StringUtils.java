// Stand-in for the AEVI helpers library's StringUtils (outside code): the two blank tests called.
package com.aevi.helpers;

public class StringUtils {

    public static boolean isBlank(CharSequence s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(CharSequence s) {
        return !isBlank(s);
    }
}
