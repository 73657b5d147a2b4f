package com.alnolix.fr.jc3api.pclutils;

import com.alnolix.de.jutils.Timer;
import com.alnolix.fr.jc3api.JC3ApiConstants;
import com.alnolix.fr.jc3api.JC3ApiInterface;
import com.alnolix.fr.jc3api.JC3ApiParams;
import com.alnolix.fr.jc3api.pclapi.PclApiInterface;

import org.apache.log4j.Logger;

public abstract class PclUtilsInterface implements JC3ApiConstants { 

	///////////////////////////////////////////////////////////////////////////////
	// PCL MEDIA TYPES
	///////////////////////////////////////////////////////////////////////////////
	public enum PclMediaTypes {
		USB(0, "USB"),
		BLUETOOTH(1, "BT"),
		RS232(2, "RS"),
		IP(3, "IP"),
		UNKNOWN(-1, "???");
		
		private int pclMediaTypeInt_;
		private String pclMediaTypeStr_;
		
		//////////////////////////
		// CTOR / DTOR
		//////////////////////////
		private PclMediaTypes(int mediaTypeInt, String mediaTypeStr) {
			pclMediaTypeInt_ = mediaTypeInt;
			pclMediaTypeStr_ = mediaTypeStr;
		}
		
		
		//////////////////////////
		// GETTER METHODS
		//////////////////////////
		@Override
		public String toString() { return Integer.toString(getPclMediaTypeInt()) + " (" + getPclMediaTypeStr() + ")"; }
		
		public int getPclMediaTypeInt() { return pclMediaTypeInt_; }
		public String getPclMediaTypeStr() { return pclMediaTypeStr_; }
		
		
		//////////////////////////
		// STATIC METHODS
		//////////////////////////
		public static PclMediaTypes findPclMediaType(int pclMediaTypeInt) {
			// Linear lookup over all constants. UNKNOWN is included, so -1 returns UNKNOWN, as any
			// unmatched value does.
			for (PclMediaTypes currPclMediaType : PclMediaTypes.values()) {
				if (currPclMediaType.getPclMediaTypeInt() == pclMediaTypeInt) {
					return currPclMediaType;
				}
			};
			return PclMediaTypes.UNKNOWN;
		}
		
