package com.alnolix.fr.jc3api;

import java.util.Hashtable;

import org.apache.log4j.Logger;

/** Help class to build a JC3ApiInterface of the user's choice */
public class JC3ApiInterfaceBuilder implements JC3ApiConstants {

	/* -- Constants -- */

	/** C3Net local media */
	protected static final String MEDIA_BLUETOOTH = "Bluetooth";
	/**
	 * Media names are appended to the interface names below and only appear in log messages.
	 */
	protected static final String MEDIA_IP        = "IP";
	protected static final String MEDIA_USB       = "USB";
	protected static final String MEDIA_WIFI      = "Wifi";

	/** Interface names */
	protected static final String WITH_PCL                             = "(with PCL)";
	protected static final String INTERFACE_C3NET_LOCAL                = "C3Net Local";
	protected static final String INTERFACE_C3NET_LOCAL_BLUETOOTH      = INTERFACE_C3NET_LOCAL + " " + MEDIA_BLUETOOTH;
	protected static final String INTERFACE_C3NET_LOCAL_IP             = INTERFACE_C3NET_LOCAL + " " + MEDIA_IP;
	protected static final String INTERFACE_C3NET_LOCAL_USB_PCL        = INTERFACE_C3NET_LOCAL + " " + MEDIA_USB + " " + WITH_PCL;
	protected static final String INTERFACE_C3NET_LOCAL_WIFI           = INTERFACE_C3NET_LOCAL + " " + MEDIA_WIFI;
	protected static final String INTERFACE_C3NET_LOCAL_WIFI_PCL       = INTERFACE_C3NET_LOCAL_WIFI + " " + WITH_PCL;
	protected static final String INTERFACE_C3NET_REMOTE               = "C3Net Remote";
	protected static final String INTERFACE_C3NET_REMOTE_BLUETOOTH     = INTERFACE_C3NET_REMOTE + " " + MEDIA_BLUETOOTH;
	protected static final String INTERFACE_C3NET_REMOTE_IP            = INTERFACE_C3NET_REMOTE + " " + MEDIA_IP;
	protected static final String INTERFACE_C3NET_REMOTE_USB_PCL       = INTERFACE_C3NET_REMOTE + " " + MEDIA_USB + " " + WITH_PCL;
	protected static final String INTERFACE_C3NET_REMOTE_WIFI          = INTERFACE_C3NET_REMOTE + " " + MEDIA_WIFI;
	protected static final String INTERFACE_C3NET_REMOTE_WIFI_PCL      = INTERFACE_C3NET_REMOTE_WIFI + " " + WITH_PCL;
	protected static final String INTERFACE_C3_SIMULATOR               = "C3 Simulator";

	/* -- Members -- */

	/** Interface name */
	protected String interfaceName_;

	/** JC3Api callbacks */
	protected JC3ApiInterface.JC3ApiCallbacks callbacks_;

	/** JC3Api Params builder */
	protected JC3ApiParamsBuilder paramsBuilder_;

	/** Logger */
	protected Logger logger_;

	/** IP address of the terminal */
	protected String terminalIpAddress_;

	/** JC3Api interface factory */
	protected JC3ApiInterfaceFactory factory_;

	/** C3 config file contents */
	protected Hashtable<String, String> c3configContents_;

	/* -- Methods -- */

	/**
	 * Create and set up a C3Net Local JC3ApiInterface
	 *
	 * @return JC3ApiInterfaceBuilder to finish JC3ApiInterface set up
	 */
	public static JC3ApiInterfaceBuilder c3NetLocal() {
		// The driver folder depends on the OS. On any other OS, null is passed to
		// withC3NetLocal().
		JC3ApiInterfaceBuilder retVal = new JC3ApiInterfaceBuilder(INTERFACE_C3NET_LOCAL);
		String c3NetFolder = null;

		// The factory is an inner instance of this builder and reads its fields only at build(),
		// so setters called after this point still take effect.
		retVal.factory_ = retVal.new JC3ApiInterfaceNetFactory();

		if (JC3ApiUtils.isOsWindows()) {
			c3NetFolder = "C:\\Program Files\\Ingenico\\C3Driver\\bin";
		} else if (JC3ApiUtils.isOsLinux()) {
			c3NetFolder = "/opt/ingenico/c3driver/bin";
		} else if (JC3ApiUtils.isOsMac()) {
			c3NetFolder = "/usr/local/ingenico/c3driver";
		}

		retVal.paramsBuilder_.withC3NetLocal(c3NetFolder);
		return retVal;
	}

