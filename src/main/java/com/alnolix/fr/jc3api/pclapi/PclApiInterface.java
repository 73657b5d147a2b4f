package com.alnolix.fr.jc3api.pclapi;

import com.alnolix.de.jlog.LogUtil;
import com.alnolix.de.jutils.Timer;
import com.alnolix.fr.jc3api.JC3ApiConstants;
import com.alnolix.fr.jc3api.JC3ApiInterface;
import com.alnolix.fr.jc3api.JC3ApiParams;
import com.alnolix.fr.jc3api.JC3ApiUtils;
import com.alnolix.fr.jc3api.concurrency.JC3ApiNamedMutex;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Abstract class defining the interface to the PCL API
 * 
 */
public abstract class PclApiInterface implements JC3ApiConstants {
	protected JC3ApiInterface.JC3ApiCallbacks callbacks_;
	protected JC3ApiParams params_;
	protected Logger logger_;
	protected String spmciVersion_;
	protected JC3ApiNamedMutex pclLockMutex_;
	
	protected final static String PCL_BCR_STR = "PCL BCR : ";
	protected final static byte PCL_RESULT_OK = 0;
	protected final static byte PCL_RESULT_FAILED = 1;
	
	/**
	 * Public constructor 
	 * 
	 * @param callbacks: callback to display information on POS
	 * @param params: parameters
	 * @param logger: log4j logger
	 */
	public PclApiInterface(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params, Logger logger) {
		callbacks_ = callbacks;
		params_ = params;
		logger_ = logger;
		spmciVersion_ = null;
		pclLockMutex_ = null;
	}
	
	/**
	 * Indicate if media type IP is set in configuration
	 * 
	 * @return true if media type is IP
	 */
	public boolean isMediaTypeIP() {
		String mediaType = params_.getPclMediaType();
		// The comparison is case-sensitive, and a null media type counts as not IP.
		return ((mediaType != null) && mediaType.equals("IP"));
	}
	
