/*
 * Runs PCL service operations through a native library loaded with JNA on Linux. The library
 * handle is loaded lazily into a static field, so all instances share it. Each overridden entry
 * point locks this instance and passes the work to a private helper. The helper fetches the
 * library, allocates zeroed native memory for any output value, makes the call and converts the
 * result. The connection-status check also starts TCP bridges for the configured ports, once per
 * connected period. The dynamicBridgeStarted_ flag tracks this and is cleared when the terminal is
 * reported disconnected and on stop.
 */
package com.alnolix.fr.jc3api.pclapi;

import com.alnolix.de.jlog.LogUtil;
import com.alnolix.fr.jc3api.JC3ApiInterface;
import com.alnolix.fr.jc3api.JC3ApiParams;
import com.alnolix.fr.jc3api.JC3ApiUtils;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.util.List;

import org.apache.log4j.Logger;

public class PclApiInterfaceDllLnx extends PclApiInterface {
	/**
	 * Status byte that serverStatus must write for the terminal to count as connected; any other
	 * value is treated as disconnected.
	 */
	protected static final byte PCL_CONNECTED = 1; // 0x01
	/**
	 * Shared by every instance; it stays null after a failed load, so the next getInstance call
	 * tries loading again.
	 */
	protected static PclApiDllLnx pclApiDllLnx_ = null;
	/**
	 * Ports to open bridges on, or null for none; it is set to null once the media is found to be
	 * IP, which stops any later bridge attempts.
	 */
	protected int[] teliumTcpPorts_;
	/**
	 * True once every port's bridge was added or reused; it guards against adding bridges again on
	 * each status poll while connected.
	 */
	protected boolean dynamicBridgeStarted_ ;
	