	/**
	 * Create and set up a C3Net Local (with PCL) Bluetooth JC3ApiInterface
	 *
	 * @param pclIpAddress PCL IP address
	 * @return JC3ApiInterfaceBuilder to finish JC3ApiInterface set up
	 */
	public static JC3ApiInterfaceBuilder c3NetLocalBluetooth(String pclIpAddress) {
		JC3ApiInterfaceBuilder retVal = c3NetLocal();

		retVal.interfaceName_ = INTERFACE_C3NET_LOCAL_BLUETOOTH;
		// Local Bluetooth and USB variants point the terminal address at loopback and give the PCL
		// port "9599". Remote variants use "9518".
		retVal.setTerminalIpAddress("127.0.0.1");
		retVal.paramsBuilder_.withPclBT(pclIpAddress, "9599");

		return retVal;
	}

	/**
	 * Create and set up a C3Net Local (with PCL) USB JC3ApiInterface
	 *
	 * @param pclIpAddress PCL IP address
	 * @return JC3ApiInterfaceBuilder to finish JC3ApiInterface set up
	 */
	public static JC3ApiInterfaceBuilder c3NetLocalUsbPcl(String pclIpAddress) {
		JC3ApiInterfaceBuilder retVal = c3NetLocal();

		retVal.interfaceName_ = INTERFACE_C3NET_LOCAL_USB_PCL;
		retVal.setTerminalIpAddress("127.0.0.1");
		retVal.paramsBuilder_.withPclUSB(pclIpAddress, "9599");

		return retVal;
	}

	/**
	 * Create and set up a C3Net Local (with PCL) USB S5 JC3ApiInterface
	 *
	 * @param pclIpAddress PCL IP address
	 * @return JC3ApiInterfaceBuilder to finish JC3ApiInterface set up
	 */
	public static JC3ApiInterfaceBuilder c3NetS5(String pclIpAddress) {
		// Same as c3NetLocalUsbPcl(), kept under this name.
		return c3NetLocalUsbPcl(pclIpAddress);
	}

	/**
	 * Create and set up a C3Net Local IP JC3ApiInterface
	 *
	 * @param ipAddress IP address
	 * @return JC3ApiInterfaceBuilder to finish JC3ApiInterface set up
	 */
	public static JC3ApiInterfaceBuilder c3NetLocalIP(String ipAddress) {
		JC3ApiInterfaceBuilder retVal = c3NetLocal();

		retVal.interfaceName_ = INTERFACE_C3NET_LOCAL_IP;
		retVal.setTerminalIpAddress(ipAddress);

		return retVal;
	}

	/**
	 * Create and set up a C3Net Local (with PCL) Wifi JC3ApiInterface
	 *
	 * @param pclIpAddress PCL IP address
	 * @param terminalIpAddress Terminal IP address
	 * @return JC3ApiInterfaceBuilder to finish JC3ApiInterface set up
	 */
	public static JC3ApiInterfaceBuilder c3NetLocalWifiPcl(String pclIpAddress, String terminalIpAddress) {
		// Builds on c3NetLocalIP() so that the terminal address is already set; only the name and
		// PCL parameters change.
		JC3ApiInterfaceBuilder retVal = c3NetLocalIP(terminalIpAddress);

		retVal.interfaceName_ = INTERFACE_C3NET_LOCAL_WIFI_PCL;
		retVal.paramsBuilder_.withPclIP(pclIpAddress);

		return retVal;
	}

	/**
	 * Create and set up a C3Net Remote (with PCL) Bluetooth JC3ApiInterface
	 *
	 * @param pclIpAddress PCL IP address
	 * @return JC3ApiInterfaceBuilder to finish JC3ApiInterface set up
	 */
	public static JC3ApiInterfaceBuilder c3NetRemoteBluetooth(String pclIpAddress) {
		// Remote Bluetooth passes loopback as the remote C3Net address. The terminal address is
		// not set, so build() does not call setTerminalIpAddress() unless the caller sets one.
		JC3ApiInterfaceBuilder retVal = c3NetRemoteIP("127.0.0.1");

		retVal.interfaceName_ = INTERFACE_C3NET_REMOTE_BLUETOOTH;
		retVal.paramsBuilder_.withPclBT(pclIpAddress, "9518");

		return retVal;
	}

	/**
	 * Create and set up a C3Net Remote (with PCL) S3 JC3ApiInterface
	 *
	 * @param pclIpAddress PCL IP address
	 * @return JC3ApiInterfaceBuilder to finish JC3ApiInterface set up
	 */
	public static JC3ApiInterfaceBuilder c3NetS3(String pclIpAddress) {
		// Same as c3NetRemoteBluetooth().
		return c3NetRemoteBluetooth(pclIpAddress);
	}

