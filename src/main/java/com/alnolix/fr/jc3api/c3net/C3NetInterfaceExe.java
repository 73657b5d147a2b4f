/*
 * Launches, detects and stops a local C3NET executable. Every public step first requires a TCP
 * address of the form host:port on a local host, checked by checkC3NetLocalHost. The handle of a
 * launched process lives in the static C3NET_PROCESS, so it is shared by all instances. Starting
 * runs the configured binary with the port taken from the address, adding the library directory to
 * the loader path on Linux or macOS. The started check trusts that handle, or else searches
 * tasklist or ps output, and stopping calls c3NetHalt, waits up to five seconds on a helper
 * thread, then destroys the process and clears the handle.
 */
package com.alnolix.fr.jc3api.c3net;

import com.alnolix.fr.jc3api.JC3ApiInterface;
import com.alnolix.fr.jc3api.JC3ApiParams;
import com.alnolix.fr.jc3api.JC3ApiUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class C3NetInterfaceExe extends C3NetInterface {
	//
	// C3NET_PROCESS is static: it is shared by all instances.
	//
	protected static Process C3NET_PROCESS				= null;

	protected static final String LD_LIBRARY_PATH		= "LD_LIBRARY_PATH"; // OS Linux
	protected static final String DYLD_LIBRARY_PATH		= "DYLD_LIBRARY_PATH"; // OS Mac/OSX
	
	public C3NetInterfaceExe(JC3ApiInterface.JC3ApiCallbacks callbacks_, JC3ApiParams params_, Logger logger_) {
		super(callbacks_, params_, logger_);
	}
	
	/**
	 * Fails with a warning on RS232, on an address that does not split into exactly two
	 * colon-separated parts (an IPv6 literal fails here), or on a non-local host.
	 */
	protected boolean checkC3NetLocalHost(String errorHeader_) {
		// C3NET is supported only on a local IP address
		if (params_.isC3NetRs232()) {
			logger_.warn(errorHeader_ + " it is configured on RS232!");
			return false;
		}
		String[] addrPort_ = params_.getC3NetAddress().split(":");
		if (addrPort_ == null || addrPort_.length != 2) {
			logger_.warn(errorHeader_ + " address is not properly configured!");
			return false;
		}
		else if (!JC3ApiUtils.isLocalHost(addrPort_[0])) {
			logger_.warn(errorHeader_ + " it is not configured on a local address!");
			return false;
		}
		return true;
	}
	
	/**
	 * Blocks in waitFor on its own thread so the caller can bound the wait with join(timeout). If
	 * it is interrupted, exitCode stays -1 and terminatedNormally stays false.
	 */
	class WaitForProcess extends Thread {		
		Process process;
		int exitCode;
		boolean terminatedNormally;

		public WaitForProcess(Process process_) {
			process = process_;
			exitCode = -1;
			terminatedNormally = false;
		}
		
		public int exitValue() { return exitCode; }
		
		public boolean normalTermination() { return terminatedNormally; }
		
		@Override
		public void run() {
			long startTick_ = JC3ApiUtils.GetTick();
			try {
				exitCode = process.waitFor();
				terminatedNormally = true;
			} catch (InterruptedException e_) {
				logger_.warn("Process thread received interruption ! (" + (JC3ApiUtils.GetTick() - startTick_) + "ms spent waiting for process)");
			}
		}
	}
	
	@Override
	protected synchronized boolean doC3NetStart() {
		// The instance lock alone would let two instances launch at once, because C3NET_PROCESS is
		// static. The class lock makes the check and the launch one step across instances.
		synchronized (C3NetInterfaceExe.class) {
			return (doC3NetStartPriv());
		}
	}

	private boolean doC3NetStartPriv() {
		if (!checkC3NetLocalHost("Cannot launch C3NET process :")) {
			return false;
		}
		// A process already launched by any instance is reused, so repeated starts launch nothing
		// new.
		if (C3NET_PROCESS != null) {
			return true;
		}
		else {
			// C3NET process:
			HashMap<String, String> envVar_		= null;
			if (JC3ApiUtils.isOsLinux()) {
				// Update LD_LIBRARY_PATH as requested for C3NET linking:
				String newLibPath_				= params_.getC3NetPathLib();
				String initLibPath_				= System.getenv(LD_LIBRARY_PATH);
				// Puts the lib directory ahead of the current path. For example, "/opt/c3/lib"
				// with an existing "/usr/lib" gives "/opt/c3/lib:/usr/lib". If the path already
				// contains it, no override map is passed. If the variable is unset, the directory
				// is used alone.
				if (initLibPath_ != null) {
					if (!initLibPath_.contains(newLibPath_)) {
						newLibPath_				+= ":" + initLibPath_;
					}
					else {
						newLibPath_				= null;
					}
				}
				if (newLibPath_ != null) {
					envVar_						= new HashMap<String, String>();
					envVar_.put(LD_LIBRARY_PATH, newLibPath_);
				}
			}
			// Builds DYLD_LIBRARY_PATH on macOS by the same rules as LD_LIBRARY_PATH above.
			if (JC3ApiUtils.isOsMac()) {
				// Update DYLD_LIBRARY_PATH as requested for C3NET linking:
				String newLibPath_				= params_.getC3NetPathLib();
				String initLibPath_				= System.getenv(DYLD_LIBRARY_PATH);
				if (initLibPath_ == null) {
					newLibPath_					= newLibPath_;
				}
				else if (!initLibPath_.contains(newLibPath_)) {
					newLibPath_					+= ":" + initLibPath_;
				}
				else {
					newLibPath_					= null;
				}
				if (newLibPath_ != null) {
					envVar_						= new HashMap<String, String>();
					envVar_.put(DYLD_LIBRARY_PATH, newLibPath_);
				}
			}
			// C3NET startup:
			try {					
				// The address check already guaranteed two parts, so args_[1] is the port.
				String[] args_ = params_.getC3NetAddress().split(":");
				C3NET_PROCESS = JC3ApiUtils.startProcess(logger_, "C3NET", new String[] {
					params_.getC3NetPathBin() + FS + params_.getC3NetComponent(),
					args_[1] // Port number to listen on
				}, params_.getC3NetStartDir(), envVar_);
			} catch (IOException e) {
				logger_.error("C3 NET IOException : " + e);
			}
			// If startProcess threw IOException, the handle stays null and the start reports
			// false.
			return ((C3NET_PROCESS != null ? true : false));
		}
	}

	@Override
	protected synchronized boolean doC3NetStarted() {
		return (doC3NetStartedPriv());
	}

	private boolean doC3NetStartedPriv() {
		if (!checkC3NetLocalHost("Cannot check C3NET process :")) {
			return false;
		}
		// C3NET already started ?
		if (C3NET_PROCESS != null) {
			// C3NET was launched before:
			return true;
		}
		else {
			// Is C3NET listener already running ?
			String[] cmd_;
			String prg_;
			// No handle is held here, so the OS process list is searched for a listener started
			// elsewhere.
			if (JC3ApiUtils.isOsWindows()) {
				cmd_ = new String[] {
						"tasklist",
						"/fo",								
						"csv",
						"/fi",
						"\"Imagename eq " + params_.getC3NetComponent() + ".exe\"",
						"/nh"
				};
				prg_ = "tasklist";
			}
			else if (JC3ApiUtils.isOsLinux() ||
					 JC3ApiUtils.isOsMac()) {
				// The grep matches by substring, so any line whose command line contains the
				// component name counts.
				cmd_ = new String[] {
						"sh", "-c",
						"ps -ef | grep " + params_.getC3NetComponent() + " | grep -v grep" // Don't consider grep itself !
				};
				prg_ = "ps";
			}
			else {
				logger_.warn("Cannot check C3NET process : unsupported OS `" + JC3ApiUtils.getOsName() + "'!");
				return false;
			}
			Process process = null;
			InputStreamReader ir = null;
			BufferedReader br = null;
			try {
				process = JC3ApiUtils.startProcess(logger_, prg_, cmd_, null, null);

				ir = new InputStreamReader(process.getInputStream(), JC3ApiParams.getCharset());
				br = new BufferedReader(ir);
				String line_;
				boolean isRunning_ = false;
				while ((line_ = br.readLine()) != null) {
					if (line_.length() == 0) {
						continue; // Eat any empty line
					}
					if (JC3ApiUtils.isOsLinux() ||
						JC3ApiUtils.isOsMac()) {
						isRunning_ = true;
					}
					else {
						// "C3Net.exe","A43C",...
						String[] column_ = line_.split(",");
						// On Windows only an exact match of the quoted image name in the first CSV
						// column counts.
						if (column_ != null && column_.length > 0 && column_[0].equals("\"" + params_.getC3NetComponent() + ".exe\"")) {
							isRunning_ = true;
						}
					}
					if (isRunning_) {
						// C3NET already started
						logger_.warn("C3NET process is already running!");
						logger_.warn(line_);
						break;
					}
				}
				return isRunning_;
			} catch (IOException e) {
				logger_.error("C3 NET IOException : " + e);
			} finally {
				// Waits for the listing command to finish before its streams are closed. Errors
				// during this cleanup are only logged.
				try {
					if (process != null) {
						process.waitFor();  // In order to wait for the process to complete
					}
					if (ir != null) { ir.close(); }
					if (br != null) { br.close(); }
				} catch (Exception e) {
					logger_.error("C3 NET Exception : " + e);
				}
			}
			return false;
		}
	}
	
	@Override
	protected synchronized boolean doC3NetStop() {
		return (doC3NetStopPriv());
	}

	private boolean doC3NetStopPriv() {
		if (!checkC3NetLocalHost("Cannot stop C3NET process :")) {
			return false;
		}
		// c3NetHalt runs even when this JVM holds no process handle.
		boolean bOk_ = c3NetHalt();
		if (C3NET_PROCESS != null) {
			// Process won't exit immediately ; wait for its decent termination:
			if (bOk_) {
				logger_.debug("Waiting for C3NET process to exit for 5s ...");
				WaitForProcess waitThread_ = new WaitForProcess(C3NET_PROCESS);
				waitThread_.start();
				try {
					waitThread_.join(5000); // Wait for max 5 seconds
				} catch (InterruptedException e_) {} // interruption is ignored
				// On timeout the helper is interrupted and joined so it does not keep waiting.
				// destroy below runs either way, and runs at once when the halt failed.
				if (!waitThread_.normalTermination()) {
					logger_.warn("Abnormal process termination, interrupting now!");
					waitThread_.interrupt(); // stop waiting for the process
					try {
						waitThread_.join();
					} catch (InterruptedException e_) {} // interruption is ignored
				}
				else {
					logger_.debug("Normal process termination (exit value : " + waitThread_.exitValue() + ")");
				}
			}
			C3NET_PROCESS.destroy();
			C3NET_PROCESS = null;
			logger_.debug("C3NET process destroyed");
		}
		// Any path that reaches here has a null handle, so it returns true.
		return ((C3NET_PROCESS == null ? true : false));
	}
}
