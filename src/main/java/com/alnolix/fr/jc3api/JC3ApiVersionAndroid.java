package com.alnolix.fr.jc3api;

public class JC3ApiVersionAndroid {
	// JC3API version string / public interface
	
	public static String getVersions() {
		String versions;
		
		// Each value opens with a backquote and closes with a quote, matching the other messages
		// of this API.
		versions = "PACKAGE `" + getPackage();
		// TARGET is listed only when it differs from VERSION; with both at "3.30.0-1" the result
		// reads "PACKAGE `jc3api-android', VERSION `3.30.0-1', BUILT ON `...'".
		if (!getVersion().equals(getTarget())) {
			versions += "', TARGET `" + getTarget();
		}
		versions += "', VERSION `" + getVersion();
		versions += "', BUILT ON `" + getBuiltOn()  + "'";
		
		return (versions);
	}
	
	// JC3API package string / public interface
	
	public static String getPackage() {
		return ("jc3api-android");
	}
	
	// JC3API target version string / public interface
	
	public static String getTarget() {
		return ("3.30.0-1");
	}
	
	// JC3API version string / public interface
	
	public static String getVersion() {
		return ("3.30.0-1");
	}

	// build timestamp / public interface
	
	public static String getBuiltOn() {
		return ("24/01/2024 at 15h28m12s");
	}
	
	// PCL version string (for Android only !)
	
	public static String getPclVersion() {
		return ("1.31.01");
	}
	
	// C3-Driver version string (for Android only !)

	public static String getC3DriverVersion() {
		return ("3.12.2-1");
	}

	// C3I_WW version string (for Android only !)

	public static String getC3IWWVersion() {
		return ("@C3I_WW_VERSION@");
	}
	
	// C3I_UK version string (for Android only !)
	
	public static String getC3IUKVersion() {
		return ("4.15.8-1");
	}
	
    // C3I_ES version string (for Android only !)
    
    public static String getC3IESVersion() {
        return ("@C3I_ES_VERSION@");
    }
    
}
