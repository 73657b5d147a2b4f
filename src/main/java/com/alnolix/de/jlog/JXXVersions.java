package com.alnolix.de.jlog;

/**
 * Version number of j++.
 */
public class JXXVersions {

    /**
     * This method returns a string consisting of the names of the
     * packages and their corresponding versions' numbers.
     * 
     * @return String with all versions number.
     */ 
    public static String getVersions()
    { return ("Package: " + getPackage() + "  " + "Version: " + getVersion()); }

    
    /**
     * Returns the package name of the j++ package.
     * 
     * @return String with package name.
     */
    public static String getPackage()
    { return "j++"; }
    
    /**
     * Returns the version number of the j++ package. 
     * 
     * @return String with version number of j++.
     */
    public static String getVersion ()
    { return "1.5.0"; }

}
