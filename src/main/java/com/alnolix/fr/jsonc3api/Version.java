package com.alnolix.fr.jsonc3api;

/**
 * This class handles the version of the JsonC3Api library. 
 * It contains static methods for retrieving the version.
 */
public class Version {

	/**
	 * @return Get version information
	 */
	public static String getVersions() {

		// Builds "PACKAGE `p', VERSION `v', DATE `d'" from the three getters below.
		String v = new String();
		
		v += "PACKAGE `"  ;
		v += getPackage() ;
		
		v += "', VERSION `"   ;
		v += getVersion()     ;
		
		v += "', DATE `"  ;
		v += getBuiltOn() ;
		v += "'"          ;

		return v;
	}

	/**
	 * @return Get package name
	 */
	public static String getPackage() {
		return "jsonc3api";
	}


	/**
	 * @return Get version number
	 */
	public static String getVersion() {
		return "1.7.0-1";
	}


	/**
	 * @return Get date of compilation
	 */
	public static String getBuiltOn() {
		return "16/11/2023 - 15h05m31s";
	}

}