	/**
	 * Create and set up a C3Net with PCL USB JC3ApiInterface
	 *
	 * @param pclIpAddress PCL IP address
	 * @return JC3ApiInterfaceBuilder to finish JC3ApiInterface set up
	 */
	public static JC3ApiInterfaceBuilder c3NetRemoteUsbPcl(String pclIpAddress) {
		JC3ApiInterfaceBuilder retVal = c3NetRemoteIP("127.0.0.1");

		retVal.interfaceName_ = INTERFACE_C3NET_REMOTE_USB_PCL;
		retVal.paramsBuilder_.withPclUSB(pclIpAddress, "9518");

		return retVal;
	}

	/**
	 * Create and set up a C3Net with PCL (USB) S2 JC3ApiInterface
	 *
	 * @param pclIpAddress PCL IP address
	 * @return JC3ApiInterfaceBuilder to finish JC3ApiInterface set up
	 */
	public static JC3ApiInterfaceBuilder c3NetS2(String pclIpAddress) {
		// Same as c3NetRemoteUsbPcl().
		return c3NetRemoteUsbPcl(pclIpAddress);
	}

	/**
	 * Create and set up a C3Net with PCL (USB) S4 JC3ApiInterface
	 *
	 * @param pclIpAddress PCL IP address
	 * @return JC3ApiInterfaceBuilder to finish JC3ApiInterface set up
	 */
	public static JC3ApiInterfaceBuilder c3NetS4(String pclIpAddress) {
		// S4 is built exactly like S2.
		return c3NetS2(pclIpAddress);
	}

	/**
	 * Create and set up a C3Net Remote IP JC3ApiInterface
	 *
	 * @param ipAddress IP address
	 * @return JC3ApiInterfaceBuilder to finish JC3ApiInterface set up
	 */
	public static JC3ApiInterfaceBuilder c3NetRemoteIP(String ipAddress) {
		// The address goes only into the params here. Unlike the local variants,
		// terminalIpAddress_ is left null.
		JC3ApiInterfaceBuilder retVal = new JC3ApiInterfaceBuilder(INTERFACE_C3NET_REMOTE_IP);

		retVal.factory_ = retVal.new JC3ApiInterfaceNetFactory();

		retVal.paramsBuilder_.withC3NetRemote(ipAddress);
		return retVal;
	}

	/**
	 * Create and set up a C3Net Remote IP S1 JC3ApiInterface
	 *
	 * @param ipAddress IP address
	 * @return JC3ApiInterfaceBuilder to finish JC3ApiInterface set up
	 */
	public static JC3ApiInterfaceBuilder c3NetS1(String ipAddress) {
		return c3NetRemoteIP(ipAddress);
	}

	/**
	 * Create and set up a C3Net Remote (with PCL) Wifi JC3ApiInterface
	 *
	 * @param pclIpAddress PCL IP address
	 * @param terminalIpAddress Terminal IP address
	 * @return JC3ApiInterfaceBuilder to finish JC3ApiInterface set up
	 */
	public static JC3ApiInterfaceBuilder c3NetRemoteWifiPcl(String pclIpAddress, String terminalIpAddress) {
		JC3ApiInterfaceBuilder retVal = c3NetRemoteIP(terminalIpAddress);

		retVal.interfaceName_ = INTERFACE_C3NET_REMOTE_WIFI_PCL;
		retVal.paramsBuilder_.withPclIP(pclIpAddress);

		return retVal;
	}

	/**
	 * Create and set up a simulator
	 *
	 * @return JC3ApiInterfaceBuilder to finish JC3ApiInterface set up
	 */
	public static JC3ApiInterfaceBuilder c3Simulator() {
		JC3ApiInterfaceBuilder retVal = new JC3ApiInterfaceBuilder(INTERFACE_C3_SIMULATOR);
		// The simulator receives no C3Net parameters, and its factory ignores terminalIpAddress_.
		retVal.factory_ = retVal.new JC3ApiInterfaceSimFactory();
		return retVal;
	}

	/**
	 * Start to build a JC3ApiInterface
	 *
	 * @param interfaceName Name of the interface to build
	 */
	protected JC3ApiInterfaceBuilder(String interfaceName) {
		// factory_ is only set by the static methods above. A builder made through this
		// constructor must have factory_ set before build(), or build() throws
		// NullPointerException.
		interfaceName_ = interfaceName;
		callbacks_ = null;
		paramsBuilder_ = new JC3ApiParamsBuilder();
		logger_ = null;
		terminalIpAddress_ = null;
		factory_ = null;
		c3configContents_ = null;
	}