	/**
	 * Start PCL Service, it does:
	 * <ul>
	 * 	<li>Start the service
	 * 	<li>Wait (PCL connect timeout parameter) for PCL to be connected
	 * 	<li>Acquire the PCL global mutex
	 * </ul>
	 * 
	 * @throws PclApiException
	 */
	public void pclServiceStart() throws PclApiException {
		// Init
		JC3ApiUtils.displayInfoOnPos(callbacks_, params_.getPclStartBeforePosDisplay(), false);
		// Start PCL
		logger_.info("Starting PCL ...");
		// On start failure, the error text is shown on the POS before throwing, so the caller need
		// not display it.
		if (!doPclServiceStart()) {
			JC3ApiUtils.displayInfoOnPos(callbacks_, params_.getPclStartBeforePosDisplayErr(), true);
			throw new PclApiException("PCL Service START failed");
		}
		// Wait PCL connected
		long timeout = Long.parseLong(params_.getPclConnectTimeout());
		long time = timeout;
		boolean connected;
		logger_.info("Waiting for PCL to establish for " + time + " ms ...");
		Timer timer = new Timer("PCL Timer", time);
		// Polls every 200 ms until connected or the timer expires. With a 5000 ms timeout, that is
		// about 25 checks at most.
		do {
			// Check
			connected = pclServiceConnected();
			if (!connected) {
				// Wait
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					// Ignore
				}
			}
		} while ((!connected && (!timer.isExpired())));
		// Connected ?
		if (!connected && timer.isExpired()) {
			JC3ApiUtils.displayInfoOnPos(callbacks_, params_.getPclStartBeforePosDisplayErr(), true);
			throw new PclApiException("Failed to establish PCL Communication (within " + time + " ms)");
		}
		// Elapsed time is the timeout minus what is left. For example, 5000 − 4200 = 800 ms.
		logger_.info("PCL started "
				+ "(time to establish link = " + (time - timer.getTimeRemaining()) + " ms)");
		String pclVersion = getPclVersion();
		if (pclVersion != null)
			logger_.info("PCL version `" + pclVersion + "'");
		// Lock
		String media = params_.getPclMediaType();
		// The global mutex is taken only for a null, USB, RS or IP media type. Any other media
		// type starts without it.
		if ((media == null) || media.equals("USB")
				|| media.equals("RS")
				|| media.equals("IP")) {
			if (!lockPCL()) {
				// Stops the service so it does not keep running without the mutex. If this stop
				// itself fails, its PclApiException is thrown instead of the mutex one.
				this.pclServiceStop();
				throw new PclApiException("Failed to acquire PCL Global mutex");
			}
		}
	}
	
	/**
	 * Check if PCL Service is Connected
	 * @return connected status
	 */
	public boolean pclServiceConnected() {
		boolean success = false;
		boolean[] status = new boolean[1];
		// Reports false both when the low-level call fails and when it succeeds with a
		// not-connected status.
		if (doPclServiceConnected(status))
			success = status[0];
		logger_.info("PCL service connected status : " + success);
		return success;
	}
	
	/**
	 * Stop PCL Service
	 * 
	 * @throws PclApiException
	 */
	public void pclServiceStop() throws PclApiException {
		// Beginning
		JC3ApiUtils.displayInfoOnPos(callbacks_, params_.getPclStopAfterPosDisplay(), false);
		logger_.info("Stopping PCL ...");
		// Stop
		boolean success = doPclServiceStop();
		// Reset
		spmciVersion_ = null;
		// Unlock
		unlockPCL();
		if (!success) {
			JC3ApiUtils.displayInfoOnPos(callbacks_, params_.getPclStopAfterPosDisplayErr(), true);
			throw new PclApiException("PCL Service STOP failed");
		}
		logger_.info("PCL stopped !");
	}
	
	/**
	 * Get SPMCI software version (cached after the first call)
	 * 
	 * @return version as string
	 */
	public String getSpmciVersion() {
		// A null result is not cached and is requested again on the next call.
		if (spmciVersion_ == null)
			spmciVersion_ = doGetSpmciVersion();
		return spmciVersion_;
	}
	
	/**
	 * Perform a full update
	 * 
	 * @return update status
	 */
	public boolean pclServiceDoUpdate() {
		logger_.info("PCL service doUpdate ...");
		boolean success = false;
		boolean[] status = new boolean[1];
		// Reports false both when the low-level call fails and when the update status is false.
		if (doPclServiceDoUpdate(status))
			success = status[0];
		logger_.info("PCL service doUpdate result : " + success);
		return success;
	}
	
	/**
	 * Log the result of a BCR operation
	 * 
	 * @param success requested status
	 * @param func method that is executed
	 * @param label for description
	 * @return status
	 */
	protected boolean pclAnalyseResult(boolean success,
			String func, String label) {
		String str = "";
		if (!success) {
			str = " (status " + Boolean.toString(success) + ")";
			logger_.error(PCL_BCR_STR + func + " : " + label + str);
		} else {
			logger_.info(PCL_BCR_STR + func + " : OK");
		}
		return success;
	}
	
	/**
	 * Log the result of a BCR operation returning a result byte
	 * 
	 * @param success requested status
	 * @param result status (byte-variant)
	 * @param func method that is executed
	 * @param label for description
	 * @return status
	 */
	protected boolean pclAnalyseResult(boolean success, byte result,
			String func, String label) {
		// Success needs both the call status and a result byte equal to PCL_RESULT_OK (0). Any
		// other byte is logged in hex.
		if (!success || (result != PCL_RESULT_OK)) {
			String str = " (status " + Boolean.toString(success) + 
					", result 0x" + LogUtil.getByteToHexStr(result) + ")";
			logger_.error(PCL_BCR_STR + func + " : " + label + str);
			return false;
		} else {
			logger_.info(PCL_BCR_STR + func + " : OK");
			return true;
		}
	}
	
	/**
	 * Check if the PCL service is already started (global mutex held)
	 * 
	 * @param params parameters
	 * @param logger log4j logger
	 * @return true if the global mutex is acquired
	 */
	public static boolean pclServiceStarted(JC3ApiParams params, Logger logger) {
		// A temporary handle on the same named mutex as lockPCL is only queried, then destroyed.
		// This does not acquire it.
		JC3ApiNamedMutex mutex = new JC3ApiNamedMutex(params, logger, "PCL_STARTED");
		boolean acquired = mutex.isAcquired();
		mutex.destroy();
		return acquired;
	}
	
	/**
	 * Acquire the PCL global mutex
	 * 
	 * @return true if acquired
	 */
	protected boolean lockPCL() {
		// The wait for the global mutex uses a fixed timeout of 1000, which is independent of
		// configuration.
		long timeout = Long.parseLong("1000");
		// The handle is kept so unlockPCL can release and destroy it at stop.
		pclLockMutex_ = new JC3ApiNamedMutex(params_, logger_, "PCL_STARTED");
		return pclLockMutex_.acquire(timeout);
	}
	
	/**
	 * Release the PCL global mutex if held
	 * 
	 * @return true if released (or nothing to release)
	 */
	protected boolean unlockPCL() {
		boolean success;
		// With no mutex held, this counts as success, so stopping a service started without a lock
		// does not fail here.
		if (pclLockMutex_ != null) {
			success = pclLockMutex_.release();
			pclLockMutex_.destroy();
			pclLockMutex_ = null;
		} else {
			success = true;
		}
		return success;
	}
	
	/*****************************************/
	/********* Interface Definition **********/
	/*****************************************/

	/**
	 * Start PCL, low level
	 * 
	 * @return true if successful
	 */
	protected abstract boolean doPclServiceStart();
	
	/**
	 * Check if PCL is connected, low level
	 * 
	 * @param valide non-null boolean-array to return result / status
	 * @return true if successful (not means connected, look for valide for that)
	 */
	protected abstract boolean doPclServiceConnected(boolean[] valide);
	
	/**
	 * Stop PCL, low level
	 * 
	 * @return true if successful
	 */
	protected abstract boolean doPclServiceStop();
	
	/**
	 * Retrieve SPMCI version, low level
	 * 
	 * @return SPMCI version
	 */
	public abstract String doGetSpmciVersion();

	/**
	 * Make a full update, low level
	 * @param validity non-null boolean-array to return result / status
	 * @return update status
	 */
	protected abstract boolean doPclServiceDoUpdate(boolean[] validity);
	
	/**
	 * Battery level (low level)
	 * @return battery-level
	 */
	public abstract int getBatteryLevel();
	
	/**
	 * Gets PCL version running on a terminal
	 * 
	 * @return PCL version
	 */
	public abstract String getPclVersion();
		
	/**
	 * get Terminal components
	 * 
	 * @param termComposants: An String to put the details on.
	 * @return true if successful
	 */
	public abstract boolean getTerminalComponents(String termComposants);
	
	/**
	 * Perform a transaction
	 * 
	 * @param input: transaction input parameters
	 * @param output: object in which output parameters will be set
	 * 
	 * @return true if successful
	 */
	public abstract boolean pclServiceDoTransaction(
			PclApiTransactionIn input, 
			PclApiTransactionOut output);
	
	/*****************************************/
	/************ FILE SHARING ***************/
	/*****************************************/
	
	/**
	 * get Terminal file list.
	 * @param rootPath: base directory
	 * @return list of files (and directories)
	 */
	public abstract List<PclApiTerminalFile> pclFileSharingList(String rootPath);
	
	/**
	 * Download a file from terminal to PC
	 * @param terminalPath: file on the terminal.
	 * @param destPath: full destination path on local PC .
	 * @return true if successful
	 */
	public abstract boolean pclFileSharingDownload(PclApiTerminalFile terminalPath,String destPath);
	
	/**
	 * start file sharing 
	 * @return true if successful
	 */
	public abstract boolean pclFileSharingStart();
	
	/**
	 * Stop file sharing 
	 * @return true if successful
	 */
	public abstract boolean pclFileSharingStop();
	
	/*****************************************/
	/*********** END FILE SHARING ************/
	/****************************************/
	
	/*****************************************/
	/**************** BCR *******************/
	/***************************************/
	
	/**
	 * Open BCR (Barcode reader)
	 * 
	 * @param inactivityTo timeout
	 * @param settings settings to be applied
	 * @param listener data callbacks
	 * @return true if successful
	 */
	public abstract boolean pclServiceBcrOpen(int inactivityTo,
			PclApiBcrSettings settings, PclApiBcrListener listener);
	
	/**
	 * Close BCR
	 * 
	 * @return true if successful
	 */
	public abstract boolean pclServiceBcrClose();
	
	/**
	 * Start BCR scan
	 * 
	 * @return status
	 */
	public abstract boolean pclServiceBcrStartScan();
	
	/**
	 * Stop BCR scan
	 * 
	 * @return status 
	 */
	public abstract boolean pclServiceBcrStopScan();
	
	/*****************************************/
	/************* END BCR ******************/
	/***************************************/	
	
	
	/*****************************************/
	/************* FILE-SHARING *************/
	/***************************************/	
	
	/**
	 * File-sharing object
	 * 
	 */
	public static class PclApiTerminalFile {
		String path_;
		String name_;
		int size_;
		boolean dir_;
		
		/**
		 * This constructor describes a regular file.
		 */
		public PclApiTerminalFile(String path, String name, int size) {
			setPath(path);
			setName(name);
			setSize(size);
			setDir(false);
		}
		
		/**
		 * This constructor describes a directory, which always has size 0.
		 */
		public PclApiTerminalFile(String path, String name) {
			setPath(path);
			setName(name);
			setSize(0);
			setDir(true);
		}
		
		public String getPath() {
			return path_;
		}
		private void setPath(String path) {
			this.path_ = path;
		}
		public String getName() {
			return name_;
		}
		private void setName(String name) {
			this.name_ = name;
		}
		public int getSize() {
			return size_;
		}
		private void setSize(int size) {
			this.size_ = size;
		}
		public boolean isDir() {
			return dir_;
		}
		private void setDir(boolean dir) {
			this.dir_ = dir;
		}
	}
}