	/* ********************* Constructor(s)/Destructor ********************** */
	public PclApiInterfaceDllLnx(JC3ApiInterface.JC3ApiCallbacks callbacks,
			JC3ApiParams params, Logger logger, int teliumTcpPort) {
		// Wraps the single port in a one-element array.
		this (callbacks, params, logger, new int[] {teliumTcpPort});
	}
	public PclApiInterfaceDllLnx(JC3ApiInterface.JC3ApiCallbacks callbacks,
			JC3ApiParams params, Logger logger, int[] teliumTcpPorts_) {
		super(callbacks, params, logger);
		// The caller's array is stored as is; an empty array runs no bridge loop and still marks
		// the bridges as started.
		this.teliumTcpPorts_ = teliumTcpPorts_;
		this.dynamicBridgeStarted_ = false;
	}
	/* ************************** Tools functions(s) ************************* */
	protected PclApiDllLnx getInstance()
	{
		if (pclApiDllLnx_ == null) {
			final String pclDllPath = params_.getPclDllPath();
			logger_.info("PCL dll path `" + pclDllPath
					+ "', PCL dll component `" + params_.getPclDllComponent()
					+ "', PCL api version `" + params_.getPclApiVersion()
					+ "', CWD `" + PclApiInterface.CWD + "'");
			try {
				// Must be set before Native.load so that JNA looks for the component in the
				// configured directory.
				System.setProperty("jna.library.path", pclDllPath);
				pclApiDllLnx_ = Native.load(
						params_.getPclDllComponent(), PclApiDllLnx.class);
				// enable / disable log according to param
				boolean pclLogEnabled = params_.isPclLogEnabled();
				// The library's debug log is only switched when its current state differs from the
				// parameter.
				if( pclApiDllLnx_.isDebugLogEnabled() != pclLogEnabled ) {
					// Update settings
					pclApiDllLnx_.enableDebugLog(pclLogEnabled);
				}
				boolean debugLogEnabled = pclApiDllLnx_.isDebugLogEnabled();
				logger_.info("PCL log enabled : " + debugLogEnabled);
				if( debugLogEnabled ) {
					logger_.info("PCL log file `" + JC3ApiUtils.getPclLogFile().getAbsolutePath() + "'");
				}
			} catch (UnsatisfiedLinkError e) {
				logger_.error("Failed to load PCL native library", e);
			}
		}
		return pclApiDllLnx_;
	}
	/* *********************** PclApiInterface overrides ****************** */
	// startPclService
	@Override
	protected boolean doPclServiceStart() {
		// Locking on the instance serialises this object's native calls and its updates to the
		// bridge state.
		synchronized (this) {
			return doPclServiceStartPriv();
		}
	}
	private boolean doPclServiceStartPriv() {
		boolean ret = false;
		PclApiDllLnx pclApiDllLnx = getInstance();
		if (pclApiDllLnx != null) {
			ret = pclApiDllLnx.startPclService();
		}
		logger_.info("startPclService status : " + ret);
		return ret;
	}
	// serverStatus
	@Override
	protected boolean doPclServiceConnected(boolean[] pclConnected) {
		synchronized (this) {
			return doPclServiceConnectedPriv(pclConnected);
		}
	}
	private boolean doPclServiceConnectedPriv(boolean[] pclConnected) {
		boolean ret = false;
		// get status
		long pclConnectedMemSize = Native.getNativeSize(byte.class);
		Pointer pclConnectedMem = new Memory(pclConnectedMemSize);
		// Zeroed first, so if the library writes nothing the byte reads 0 and counts as
		// disconnected.
		pclConnectedMem.clear(pclConnectedMemSize);
		PclApiDllLnx pclApiDllLnx = getInstance();
		if (pclApiDllLnx != null) {
			ret = pclApiDllLnx.serverStatus(pclConnectedMem);
		}
		if (ret) {
			byte connectedStatus = pclConnectedMem.getByte(0);
			// Only exactly 0x01 counts as connected; for example, 0x02 gives disconnected.
			pclConnected[0] = (connectedStatus == PCL_CONNECTED ? true : false);
			logger_.debug("serverStatus OK, result : 0x"
					+ LogUtil.getByteToHexStr(connectedStatus) + " (terminal "
					+ (pclConnected[0] ? "connected" : "disconnected") + ")"
					);
			if( pclConnected[0] == false ) {
				// Terminal disconnected: the bridge has to be started again on the next connection
				dynamicBridgeStarted_ = false;
			}
			// Bridges are attempted only while connected, with ports configured, and not already
			// started. After a disconnect reset, the next connected poll adds them again.
			if (pclConnected[0] == true && teliumTcpPorts_ != null && dynamicBridgeStarted_ == false) {
				if( isMediaTypeIP() ){
					logger_.warn("Dynamic bridge is useless for the current media - skipping creation");
					// Useless to launch bridge if connection is TCP/IP
					teliumTcpPorts_ = null;
				} else {
					// start or reconnect only if not started yet
					boolean loopBridge = true;
					// Selects addDynamicBridgeLocal or addDynamicBridge for every port in this
					// pass.
					boolean pclBridgeLocal = params_.isPclBridgeLocal();
					int addDynBridgeStatus = 0;
					// Start as many telium bridges as ports declared
					for( int idx = 0 ; idx < teliumTcpPorts_.length && loopBridge == true; idx ++ )
					{
						logger_.info("Starting PCL to TELIUM bridge on port "
								+ teliumTcpPorts_[idx] + " (" + (pclBridgeLocal ? "LOCAL" : "ANY")
								+ ")");
						if( pclBridgeLocal ) {
							addDynBridgeStatus = pclApiDllLnx.addDynamicBridgeLocal(teliumTcpPorts_[idx], 0);
						}
						else {
							addDynBridgeStatus = pclApiDllLnx.addDynamicBridge(teliumTcpPorts_[idx], 0);
						}
						if (addDynBridgeStatus == 0) {
							logger_.info("PCL bridge started on port "+ teliumTcpPorts_[idx]);
						} else {
							String err = String.format(
									"Failed to start PCL bridge (ret = %d)", addDynBridgeStatus);
							// Codes outside -1 to -5 keep only the generic message with the
							// number.
							switch (addDynBridgeStatus) {
							case -1:
								err += " : no more available bridges";
								break;
							case -2:
								err += " : bridge already exists";
								break;
							case -3:
								err += " : issue during thread creation";
								break;
							case -4:
								err += " : bridge initialization failed";
								break;
							case -5:
								err += " : PCL service is not started";
								break;
							}
							if (addDynBridgeStatus == -2) {
								logger_.warn(err);
								// bridge already exists, reuse it
								logger_.warn("Trying to reuse existing bridge on port "+ teliumTcpPorts_[idx]);
								// An existing bridge counts as success, so the loop continues and
								// can still mark the bridges as started.
								addDynBridgeStatus = 0;
							} else {
								logger_.error(err);
								// The method then returns false even though serverStatus itself
								// succeeded.
								ret = false;
							}
						}
							// Stop loop if failed
							loopBridge = addDynBridgeStatus == 0 ? true : false;
					}
					// Example: with ports {a, b}, a returns 0 and b returns -3, so the loop stops
					// and the flag stays false. The next connected poll retries from a, where a -2
					// result is accepted as reuse.
					dynamicBridgeStarted_ = addDynBridgeStatus == 0 ? true : false;
				}
			}
		} else {
			// On failure pclConnected and the bridge flag are left unchanged.
			logger_.warn("serverStatus : KO");
		}
		return ret;
	}
	// stopPclService
	@Override
	protected boolean doPclServiceStop() {
		synchronized (this) {
			return doPclServiceStopPriv();
		}
	}
	private boolean doPclServiceStopPriv() {
		boolean ret = false;
		PclApiDllLnx pclApiDllLnx = getInstance();
		if (pclApiDllLnx != null) {
			ret = pclApiDllLnx.stopPclService();
		}
		logger_.info("stopPclService status : " + ret);
		// Cleared whatever the stop result is, so bridges are created again after the next start
		// and connection.
		dynamicBridgeStarted_ = false;
		return ret;
	}
	/*
	 * INSTALLER SERVICE
	 */
	@Override
	protected boolean doPclServiceDoUpdate(boolean[] isUpdatedDone) {
		// No update is performed; the method always reports false.
		return false;
	}
	/*
	 * PCL API RELATED FUNCTIONS
	 */
	//getPclVersion
	@Override
	public String getPclVersion() {
		synchronized (this) {
			return getPclVersionPriv();
		}
	}
	private String getPclVersionPriv() {
		String version = null;
		// The result is the SPMCI version with its prefix, or null when that query fails.
		String spmciVersion = getSpmciVersionPriv();
		if (spmciVersion != null) {
			version = spmciVersion;
		}
		return version;
	}
	// getSpmciVersion
	@Override
	public String doGetSpmciVersion() {
		synchronized (this) {
			return getSpmciVersionPriv();
		}
	}
	private String getSpmciVersionPriv() {
		String version = null;
		// Five bytes are zeroed first, so a string shorter than five bytes reads back terminated
		// for getString.
		int spmciVersionMaxSize = 5;
		long spmciVersionMemSize = Native.getNativeSize(byte.class)
				* spmciVersionMaxSize;
		Pointer spmciVersionMem = new Memory(spmciVersionMemSize);
		spmciVersionMem.clear(spmciVersionMemSize);
		PclApiDllLnx pclApiDllLnx = getInstance();
		boolean rawRet = false;
		if (pclApiDllLnx != null) {
			rawRet = pclApiDllLnx.getSpmciVersion(spmciVersionMem,
					spmciVersionMemSize);
		}
		if (rawRet) {
			version = "SPMCI " + spmciVersionMem.getString(0);
			logger_.debug("getSpmciVersion OK : " + version);
		} else {
			logger_.warn("getSpmciVersion status KO");
		}
		return version;
	}
	// getBatteryLevel
	@Override
	public int getBatteryLevel() {
		synchronized (this) {
			return getBatteryLevelPriv();
		}
	}
	private int getBatteryLevelPriv() {
		// -1 is returned when the library is missing or the call fails.
		int batteryLevel = -1;
		// The buffer holds one native int, which the library fills with the level.
		int batterLevelBuffSize = 1; // size in DWORD
		long batterLevelBuffMemSize = Native.getNativeSize(int.class)
				* batterLevelBuffSize;
		Pointer batterLevelBuffMem = new Memory(batterLevelBuffMemSize);
		batterLevelBuffMem.clear(batterLevelBuffMemSize);
		PclApiDllLnx pclApiDllLnx = getInstance();
		boolean rawRet = false;
		if (pclApiDllLnx != null) {
			rawRet = pclApiDllLnx.getBatteryLevel(batterLevelBuffMem);
		}
		if (rawRet) {
			batteryLevel = batterLevelBuffMem.getInt(0);
			// The raw int is logged as a percentage.
			logger_.info(String.format("Battery level : %d %%", batteryLevel));
		} else {
			logger_.warn("Failed to get PCL Battery Level !");
		}
		return batteryLevel;
	}
	@Override
	public boolean pclServiceBcrStartScan() {
		return false;
	}
	@Override
	public boolean pclServiceBcrStopScan() {
		return false;
	}
	@Override
	public boolean getTerminalComponents(String terminalComponentsFilePath) {
		synchronized (this) {
			return getTerminalComponentsPriv(terminalComponentsFilePath);
		}
	}
	private boolean getTerminalComponentsPriv(String terminalComponentsFilePath) {
		boolean ret = false;
		PclApiDllLnx pclApiDllLnx = getInstance();
		if (pclApiDllLnx != null) {
			// The path is passed straight to the library, which does the file output.
			ret = pclApiDllLnx.getTerminalComponents(terminalComponentsFilePath);
		}
		logger_.info("getTerminalComponents in file `" + terminalComponentsFilePath + "' : " + ret);
		return ret;
	}
	/*
	 * SP TRANSACTION RELATED FUNCTIONS
	 */
	@Override
	public boolean pclServiceDoTransaction(PclApiTransactionIn pclTransactionInfo,
			PclApiTransactionOut pclTransactionResult)
	{
		return false;
	}
	/* *************************** PCL File Sharing ************************* */
	@Override
	public boolean pclFileSharingStart() {
		return false;
	}
	@Override
	public boolean pclFileSharingStop() {
		return false;
	}
	@Override
	public List<PclApiTerminalFile> pclFileSharingList(String terminalPath) {
		return null;
	}
	@Override
	public boolean pclFileSharingDownload(PclApiTerminalFile file,
			String localFilePath) {
		return false;
	}
	/*
	 * BARCODE READER RELATED FUNCTIONS
	 */
	@Override
	public boolean pclServiceBcrOpen(int timeoutMs,
			PclApiBcrSettings bcrSettings, PclApiBcrListener bcrListener) {
		return false;
	}
	@Override
	public boolean pclServiceBcrClose() {
		return false;
	}
}
