/*
 * Reports fixed package, target, version and build-time strings.
 */
package com.alnolix.fr.jc3api;

public class JC3ApiVersion {

    /**
     * getVersions joins them into one line and adds the target only when it differs from the
     * version; here the two are equal, so no TARGET part appears.
     */
    public static String getVersions() {
        String version = "PACKAGE `" + getPackage();
        if (getVersion().equals(getTarget()) == false) {
            version = version + "', TARGET `" + getTarget();
        }
        version = version + "', VERSION `" + getVersion();
        version = version + "', BUILT ON `" + getBuiltOn() + "'";
        return version;
    }

    public static String getPackage() {
        return "jc3api";
    }

    public static String getTarget() {
        return "3.30.0-1";
    }

    public static String getVersion() {
        return "3.30.0-1";
    }

    public static String getBuiltOn() {
        return "24/01/2024 at 15h28m12s";
    }
}