		/**
		 * The lookup is exact and case-sensitive, so "bt" does not match BLUETOOTH and returns
		 * UNKNOWN.
		 */
		public static PclMediaTypes findPclMediaType(String pclMediaTypeStr) {
			for (PclMediaTypes currPclMediaType : PclMediaTypes.values()) {
				if (currPclMediaType.getPclMediaTypeStr().equals(pclMediaTypeStr)) {
					return currPclMediaType;
				}
			};
			return PclMediaTypes.UNKNOWN;
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////
	// PRIVATE STATIC ATTRIBUTES
	///////////////////////////////////////////////////////////////////////////////
	private static final int PCLMEDIA_TYPE_UNKNOWN = -1;
	/**
	 * These values match the ints held by PclMediaTypes.
	 */
	private static final int PCLMEDIA_TYPE_USB = 0;
	private static final int PCLMEDIA_TYPE_BLUETOOTH = 1;
	private static final int PCLMEDIA_TYPE_RS232 = 2;
	private static final int PCLMEDIA_TYPE_IP = 3;

	private static final boolean PCLUTILS_RAISE_EXCEPTION_IFPCLSTARTED = false;
	
	
	///////////////////////////////////////////////////////////////////////////////
	// PROTECTED ATTRIBUTES
	///////////////////////////////////////////////////////////////////////////////
	protected JC3ApiInterface.JC3ApiCallbacks callbacks_;
	protected JC3ApiParams params_;
	protected Logger logger_;
	
	protected PclUtilsIpCompanion ipCompanionActivated_;
	protected boolean checkPclServiceStarted_;
	

	//////////////////////////
	// CTOR / DTOR
	//////////////////////////
	public PclUtilsInterface(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params, Logger logger) {
		// creating object...
		callbacks_ = callbacks;
		params_ = params;
		logger_ = logger;
		
		// This is set only by IP activation or the IP checks below. BT, USB and RS232 calls never
		// touch it.
		ipCompanionActivated_ = null; // none activated by default
		// The PCL-service check is on by default and can be switched off through
		// pclUtilsCheckPclServiceStarted(boolean).
		checkPclServiceStarted_ = true;
	}
	
	
	//////////////////////////
	// PROTECTED METHODS
	//////////////////////////
	public void pclUtilsCheckPclServiceStarted(boolean check) {
		// setting check value...
		checkPclServiceStarted_ = check;
	}
	
	/**
	 * Returns false when checking is disabled, so callers act as if the PCL service were stopped.
	 * true means the service is running and the error has been logged.
	 */
	protected boolean pclUtilsCheckPclServiceStarted() {
		// checking if check is required...
		if (!checkPclServiceStarted_) {
			// no check required !
			return false;
		}
		
		// checking if PCL service is started...
		boolean pclServiceStarted = pclUtilsIsPclServiceStarted();
		if (pclServiceStarted) {
			logger_.error("PCL Utils cannot be called while PCL Service is started !");
		}
		return pclServiceStarted;
	}
	
	protected boolean pclUtilsIsPclServiceStarted() {
		return (PclApiInterface.pclServiceStarted(params_, logger_));
	}


	//////////////////////////
	// UTILS METHODS
	//////////////////////////
	public PclUtilsIpCompanion pclUtilsGetCurrentIpCompanionActivated() {
		return ipCompanionActivated_;
	}

	/**
	 * Returns null for UNKNOWN. A null media type throws NullPointerException at the switch.
	 */
	public PclUtilsBaseCompanion[] pclUtilsGetCompanions(PclMediaTypes selectedPclMediaType) {
		// checking requested media - returning companions...
		switch (selectedPclMediaType) {
			case USB :
				return pclUtilsGetUsbCompanions();
			case RS232 :
				return pclUtilsGetRs232Companions();
			case BLUETOOTH :
				return pclUtilsGetBtCompanions();
			case IP :
				return pclUtilsGetIpCompanions();
			default :
				return null;
		}
	}
	
	/**
	 * companion must be the subtype that matches the media type, or the cast throws
	 * ClassCastException. UNKNOWN falls to default and returns false.
	 */
	protected boolean pclUtilsActivateCompanion(PclMediaTypes selectedPclMediaType, PclUtilsBaseCompanion companion) {
		// initializing return value...
		boolean retVal = false;
		
		// checking companion to activate...
		switch (selectedPclMediaType) {
			case USB :
				// activating companion...
				retVal = pclUtilsActivateUsbCompanion((PclUtilsUsbCompanion)companion);
				break;
			case RS232 :
				// activating companion...
				retVal = pclUtilsActivateRs232Companion((PclUtilsRs232Companion)companion);
				break;
			case BLUETOOTH :
				// activating companion...
				retVal = pclUtilsActivateBtCompanion(((PclUtilsBtCompanion)companion).getDeviceAddress());
				break;
			case IP :
				// activating companion...
				ipCompanionActivated_ = null;
				PclUtilsIpCompanion ipCompanion = (PclUtilsIpCompanion)companion;
				retVal = pclUtilsActivateIpCompanion(ipCompanion);
				if (retVal == true)
					ipCompanionActivated_ = ipCompanion;
				break;
			default:
				break;
		}
		
		// returning...
		return retVal;
	}
	
	protected boolean pclUtilsSelectCompanion(PclMediaTypes selectedPclMediaType) {
		// getting companions...
		PclUtilsBaseCompanion[] companions = pclUtilsGetCompanions(selectedPclMediaType);
		// A null list and an empty list are both treated as no companion, and the method returns
		// false with no prompt.
		if ((companions == null) || (companions.length == 0))
			// no companions available !
			return false;
		
		// checking if companions are available for selection...
		int currCompanion = 0, key = 67;
		boolean needEmit = false;
		if (callbacks_ == null) {
			// cannot select companion !
			logger_.warn("Cannot select companion - callbacks are not provided !");
		} else if (companions.length == 1) {
			// only one companion available - we can auto-select it...
			logger_.info("Only one companion is available - selecting it automatically ...");
			// A single companion is treated as already chosen: 18 is the value that makes the code
			// at 242 activate it, with no prompt and no timer.
			key = 18;
		} else {
			// several companions available - ask user to select one...
			logger_.info(companions.length + " companions are available - presenting list to user for 50s ...");
			// The user has 50 000 ms in total. With the 200 ms sleep below, that is roughly 250
			// polls when no key is pressed.
			Timer timer = new Timer("User Timer", 50000);  // 50 seconds to select one ...
			needEmit = true;
			// The loop ends on timeout, on key 65 (nothing activated) or on key 18 (the companion
			// on screen is activated). Key 69 moves to the next entry. Any other key is stored but
			// only keeps the loop going.
			do {
				// checking if user wants to select one...
				if (needEmit) {
					// displaying current companion...
					callbacks_.display(companions[currCompanion].getDeviceDescription() + " ?", 135);
					needEmit = false;
				}
				
				// getting customer choice...
				if (callbacks_.keyAvailable() == true) {
					key = callbacks_.getKey();
					if (key == 69) {
						// next key - displaying next companion...
						currCompanion ++;
						// Wraps around to the first entry. With 3 companions, pressing 69 on index
						// 2 goes back to index 0.
						if (currCompanion == companions.length) {
							currCompanion = 0;
						}
						// The next companion is redrawn only after it changes, not on every poll.
						needEmit = true;
					}
				} else {
					// sleeping -> waiting for event...
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {}
				}
			} while (timer.isExpired() == false && key != 65 && key != 18);
		}
		
		// device selected -> activating it...
		boolean retVal = false;
		// On timeout, key holds the last key read (or 67 if none was read). Only 18 activates, so
		// a timeout never activates anything.
		if (key == 18) {
			logger_.info("PCL MEDIA " + selectedPclMediaType.getPclMediaTypeStr() + " : activating PCL companion `" + companions[currCompanion].getDeviceDescription() + "' ...");
			callbacks_.display("ACTIVATION " + companions[currCompanion].getDeviceDescription(), 2);
			retVal = pclUtilsActivateCompanion(selectedPclMediaType, companions[currCompanion]);
		}
		
		// returning...
		return retVal;
	}
	
	
	//////////////////////////
	// BT METHODS
	//////////////////////////
	public boolean pclUtilsSelectBtCompanion() {
		// selecting companion...
		return pclUtilsSelectCompanion(PclMediaTypes.BLUETOOTH);
	}
	
	public boolean pclUtilsHasOneBtCompanionActivated() {
		// getting companions...
		PclUtilsBtCompanion[] companions = pclUtilsGetBtCompanions();
		// A null list logs "not available". An empty list falls through and logs "not activated".
		if (companions == null) {
			// logger_ may be null in these public helpers, so it is checked before each warning.
			if (logger_ != null)
				logger_.warn("No BT companion available !");
			return false;
		}
		
		// looking for companion...
		for (PclUtilsBtCompanion companion : companions) {
			if (companion.isDeviceActivated() == true)
				// found !
				return true;
		}
		
		// activated companion not found !
        if (logger_ != null)
        	logger_.warn("No BT companion activated !");
		return false;
	}

	public boolean pclUtilsIsBtCompanionActivated(String address) {
		// getting companions...
		PclUtilsBtCompanion[] companions = pclUtilsGetBtCompanions();
		if (companions == null)
			return false;
		boolean retVal = false;
		for (PclUtilsBtCompanion companion : companions) {
			// checking address...
			if (companion.getDeviceAddress().equalsIgnoreCase(address) == false)
				continue;
			// address OK - checking if device is activated...
			retVal = companion.isDeviceActivated();
			break;
		}
		
		// wrong address or not activated !
		if (retVal == false) {
	        if (logger_ != null)
	        	logger_.warn("BT companion address `" + address + "' not activated");
		}
		return retVal;
	}

	public boolean pclUtilsActivateBtCompanionByAddress(String address) {
		// getting companions...
		PclUtilsBtCompanion[] companions = pclUtilsGetBtCompanions();
		if (companions == null)
			return false;
		boolean retVal = false;
		for (PclUtilsBtCompanion companion : companions) {
			// checking address...
			if (companion.getDeviceAddress().equalsIgnoreCase(address) == false) {
				continue;
			}
			// address OK - checking if device is activated...
			if (companion.isDeviceActivated()) {
				retVal = true;
			} else {
				// activating device...
				retVal = pclUtilsActivateBtCompanion(companion.getDeviceAddress());
			}
			break;
		}
		
		// checking return value...
		if (retVal == false) {
			// cannot select device - warning user...
	        if (logger_ != null)
	        	logger_.warn("Failed to select / activate BT companion address `" + address + "' ! Is it paired ?");
		}
		
		// returning...
		return retVal;
	}
	
	public boolean pclUtilsActivateBtCompanionByName(String name) {
		// getting companions...
		PclUtilsBtCompanion[] companions = pclUtilsGetBtCompanions();
		if (companions == null)
			return false;
		boolean retVal = false;
		for (PclUtilsBtCompanion companion : companions) {
			// checking name...
			if (companion.getDeviceName().equalsIgnoreCase(name) == false) {
				continue;
			}
			// name OK - checking if device is activated...
			if (companion.isDeviceActivated() == true) {
				retVal = true;
			} else {
				// activating device...
				retVal = pclUtilsActivateBtCompanion(companion.getDeviceAddress());
			}
			break;
		}
		
		// checking return value...
		if (retVal == false) {
			// cannot select device - warning user...
	        if (logger_ != null)
	        	logger_.warn("Failed to select / activate BT companion `" + name + "' ! Is it paired ?");
		}
		
		// returning...
		return retVal;
	}
	
	
	//////////////////////////
	// USB METHODS
	//////////////////////////
	public boolean pclUtilsSelectUsbCompanion() {
		// selecting companion...
		return pclUtilsSelectCompanion(PclMediaTypes.USB);
	}
	
	public boolean pclUtilsHasOneUsbCompanionActivated() {
		// getting companions...
		PclUtilsUsbCompanion[] companions = pclUtilsGetUsbCompanions();
		if (companions == null) {
			if (logger_ != null)
				logger_.warn("No USB companion available !");
			return false;
		}
		
		// looking for companion...
		for (PclUtilsUsbCompanion companion : companions) {
			if (companion.isDeviceActivated())
				// found !
				return true;
		}
		
		// activated companion not found !
        if (logger_ != null)
        	logger_.warn("No USB companion activated !");
		return false;
	}

	public boolean pclUtilsIsUsbCompanionActivated(String port) {
		// getting companions...
		PclUtilsUsbCompanion[] companions = pclUtilsGetUsbCompanions();
		if (companions == null)
			return false;
		boolean retVal = false;
		for (PclUtilsUsbCompanion companion : companions) {
			// checking name, then symb port, then port...
			boolean portIsOk = false;
			// Each entry is matched by name, then symbolic port, then port. The first matching
			// entry decides the result even if it is not activated, and the search stops there.
			if ((companion.getDeviceName() != null) && (companion.getDeviceName().equalsIgnoreCase(port))) {
				// name is OK...
				if (companion.isDeviceActivated())
					portIsOk = true;
			} else if ((companion.getDeviceSymbPort() != null) && (companion.getDeviceSymbPort().equalsIgnoreCase(port))) {
				// symb port is OK...
				if (companion.isDeviceActivated()) 
					portIsOk = true;
			} else if (companion.getDevicePort().equalsIgnoreCase(port)) {
				// port is OK...
				if (companion.isDeviceActivated()) 
					portIsOk = true;
			} else {
				// port not matching...
				continue;
			}
			retVal = portIsOk;
			break;
		}
		
		// wrong port or not activated !
		if (retVal == false) {
	        if (logger_ != null)
	        	logger_.warn("USB companion `" + port + "' not activated");
		}
		return retVal;
	}

	public boolean pclUtilsActivateUsbCompanionByPort(String port) {
		// getting companions...
		PclUtilsUsbCompanion[] companions = pclUtilsGetUsbCompanions();
		if (companions == null)
			return false;
		boolean retVal = false;
		for (PclUtilsUsbCompanion companion : companions) {
			// checking port (symb port as first choice)...
			if ((companion.getDeviceSymbPort() != null) && (companion.getDeviceSymbPort().equalsIgnoreCase(port))) {
				// symb port is OK...
				if (companion.isDeviceActivated()) 
					retVal = true;
				else 
					// activating device...
					retVal = pclUtilsActivateUsbCompanion(companion.getDeviceSymbPort());
			} else if (companion.getDevicePort().equalsIgnoreCase(port)) {
				// port is OK...
				if (companion.isDeviceActivated()) 
					retVal = true;
				else 
					// activating device...
					retVal = pclUtilsActivateUsbCompanion(companion.getDevicePort());
			} else {
				// port not matching...
				continue;
			}
			break;
		}
		
		// checking return value...
		if (retVal == false) {
			// cannot select device - warning user...
	        if (logger_ != null)
	        	logger_.warn("Failed to select / activate USB companion on port `" + port + "' ! Is it plugged ?");
		}
		
		// returning...
		return retVal;
	}
	
	public boolean pclUtilsActivateUsbCompanionByName(String name) {
		// getting companions...
		PclUtilsUsbCompanion[] companions = pclUtilsGetUsbCompanions();
		if (companions == null)
			return false;
		boolean retVal = false;
		for (PclUtilsUsbCompanion companion : companions) {
			// checking name...
			if (companion.getDeviceName().equalsIgnoreCase(name) == false)
				continue;
			// name OK - checking if device is activated...
			if (companion.isDeviceActivated() == true)
				// OK has already been activated...
				retVal = true;
			else if (companion.getDeviceSymbPort() != null && companion.getDeviceSymbPort().length() > 0) 
				retVal = pclUtilsActivateUsbCompanion(companion.getDeviceSymbPort());
			else
				retVal = pclUtilsActivateUsbCompanion(companion.getDevicePort());
			break;
		}
		
		// checking return value...
		if (retVal == false) {
			// cannot select device - warning user...
	        if (logger_ != null)
	        	logger_.warn("Failed to select / activate USB companion `" + name + "' ! Is it plugged ?");
		}
		
		// returning...
		return retVal;
	}
	
	
	//////////////////////////
	// RS232 METHODS
	//////////////////////////
	public boolean pclUtilsSelectRs232Companion() {
		// selecting companion...
		return pclUtilsSelectCompanion(PclMediaTypes.RS232);
	}
	
	public boolean pclUtilsHasOneRs232CompanionActivated() {
		// getting companions...
		PclUtilsRs232Companion[] companions = pclUtilsGetRs232Companions();
		if (companions == null) {
			if (logger_ != null)
				logger_.warn("No RS232 companion available !");
			return false;
		}
		
		// looking for companion...
		for (PclUtilsRs232Companion companion : companions) {
			if (companion.isDeviceActivated())
				// found !
				return true;
		}
		
		// activated companion not found !
        if (logger_ != null)
        	logger_.warn("No RS232 companion activated !");
		return false;
	}

	public boolean pclUtilsIsRs232CompanionActivated(String port) {
		// getting companions...
		PclUtilsRs232Companion[] companions = pclUtilsGetRs232Companions();
		if (companions == null)
			return false;
		boolean retVal = false;
		for (PclUtilsRs232Companion companion : companions) {
			// checking name, then symb port, then port...
			boolean portIsOk = false;
			// Matched by name, then symbolic port, then port. The first matching entry decides the
			// result and stops the search.
			if ((companion.getDeviceName() != null) && (companion.getDeviceName().equalsIgnoreCase(port))) {
				// name is OK...
				if (companion.isDeviceActivated())
					portIsOk = true;
			} else if ((companion.getDeviceSymbPort() != null) && (companion.getDeviceSymbPort().equalsIgnoreCase(port))) {
				// symb port is OK...
				if (companion.isDeviceActivated()) 
					portIsOk = true;
			} else if (companion.getDevicePort().equalsIgnoreCase(port)) {
				// port is OK...
				if (companion.isDeviceActivated()) 
					portIsOk = true;
			} else {
				// port not matching...
				continue;
			}
			retVal = portIsOk;
			break;
		}
		
		// wrong port or not activated !
		if (retVal == false) {
	        if (logger_ != null)
	        	logger_.warn("RS232 companion `" + port + "' not activated");
		}
		return retVal;
	}

	public boolean pclUtilsActivateRs232CompanionByPort(String port) {
		// getting companions...
		PclUtilsRs232Companion[] companions = pclUtilsGetRs232Companions();
		if (companions == null)
			return false;
		boolean retVal = false;
		for (PclUtilsRs232Companion companion : companions) {
			// checking port (symb port as first choice)...
			if ((companion.getDeviceSymbPort() != null) && (companion.getDeviceSymbPort().equalsIgnoreCase(port))) {
				// symb port is OK...
				if (companion.isDeviceActivated()) 
					retVal = true;
				else 
					// activating device...
					retVal = pclUtilsActivateRs232Companion(companion.getDeviceSymbPort());
			} else if (companion.getDevicePort().equalsIgnoreCase(port)) {
				// port is OK...
				if (companion.isDeviceActivated()) 
					retVal = true;
				else 
					// activating device...
					retVal = pclUtilsActivateRs232Companion(companion.getDevicePort());
			} else {
				// port not matching...
				continue;
			}
			break;
		}
		
		// checking return value...
		if (retVal == false) {
			// cannot select device - warning user...
	        if (logger_ != null)
	        	logger_.warn("Failed to select / activate RS232 companion on port `" + port + "' !");
		}
		
		// returning...
		return retVal;
	}
	
	public boolean pclUtilsActivateRs232CompanionByName(String name) {
		// getting companions...
		PclUtilsRs232Companion[] companions = pclUtilsGetRs232Companions();
		if (companions == null)
			return false;
		boolean retVal = false;
		for (PclUtilsRs232Companion companion : companions) {
			// checking name...
			if (companion.getDeviceName().equalsIgnoreCase(name) == false)
				continue;
			// name OK - checking if device is activated...
			if (companion.isDeviceActivated() == true)
				// OK has already been activated...
				retVal = true;
			else 
				retVal = pclUtilsActivateRs232Companion(companion.getDevicePort());
			break;
		}
		
		// checking return value...
		if (retVal == false) {
			// cannot select device - warning user...
	        if (logger_ != null)
	        	logger_.warn("Failed to select / activate RS232 companion `" + name + "' !");
		}
		
		// returning...
		return retVal;
	}
	
	
	//////////////////////////
	// IP METHODS
	//////////////////////////
	public boolean pclUtilsSelectIpCompanion() {
		// selecting companion...
		return pclUtilsSelectCompanion(PclMediaTypes.IP);
	}
	
	public boolean pclUtilsHasOneIpCompanionActivated() {
        // Cleared first and set to the first activated IP companion found, so after this call the
        // getter reflects the result.
        ipCompanionActivated_ = null;

        // getting companions...
		PclUtilsIpCompanion[] companions = pclUtilsGetIpCompanions();
		if (companions == null) {
			if (logger_ != null)
				logger_.warn("No IP companion available !");
			return false;
		}
		
		// looking for companion...
		for (PclUtilsIpCompanion companion : companions) {
			if (companion.isDeviceActivated()) {
				// found !
				ipCompanionActivated_ = companion;
				return true;
			}
		}
		
		// activated companion not found !
        if (logger_ != null)
        	logger_.warn("No IP companion activated !");
		return false;
	}

	public boolean pclUtilsIsIpCompanionActivated(PclUtilsIpCompanion companion) {
        // Reset first, so this field is non-null only when the check succeeds.
        ipCompanionActivated_ = null;

        // getting companions...
		PclUtilsIpCompanion[] companions = pclUtilsGetIpCompanions();
		if (companions == null)
			return false;
		boolean retVal = false;
		for (PclUtilsIpCompanion currCompanion : companions) {
			// A name match is checked first for each entry. The first entry that matches by name
			// or MAC ends the search even if it is not activated, so a later activated duplicate
			// is never seen. An empty name or MAC is never used for matching.
			if ((companion.getDeviceName() != null) && (companion.getDeviceName().length() > 0) && (companion.getDeviceName().equalsIgnoreCase(currCompanion.getDeviceName()))) {
				// name is OK...
				if (currCompanion.isDeviceActivated() == true) {
					ipCompanionActivated_ = currCompanion;
					retVal = true;
				}
				break;
			} 
			if ((companion.getDeviceMacAddress() != null) && (companion.getDeviceMacAddress().length() > 0) && (companion.getDeviceMacAddress().equalsIgnoreCase(currCompanion.getDeviceMacAddress()))) {
				// MAC address is OK...
				if (currCompanion.isDeviceActivated() == true) {
					ipCompanionActivated_ = currCompanion;
					retVal = true;
				}
				break;
			} 
		}
		
		// wrong companion or not activated !
        if (retVal == false && logger_ != null) {
        	// The name is logged in preference to the MAC. If both are null, nothing is logged.
        	if (companion.getDeviceName() != null) {
        		logger_.warn("IP companion name `" + companion.getDeviceName() + "' not activated");
        	} else if (companion.getDeviceMacAddress() != null) {
        		logger_.warn("IP companion MAC address `" + companion.getDeviceMacAddress() + "' not activated");
        	}
        }
		return retVal;
	}

	public boolean pclUtilsActivateIpCompanionByIpAddress(String ipAddress) {
        // The field is reset first. It is set only when the companion is found and is, or becomes,
        // activated.
        ipCompanionActivated_ = null;

        // getting companions...
		PclUtilsIpCompanion[] companions = pclUtilsGetIpCompanions();
		if (companions == null)
			return false;
		boolean retVal = false;
		for (PclUtilsIpCompanion companion : companions) {
			// checking IP address...
			if (companion.getDeviceIpAddress().equalsIgnoreCase(ipAddress) == false)
				continue;
			// IP address OK - checking if device is activated...
			if (companion.isDeviceActivated() == true)
				// OK has already been activated...
				retVal = true;
			else 
				// activating device...
				retVal = pclUtilsActivateIpCompanion(companion);
			// A companion that was already activated is also recorded as the current one.
			if (retVal == true)
				ipCompanionActivated_ = companion;
			break;
		}
		
		// checking return value...
		if (retVal == false) {
			// cannot select device - warning user...
	        if (logger_ != null)
	        	logger_.warn("Failed to select / activate IP companion with IP address `" + ipAddress + "' ! Is it on the network ?");
		}
		
		// returning...
		return retVal;
	}

	public boolean pclUtilsActivateIpCompanionByMacAddress(String macAddress) {
        ipCompanionActivated_ = null;

        // getting companions...
		PclUtilsIpCompanion[] companions = pclUtilsGetIpCompanions();
		if (companions == null)
			return false;
		boolean retVal = false;
		for (PclUtilsIpCompanion companion : companions) {
			// checking MAC address...
			if (companion.getDeviceMacAddress().equalsIgnoreCase(macAddress) == false)
				continue;
			// MAC address OK - checking if device is activated...
			if (companion.isDeviceActivated() == true)
				// OK has already been activated...
				retVal = true;
			else 
				// activating device...
				retVal = pclUtilsActivateIpCompanion(companion);
			if (retVal == true)
				ipCompanionActivated_ = companion;
			break;
		}
		
		// checking return value...
		if (retVal == false) {
			// cannot select device - warning user...
	        if (logger_ != null)
	        	logger_.warn("Failed to select / activate IP companion with MAC address `" + macAddress + "' ! Is it on the network ?");
		}
		
		// returning...
		return retVal;
	}

	public boolean pclUtilsActivateIpCompanionByName(String name) {
        ipCompanionActivated_ = null;

        // getting companions...
		PclUtilsIpCompanion[] companions = pclUtilsGetIpCompanions();
		if (companions == null)
			return false;
		boolean retVal = false;
		for (PclUtilsIpCompanion companion : companions) {
			// checking name...
			if (companion.getDeviceName().equalsIgnoreCase(name) == false)
				continue;
			// name OK - checking if device is activated...
			if (companion.isDeviceActivated() == true)
				// OK has already been activated...
				retVal = true;
			else 
				// activating device...
				retVal = pclUtilsActivateIpCompanion(companion);
			if (retVal == true)
				ipCompanionActivated_ = companion;
			break;
		}
		
		// checking return value...
		if (retVal == false) {
			// cannot select device - warning user...
	        if (logger_ != null)
	        	logger_.warn("Failed to select / activate IP companion `" + name + "' ! Is it on the network ?");
		}
		
		// returning...
		return retVal;
	}
	
	
	//////////////////////////
	// ABSTRACT METHODS
	//////////////////////////
	public abstract String pclUtilsIpCompanionToPclFormat(PclUtilsIpCompanion companion);	
	public abstract PclUtilsIpCompanion pclUtilsIpCompanionFromPclFormat(String companion);

	public abstract PclUtilsBtCompanion[] pclUtilsGetBtCompanions();
	public abstract PclUtilsUsbCompanion[] pclUtilsGetUsbCompanions();
	public abstract PclUtilsRs232Companion[] pclUtilsGetRs232Companions();
	public abstract PclUtilsIpCompanion[] pclUtilsGetIpCompanions();
	
	public abstract boolean pclUtilsActivateBtCompanion(String address);
	public abstract boolean pclUtilsActivateUsbCompanion(String port);
	public abstract boolean pclUtilsActivateUsbCompanion(PclUtilsUsbCompanion companion);
	public abstract boolean pclUtilsActivateRs232Companion(String port);
	public abstract boolean pclUtilsActivateRs232Companion(PclUtilsRs232Companion companion);
	public abstract boolean pclUtilsActivateIpCompanion(PclUtilsIpCompanion companion);
	
	public abstract boolean pclUtilsGetActivatedCompanion(StringBuffer sbCompanion, PclMediaTypes[] pclMediaType);

}
