/*
 * Declares, through JNA, a small set of native PCL functions for Linux: service start and stop,
 * dynamic bridges, server status, terminal info and components, SPMCI version and battery level.
 */
package com.alnolix.fr.jc3api.pclapi;

import com.sun.jna.Library;
import com.sun.jna.Pointer;

/**
 * Minimum Interface to DLL functions for Linux
 * 
 */
public interface PclApiDllLnx extends Library {

	public boolean isDebugLogEnabled();
	
	public void enableDebugLog(boolean enable);
	
	public boolean startPclService();
	
	public boolean stopPclService();
	
	public int addDynamicBridge(int localId, int ehdlcId);

	public int addDynamicBridgeLocal(int localId, int ehdlcId);
	
	public boolean serverStatus(Pointer serverStatus);

	public boolean getTerminalInfo(PclApiDll.SPM_INFO_STRUCT pSpmInfo);
	
	public boolean getTerminalComponents(String automate);

	public boolean getSpmciVersion(Pointer pData, long maxLength);

	public boolean getBatteryLevel(Pointer pBatLevel);

}
