package com.alnolix.de.jutils;

import java.util.logging.Logger;

/**
 * Utility class for garbage collection.
 */
public class GcTool {
//  ========================================================================
//  === Methods.

	// -----------------------------------------------------------
	// Description:	This method calls the garbage collector and logs
	// 				the memory usage before and after.
	public static synchronized void doGc (String sMsg, Logger l)
	{
		l.finest (getGcInfo ("before " + sMsg));
		
		// This is only a request. The 50 ms pause below gives the collector a chance to run before
		// the second reading.
		Runtime.getRuntime().gc();

		// Little break.
		try { Thread.sleep (50); }
		catch (InterruptedException e) { Thread.currentThread().interrupt(); }

		l.finest (getGcInfo (" after " + sMsg));
	}


	// -----------------------------------------------------------
	// Description:	This method returns a string with infos about
	// 				garbage collection.
	public static String getGcInfo (String sMsg)
	{
		// Returned information.
		String szRe;

		// Divided by 1000, not 1024, so 2048000 bytes show as 2048.0kB.
		float fFree = Runtime.getRuntime().freeMemory();
		float fTotal = Runtime.getRuntime().totalMemory();
		float fUsed = fTotal - fFree;

		// A null or empty message selects the short form without the GC_INFO prefix.
		if (sMsg != null && sMsg.length() > 0) {
			szRe =	"GC_INFO: " + "Used memory " + (fUsed / (float) 1000) + "kB, "
					+ "free " + (fFree / (float) 1000) + "kB, "
					+ "total " + (fTotal / (float) 1000) + "kB"
					+ " (" + sMsg + ")";
		}
		else {
			szRe =	"used " + (fUsed / (float) 1000) + "kB, "
					+ "free " + (fFree / (float) 1000) + "kB, "
					+ "total " + (fTotal / (float) 1000) + "kB";
		}

		return szRe;
	}
}