	/**
	 * Set callbacks
	 *
	 * @param callbacks Callbacks to set
	 * @return JC3ApiInterfaceBuilder to finish interface set up
	 */
	public JC3ApiInterfaceBuilder setCallbacks(JC3ApiInterface.JC3ApiCallbacks callbacks) {
		callbacks_ = callbacks;
		return this;
	}

	/**
	 * Set logger
	 *
	 * @param logger Logger to set
	 * @return JC3ApiInterfaceBuilder to finish interface set up
	 */
	public JC3ApiInterfaceBuilder setLogger(Logger logger) {
		logger_ = logger;
		return this;
	}

	/**
	 * Set terminal IP address
	 *
	 * @param ipAddress Terminal IP address to set
	 * @return JC3ApiInterfaceBuilder to finish interface set up
	 */
	public JC3ApiInterfaceBuilder setTerminalIpAddress(String ipAddress) {
		terminalIpAddress_ = ipAddress;
		return this;
	}

	/**
	 * Set messages to be displayed in french
	 *
	 * @return JC3ApiInterfaceBuilder to finish interface set up
	 */
	public JC3ApiInterfaceBuilder setMessagesInFrench() {
		paramsBuilder_.withFrenchMessages();
		return this;
	}

	/**
	 * Set C3 config file contents
	 *
	 * @param c3configContents C3 config file contents to set
	 * @return JC3ApiInterfaceBuilder to finish interface set up
	 */
	public JC3ApiInterfaceBuilder setC3ConfigContents(Hashtable<String, String> c3configContents) {
		c3configContents_ = c3configContents;
		return this;
	}

	/**
	 * Set messages to be displayed in English
	 *
	 * @return JC3ApiInterfaceBuilder to finish interface set up
	 */
	public JC3ApiInterfaceBuilder setMessagesInEnglish() {
		paramsBuilder_.withEnglishMessages();
		return this;
	}

	/**
	 * Get current params of JC3ApiInterfaceBuilder
	 *
	 * @return Current params of JC3ApiInterfaceBuilder
	 */
	public JC3ApiParams getParams() {
		return paramsBuilder_.getParams();
	}

	/**
	 * Run JC3ApiInterface build
	 *
	 * @return JC3ApiInterface, or null in case of failure
	 */
	public JC3ApiInterfaceLite build() {
		// The interface name and params are logged only when a logger was given and creation
		// succeeded.
		JC3ApiInterfaceLite retVal = factory_.create();
		if (retVal != null && logger_ != null) {
			logger_.info(interfaceName_ + " interface created");
			retVal.getFullInterface().getParams().dumpToLog(logger_, false);
		}
		return retVal;
	}

	/** Interface to help build the interface of the user choice */
	protected interface JC3ApiInterfaceFactory {
		/**
		 * Create the JC3ApiInterface
		 *
		 * @return JC3ApiInterface
		 */
		public JC3ApiInterfaceLite create();
	}

	/** Factory for net-based interfaces (C3Agent local, S1, S2, S3, S4, S5, ...) */
	private class JC3ApiInterfaceNetFactory implements JC3ApiInterfaceFactory {

		/**
		 * Create the JC3ApiInterface
		 *
		 * @return JC3ApiInterface
		 */
		public JC3ApiInterfaceLite create() {
			JC3ApiInterface retVal = null;
			// Without a logger, the log4j properties file name is set through getParams() before
			// the interface is constructed.
			if (logger_ == null) {
				getParams().setLog4jProperties("jc3api-log4j.properties");
				retVal = new JC3ApiInterfaceNet(callbacks_, getParams());
			} else {
				retVal = new JC3ApiInterfaceNet(callbacks_, getParams(), logger_);
			}

			if (terminalIpAddress_ != null) {
				// The terminal port is always "9599", for local and remote variants alike. It is
				// applied only when a terminal address was set, by a static method or by the
				// caller.
				retVal.setTerminalIpAddress(terminalIpAddress_, "9599");
			}
			return retVal;
		}
	}

	/** Factory for simulator interface */
	private class JC3ApiInterfaceSimFactory implements JC3ApiInterfaceFactory {

		/**
		 * Create the JC3ApiInterface
		 *
		 * @return JC3ApiInterface
		 */
		public JC3ApiInterfaceLite create() {
			// The simulator factory takes the same logger choice as the net factory but never uses
			// terminalIpAddress_.
			if (logger_ == null) {
				getParams().setLog4jProperties("jc3api-log4j.properties");
				return new JC3ApiInterfaceSim(callbacks_, getParams());
			} else {
				return new JC3ApiInterfaceSim(callbacks_, getParams(), logger_);
			}
		}
	}
}
