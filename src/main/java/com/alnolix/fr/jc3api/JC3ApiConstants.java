package com.alnolix.fr.jc3api;

import com.alnolix.de.jutils.ByteBuffer;
import com.alnolix.fr.jc3api.pclapi.PclApiBcrSettings;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Constant declarations for error codes, C3 configuration keys, display and key codes, C3 interface
 * names, and the parameter names and default values used by the API.
 */
public interface JC3ApiConstants
{
    /**
     * Interface fields are implicitly public static final, and these constant values are inlined
     * into the classes that use them. A changed value reaches callers only after they are
     * recompiled.
     */
    int C3A_ERR_MAIN							= 1000 ;
  

    /**
     * Each error code is this base plus an offset, e.g. 1000 + 200 = 1200. Offsets 200–206 are
     * general, 220–221 are PCL, 240–241 are C3 and 260–266 are C3NET.
     */
    int C3A_ERR_INTERNAL_EXCEPTION = C3A_ERR_MAIN + 200;
    int C3A_ERR_BAD_C3API_EXTENDED_MODE = C3A_ERR_MAIN + 201;

    int C3A_ERR_MISSING_METHOD_PARAMETER = C3A_ERR_MAIN + 202;
    int C3A_ERR_INVALID_METHOD_PARAMETER = C3A_ERR_MAIN + 203;
    int C3A_ERR_INVALID_CONFIG_PARAMETER = C3A_ERR_MAIN + 204;

    int C3A_ERR_BATTERY_LEVEL_TOO_LOW = C3A_ERR_MAIN + 205;
    int C3A_ERR_BATTERY_LEVEL_FAILED = C3A_ERR_MAIN + 206;

    int C3A_ERR_C3NET_CONNECT_TIMEOUT = C3A_ERR_MAIN + 260;
    int C3A_ERR_C3NET_CONNECT_REFUSED = C3A_ERR_MAIN + 261;
    int C3A_ERR_C3NET_READ_TIMEOUT = C3A_ERR_MAIN + 262;
    int C3A_ERR_C3NET_WRITE_TIMEOUT = C3A_ERR_MAIN + 263;
    int C3A_ERR_C3NET_SESSION_NOT_CONFIRMED = C3A_ERR_MAIN + 265;
    int C3A_ERR_C3NET_SESSION_CLOSED_BY_PEER = C3A_ERR_MAIN + 266;
    /**
     * This is declared after 265 and 266 but has the value 1264. Codes in this block are not in
     * numeric order, so check for a collision before adding one.
     */
    int C3A_ERR_C3NET_PROTOCOL_ERROR = C3A_ERR_MAIN + 264;

    int C3A_ERR_PCL_DEVICE_SELECTION_FAILED = C3A_ERR_MAIN + 220;
    int C3A_ERR_PCL_START_FAILED = C3A_ERR_MAIN + 221;

    int C3A_ERR_C3_LOCK_FAILED = C3A_ERR_MAIN + 240;
    int C3A_ERR_C3_START_FAILED = C3A_ERR_MAIN + 241;

	/**
	 * These return codes start at 0 and are numbered separately from the C3A_ERR codes above,
	 * which start at 1200.
	 */
	int C3NET_RET_OK                        = 0;
	int C3NET_RET_KO                        = 1;
	int C3NET_RET_CONNECT_TIMEOUT           = 2;
	int C3NET_RET_CONNECT_REFUSED           = 3;
	int C3NET_RET_READ_TIMEOUT              = 4;
	int C3NET_RET_WRITE_TIMEOUT             = 5;
	int C3NET_RET_CONN_CLOSEDBYPEER         = 6;
	int C3NET_RET_CONN_ABORTEDBYPEER        = 7;
    
	int C3NET_RET_CONN_ACCEPTED_NOTCONFIRMED = 8;

	/**
	 * The extended command size is 1024, against 384 for the standard one.
	 */
	int C3CMDE_SIZE = 384;

	int C3CMDE_EXTENDED_SIZE = 1024;
    

    String C3CONFIG = "c3config";

    String  	C3CONFIG_T					= "C3CONFIG_T";
    String  	C3CONFIG_REPOS_1			= "REPOS_1";
    String  	C3CONFIG_REPOS_2			= "REPOS_2";
    String  	C3CONFIG_AXIS_COM			= "AXIS_COM";
    String  	C3CONFIG_SSL_MODE			= "SSL_MODE";
			//C3 SSL mode
    String      C3CONFIG_CODE_LANGUE        = "CODE_LANGUE";
    
    int C3DSP_WAIT_NONE         = 0X0000;
    int C3DSP_WAIT_KEY         = 0X0001;
    int C3DSP_WAIT_1SEC         = 0X0002;
    int C3DSP_WAIT_ANN         = 0X0082;
    int C3DSP_WAIT_VAL         = 0X0081;
    int C3DSP_WAIT_COR         = 0X0084;
    /**
     * The wait flags all carry the 0x80 bit, so combining them keeps only the low bits distinct:
     * ANN|VAL is 0x83, COR|VAL is 0x85 and all three together give 0x87.
     */
    int C3DSP_WAIT_VAL_ANN     = (C3DSP_WAIT_ANN | C3DSP_WAIT_VAL);
    int C3DSP_WAIT_VAL_COR     = (C3DSP_WAIT_COR | C3DSP_WAIT_VAL);
    int C3DSP_WAIT_VAL_ANN_COR = (C3DSP_WAIT_ANN | C3DSP_WAIT_COR | C3DSP_WAIT_VAL);
    int C3DSP_WAIT_NUM          = 0x0088;
    int C3DSP_BREAKABLE         = 0x00C2;

    int C3DSP_IMG_BLOCK		  = 0X0006;
    int C3DSP_IMG_BLOCK_END	  = 0X0005;
    int C3DSP_IMG_TYPE		  = 0X0007;

	String C3INTERFACE_C3NET = "C3NET";
	String C3INTERFACE_C3NET_UK = "C3NET-UK";
	String C3INTERFACE_C3SIM = "C3SIM";
	String C3INTERFACE_C3SIM_UK = "C3SIM-UK";
	String C3INTERFACE_C3DLL = "C3DLL";
	String C3INTERFACE_CONCERT = "CONCERT";
	String C3INTERFACE_PCL_PAYMENT = "PCL PAYMENT";
    
    String C3LOCK_PCL_STARTED = "PCL_STARTED";
    String C3LOCK_TPV_RUNNING = "TPV_";
    
    /**
     * Key codes are character values: 'C' is 0x43, 'A' is 0x41 and 'E' is 0x45, while validation
     * is the control value 0x12.
     */
    int C3KEY_NOKEY = 'C';

    int C3KEY_VALIDATION = 0x12;
    int C3KEY_CANCELLATION = 'A';
    int C3KEY_CORRECTION = 'E';

    /**
     * Digit keys are the characters '0' to '9' (0x30–0x39), so subtracting C3KEY_NUMERIC_0 from a
     * key code gives its digit value.
     */
    int C3KEY_NUMERIC_0 = '0';
    int C3KEY_NUMERIC_1 = '1';
    int C3KEY_NUMERIC_2 = '2';
    int C3KEY_NUMERIC_3 = '3';
    int C3KEY_NUMERIC_4 = '4';
    int C3KEY_NUMERIC_5 = '5';
    int C3KEY_NUMERIC_6 = '6';
    int C3KEY_NUMERIC_7 = '7';
    int C3KEY_NUMERIC_8 = '8';
    int C3KEY_NUMERIC_9 = '9';
    
    String C3KEY_TERMINAL_VALIDATION = "VAL";
    String C3KEY_TERMINAL_CANCELLATION = "CAN";
    String C3KEY_TERMINAL_CORRECTION = "COR";

    String C3KEY_TERMINAL_DOT = ".";
    
    String C3KEY_TERMINAL_F1 = "F1";
    String C3KEY_TERMINAL_F2 = "F2";
    String C3KEY_TERMINAL_F3 = "F3";
    String C3KEY_TERMINAL_F4 = "F4";

    
    /**
     * Every parameter value below is a string, numbers and booleans included. A default must parse
     * the same way as a configured value would.
     */
    String C3PARAM_LOG4J_LEVEL = "jc3api.log4j.level";
	String C3PARAM_LOG4J_LEVEL_ALL = "ALL";

	String C3PARAM_ENCODING = "jc3api.encoding";
	String C3PARAM_ENCODING_US_ASCII = "US-ASCII";
	String C3PARAM_ENCODING_ISO_8859_1 = "ISO-8859-1";
	String C3PARAM_ENCODING_ISO_8859_2 = "ISO-8859-2";
	String C3PARAM_ENCODING_ISO_8859_3 = "ISO-8859-3";
	String C3PARAM_ENCODING_ISO_8859_4 = "ISO-8859-4";
	String C3PARAM_ENCODING_ISO_8859_5 = "ISO-8859-5";
	String C3PARAM_ENCODING_ISO_8859_7 = "ISO-8859-7";
	String C3PARAM_ENCODING_UTF_8 = "UTF-8";
	String C3PARAM_ENCODING_AUTO = "AUTO";
    
    String C3PARAM_C3OPER_CLASS = "jc3api.c3oper.class";

	String  C3PARAM_C3_TYPE					= "jc3api.c3.type";
	/**
	 * This has the same value as C3PARAM_C3_TYPE_C3DRIVER but is a separate literal, so changing
	 * either one leaves the other as it was.
	 */
	String  C3PARAM_C3_TYPE_DEFAULT				= "c3driver";
	String  C3PARAM_C3_TYPE_C3DRIVER			= "c3driver";
	String  C3PARAM_C3_TYPE_C3I					= "c3i";
	String  C3PARAM_C3_TYPE_C3I_UK				= "c3i-uk";
	String  C3PARAM_C3_TYPE_C3I_ES				= "c3i-es";
    String  C3PARAM_C3_TYPE_C3I_WW              = "c3i-ww";
	String  C3PARAM_C3_TYPE_STANDALONE			= "standalone";
	
	String C3PARAM_BATTERY_LEVELMIN = "jc3api.battery.levelmin";
	/**
	 * The default equals the no-check value "0", not the recommended "12".
	 */
	String C3PARAM_BATTERY_LEVELMIN_DEFAULT = "0";
	String C3PARAM_BATTERY_LEVELMIN_PRECONISATION = "12";
	String C3PARAM_BATTERY_LEVELMIN_NOCHECK = "0";

	// jc3api.concert.xxx
	String C3PARAM_CONCERT_PROTOCOL = "jc3api.concert.protocol";
	/**
	 * The default matches C3PARAM_CONCERT_PROTOCOL_E.
	 */
	String C3PARAM_CONCERT_PROTOCOL_DEFAULT = "E";
	String C3PARAM_CONCERT_PROTOCOL_6 = "6";
	String C3PARAM_CONCERT_PROTOCOL_5 = "5";
	String C3PARAM_CONCERT_PROTOCOL_E = "E";
	String C3PARAM_CONCERT_PROTOCOL_E_EXT = "E+";

	String C3PARAM_CONCERT_ADDRESS = "jc3api.concert.address";
	String C3PARAM_CONCERT_ADDRESS_DEFAULT = "tcpa:127.0.0.1:9599";
	
	String C3PARAM_CONCERT_TIMEOUT = "jc3api.concert.timeout";
	String C3PARAM_CONCERT_TIMEOUT_DEFAULT = "180000";
		// 3 minutes
	String C3PARAM_CONCERT_TIMEOUT_CONNECT = "jc3api.concert.timeout.connect";
	String C3PARAM_CONCERT_TIMEOUT_CONNECT_DEFAULT = "20000";
		// 20 seconds
    
    // jc3api.concurrency.xxx
	String C3PARAM_CONCURRENCY_TCPPORT = "jc3api.concurrency.tcpport";
	String C3PARAM_CONCURRENCY_TCPPORT_DEFAULT = "12050";
    
	String C3PARAM_CONCURRENCY_WAITINGFORDEVICETIMEOUT = "jc3api.concurrency.waitingfordevicetimeout";
	/**
	 * The default matches the _1000 value.
	 */
	String C3PARAM_CONCURRENCY_WAITINGFORDEVICETIMEOUT_DEFAULT = "1000";
	String C3PARAM_CONCURRENCY_WAITINGFORDEVICETIMEOUT_0 = "0";
	String C3PARAM_CONCURRENCY_WAITINGFORDEVICETIMEOUT_1000 = "1000";

	// jc3api.c3dll.xxx
	String C3PARAM_C3DLL_COMPONENT = "jc3api.c3dll.component";
	String C3PARAM_C3DLL_COMPONENT_DEFAULT = "c3driverdll";
	
	String C3PARAM_C3DLL_PATH = "jc3api.c3dll.path";
	/**
	 * This is the same directory as the Windows C3NET bin path. The Linux default here matches the
	 * C3NET lib path rather than its bin path.
	 */
	String C3PARAM_C3DLL_PATH_DEFAULT_WINDOWS = "C:\\Program Files\\Ingenico\\C3Driver\\bin";
	String C3PARAM_C3DLL_PATH_DEFAULT_LINUX = "/opt/ingenico/c3driver/lib";
	String C3PARAM_C3DLL_PATH_DEFAULT_MAC = "/usr/local/ingenico/c3driver";
	
	String C3PARAM_C3DLL_APIVERSION = "jc3api.c3dll.apiversion";
	String C3PARAM_C3DLL_APIVERSION_DEFAULT = "1";
	
	String C3PARAM_C3DLL_STARTDIR = "jc3api.c3dll.startdir";
	String C3PARAM_C3DLL_STARTDIR_DEFAULT = ".";
	
	// jc3api.c3emb.xxx
	String C3PARAM_C3EMB_FILES_DIR = "jc3api.c3emb.files.dir";
	String C3PARAM_C3EMB_FILES_DIR_DEFAULT = ".";
	
	String C3PARAM_C3EMB_FILES_UPLOAD = "jc3api.c3emb.files.upload";
	String C3PARAM_C3EMB_FILES_UPLOAD_DEFAULT = "true";
	
	String C3PARAM_C3EMB_FILES_TYPE = "jc3api.c3emb.files.type";
	String C3PARAM_C3EMB_FILES_TYPE_DEFAULT = "cfg";
	String C3PARAM_C3EMB_FILES_TYPE_CFG = "cfg";
	String C3PARAM_C3EMB_FILES_TYPE_DBG = "dbg";
	String C3PARAM_C3EMB_FILES_TYPE_ZIP = "zip";
	String C3PARAM_C3EMB_FILES_TYPE_ALL = "all";

	String C3PARAM_C3EMB_FILES_PURGE = "jc3api.c3emb.files.purge";
	String C3PARAM_C3EMB_FILES_PURGE_DEFAULT = "14";
	
	String C3PARAM_C3EMB_FILES_ZIP = "jc3api.c3emb.files.zip";
	String C3PARAM_C3EMB_FILES_ZIP_DEFAULT = "true";
	
	String C3PARAM_C3EMB_FILES_PCLFILESHARING = "jc3api.c3emb.files.pclfilesharing";
	String C3PARAM_C3EMB_FILES_PCLFILESHARING_DEFAULT = "false";
	
	String C3PARAM_C3EMB_FILES_PCLFILESHARING_TCPPORT = "jc3api.c3emb.files.pclfilesharing.tcpport";
	String C3PARAM_C3EMB_FILES_PCLFILESHARING_TCPPORT_DEFAULT = "8000";

	// jc3api.c3net.xxx
	String C3PARAM_C3NET_TIMEOUT = "jc3api.c3net.timeout";
	String C3PARAM_C3NET_TIMEOUT_DEFAULT = "180000";
		// 3 minutes
	String C3PARAM_C3NET_TIMEOUT_BEGIN = "jc3api.c3net.timeout.begin";
	String C3PARAM_C3NET_TIMEOUT_BEGIN_DEFAULT = "5000";
	// 5 seconds	
	String C3PARAM_C3NET_TIMEOUT_DOWNLOAD = "jc3api.c3net.timeout.download";
	String C3PARAM_C3NET_TIMEOUT_DOWNLOAD_DEFAULT = "600000";
 // 10 minutes
	String C3PARAM_C3NET_TIMEOUT_CONNECT = "jc3api.c3net.timeout.connect";
	String C3PARAM_C3NET_TIMEOUT_CONNECT_DEFAULT = "10000";
		// 10 seconds
	
	String C3PARAM_C3NET_RETRIES_BEGIN = "jc3api.c3net.retries.begin";
	String C3PARAM_C3NET_RETRIES_BEGIN_DEFAULT = "0";
	String C3PARAM_C3NET_RETRIES_CONNECT = "jc3api.c3net.retries.connect";
	String C3PARAM_C3NET_RETRIES_CONNECT_DEFAULT = "2";
	
	String C3PARAM_C3NET_ENQACK = "jc3api.c3net.enqack";
	String C3PARAM_C3NET_ENQACK_DEFAULT = "false";

	String C3PARAM_C3NET_ADDRESS = "jc3api.c3net.address";
	String C3PARAM_C3NET_ADDRESS_DEFAULT = "127.0.0.1:9518";
	String C3PARAM_IPADDR_LOCALHOST = "127.0.0.1";
	String C3PARAM_C3NET_TCPPORT_DEFAULT = "9518";
	
    String C3PARAM_C3NET_RS232_BLOCKSIZE = "jc3api.c3net.rs232.blocksize";
    /**
     * The default matches the 1024 option, the largest of the three listed sizes.
     */
    String C3PARAM_C3NET_RS232_BLOCKSIZE_DEFAULT = "1024";
    String C3PARAM_C3NET_RS232_BLOCKSIZE_1024 = "1024";
    String C3PARAM_C3NET_RS232_BLOCKSIZE_512 = "512";
    String C3PARAM_C3NET_RS232_BLOCKSIZE_240 = "240";

    String C3PARAM_C3NET_PRINTTICKET_FILE = "jc3api.c3net.printticket.file";
    String C3PARAM_C3NET_PRINTTICKET_FILE_DEFAULT = "true";
	
	String C3PARAM_C3NET_PATH_BIN = "jc3api.c3net.path.bin";
	String C3PARAM_C3NET_PATH_BIN_DEFAULT_WINDOWS = "C:\\Program Files\\Ingenico\\C3Driver\\bin";
	String C3PARAM_C3NET_PATH_BIN_DEFAULT_LINUX = "/opt/ingenico/c3driver/bin";
	String C3PARAM_C3NET_PATH_BIN_DEFAULT_MAC = "/usr/local/ingenico/c3driver";
	
	String C3PARAM_C3NET_PATH_LIB = "jc3api.c3net.path.lib";
	String C3PARAM_C3NET_PATH_LIB_DEFAULT_LINUX = "/opt/ingenico/c3driver/lib";
	String C3PARAM_C3NET_PATH_LIB_DEFAULT_MAC = "/usr/local/ingenico/c3driver";
	
	String C3PARAM_C3NET_STARTDIR = "jc3api.c3net.startdir";
	String C3PARAM_C3NET_STARTDIR_DEFAULT = ".";
	String C3PARAM_C3NET_STARTDIR_DEFAULT_ANDROID_C3I = "/sdcard/com.alnolix.c3";
	String C3PARAM_C3NET_STARTDIR_DEFAULT_ANDROID_C3D = "/sdcard/com.alnolix.c3driver";
	
	String C3PARAM_C3NET_STARTBEFORE = "jc3api.c3net.startbefore";
	String C3PARAM_C3NET_STARTBEFORE_DEFAULT = "false";
	String C3PARAM_C3NET_STARTDELAY = "jc3api.c3net.startdelay";
	String C3PARAM_C3NET_STARTDELAY_DEFAULT = "500";
	
	String C3PARAM_C3NET_STOPAFTER = "jc3api.c3net.stopafter";
	String C3PARAM_C3NET_STOPAFTER_DEFAULT = "false";
	String C3PARAM_C3NET_STOPDELAY = "jc3api.c3net.stopdelay";
	String C3PARAM_C3NET_STOPDELAY_DEFAULT = "0";
	
	String C3PARAM_C3NET_POLLKEY_FREQUENCY = "jc3api.c3net.pollkey.frequency";
	String C3PARAM_C3NET_POLLKEY_FREQUENCY_DEFAULT = "100";
	String C3PARAM_C3NET_POLLKEY_METHOD = "jc3api.c3net.pollkey.method";
	String C3PARAM_C3NET_POLLKEY_METHOD_DEFAULT = "rxloop";
	String C3PARAM_C3NET_POLLKEY_METHOD_RXLOOP = "rxloop";
	String C3PARAM_C3NET_POLLKEY_METHOD_THREAD = "thread";
	
	String C3PARAM_C3NET_BUSY_POSDISPLAY = "jc3api.c3net.busy.posdisplay";
	/**
	 * The default is the French text, held as a literal separate from the _FR constant. The same
	 * holds for the other display defaults and the keyboard test text.
	 */
	String C3PARAM_C3NET_BUSY_POSDISPLAY_DEFAULT = "MONETIQUE OCCUPEE (INIT/TMS)";
	String C3PARAM_C3NET_BUSY_POSDISPLAY_EN = "EFT COMPONENT BUSY (INIT/TMS)";
	String C3PARAM_C3NET_BUSY_POSDISPLAY_FR = "MONETIQUE OCCUPEE (INIT/TMS)";

	String C3PARAM_C3NET_STARTBEFORE_POSDISPLAY = "jc3api.c3net.startbefore.posdisplay";
	String C3PARAM_C3NET_STARTBEFORE_POSDISPLAY_DEFAULT = "DEMARRAGE MONETIQUE";
	String C3PARAM_C3NET_STARTBEFORE_POSDISPLAY_EN = "STARTING EFT COMPONENT";
	String C3PARAM_C3NET_STARTBEFORE_POSDISPLAY_FR = "DEMARRAGE MONETIQUE";

	String C3PARAM_C3NET_STARTBEFORE_POSDISPLAY_ERR = "jc3api.c3net.startbefore.posdisplay.err";
	String C3PARAM_C3NET_STARTBEFORE_POSDISPLAY_ERR_DEFAULT = "ECHEC DEMARRAGE MONETIQUE";
	String C3PARAM_C3NET_STARTBEFORE_POSDISPLAY_ERR_EN = "FAILED TO START EFT COMPONENT";
	String C3PARAM_C3NET_STARTBEFORE_POSDISPLAY_ERR_FR = "ECHEC DEMARRAGE MONETIQUE";

	String C3PARAM_C3NET_STOPAFTER_POSDISPLAY = "jc3api.c3net.stopafter.posdisplay";
	String C3PARAM_C3NET_STOPAFTER_POSDISPLAY_DEFAULT = "ARRET MONETIQUE";
	String C3PARAM_C3NET_STOPAFTER_POSDISPLAY_EN = "STOPPING EFT COMPONENT";
	String C3PARAM_C3NET_STOPAFTER_POSDISPLAY_FR = "ARRET MONETIQUE";

	String C3PARAM_C3NET_STOPAFTER_POSDISPLAY_ERR = "jc3api.c3net.stopafter.posdisplay.err";
	String C3PARAM_C3NET_STOPAFTER_POSDISPLAY_ERR_DEFAULT = "ECHEC ARRET MONETIQUE";
	String C3PARAM_C3NET_STOPAFTER_POSDISPLAY_ERR_EN = "FAILED TO STOP EFT COMPONENT";
	String C3PARAM_C3NET_STOPAFTER_POSDISPLAY_ERR_FR = "ECHEC ARRET MONETIQUE";

	String C3PARAM_C3NET_COMMSPLUGIN = "jc3api.c3net.commsplugin";
	String C3PARAM_C3NET_COMMSPLUGIN_OBJECT = "jc3api.c3net.commsplugin.object";
	String C3PARAM_C3NET_COMMSPLUGIN_DEBUG = "jc3api.c3net.commsplugin.debug";
	String C3PARAM_C3NET_COMMSPLUGIN_DEBUG_DEFAULT = "false";

	String C3PARAM_C3NET_COMPONENT = "jc3api.c3net.component";
	String C3PARAM_C3NET_COMPONENT_DEFAULT = "c3driver_net";

	// jc3api.c3tpv.xxx
	String C3PARAM_C3TPV_FROM = "jc3api.c3tpv.from";
	String C3PARAM_C3TPV_FROM_DEFAULT = "fromc3cmde";
	String C3PARAM_C3TPV_FROM_FROMC3CMDE = "fromc3cmde";
	String C3PARAM_C3TPV_FROM_FROMFILE = "fromfile";
	String C3PARAM_C3TPV_FROM_FROMPARAMS = "fromparams";
	
	String C3PARAM_C3TPV_FROMFILE = "jc3api.c3tpv.fromfile";
	String C3PARAM_C3TPV_FROMFILE_PROPERTY = "jc3api.c3tpv.fromfile.property";

	String C3PARAM_C3TPV_FROMPARAMS = "jc3api.c3tpv.fromparams";
	
    // jc3api.c3api.extended
	String C3PARAM_C3API_EXTENDED = "jc3api.c3api.extended";
	String C3PARAM_C3API_EXTENDED_DEFAULT = "false";
	
	String C3PARAM_C3_KEYBOARDTEST_PEDDISPLAY_DEFAULT = "TEST CLAVIER";
	String C3PARAM_C3_KEYBOARDTEST_PEDDISPLAY_EN = "KEYBOARD TEST";
	String C3PARAM_C3_KEYBOARDTEST_PEDDISPLAY_FR = "TEST CLAVIER";

	/** Description of available compression mode. */
	public enum C3CompressionModes {
		/** GZIP. */
		C3_COMPRESSIONMODE_GZIP("gzip"),
		/** DEFLATE. */
		C3_COMPRESSIONMODE_DEFLATE("deflate");

		/**
		 * Assigned only by the constructor. The label also serves as the XML encoding value
		 * through C3XML_ELEMENT_MEDIA_ENCODING_GZIP and C3XML_ELEMENT_MEDIA_ENCODING_DEFLATE.
		 */
		private String mode_;

		C3CompressionModes(final String mode) {
			mode_ = mode;
		}

		/** Get mode as a label <code>String</code>. */
		public String getMode() {
			return mode_;
		}

		/** Search mode by label <code>String</code> or <code>null</code> if not found. */
		public static C3CompressionModes findMode(final String mode) {
			// A null label gets null before the loop, the same answer as an unknown label.
			if (null == mode) {
				return null;
			}
			// values() returns a new array on each call, and the search is linear over all
			// constants.
			final C3CompressionModes[] values = values();
			for (C3CompressionModes c : values) {
				// Matching is exact and case-sensitive, so "GZIP" or " gzip" returns null. Every
				// constant has a non-null label, so this equals call cannot throw.
				if (c.getMode().equals(mode)) {
					return c;
				}
			}
			return null;
		}
	}
 /* C3CompressionModes */


	/** Description of available image types. */
	public enum C3ImageTypes {
		/** BMP. */
		C3_IMAGETYPE_BMP("bmp"),
		/** PNG. */
		C3_IMAGETYPE_PNG("png"),
		/** BARCODE. */
		C3_IMAGETYPE_BARCODE("barcode"),
		/** FILE. */
		C3_IMAGETYPE_FILE("file");

		/**
		 * Assigned only by the constructor. The label also serves as the media type value for the
		 * BMP, PNG, BARCODE and FILE XML constants.
		 */
		private String type_;

		C3ImageTypes(final String type) {
			type_ = type;
		}

		/** Get type as a label <code>String</code>. */
		public String getType() {
			return type_;
		}

		/** Search type by label <code>String</code> or <code>null</code> if not found. */
		public static C3ImageTypes findType(final String type) {
			if (null == type) {
				return null;
			}
			final C3ImageTypes[] values = values();
			for (C3ImageTypes c : values) {
				// Exact, case-sensitive match: "PNG" or "Png" returns null, and the first equal
				// label wins.
				if (c.getType().equals(type)) {
					return c;
				}
			}
			return null;
		}
	}
 /* C3ImageTypes */


	/** Description of available operation strings. */
	public interface C3OperationsString {

		/** Convert Operation to right String representation. */
		public String toString(final C3Operations operation);
	}


	/** Standard implementation of operations strings. */
	public class C3OperationsStringStd implements C3OperationsString {

		@Override
		public String toString(final C3Operations operation) {

			// A null operation throws NullPointerException here; there is no fallback label.
			return operation.getLabel();
		}
	}

	/** C3Driver certificate files. */
	public static final String[] C3DRIVER_CERTS = new String[] { "C3DriverCrypt.crt", "certificat_CA.crt" };
	// Each buffer is one shared instance for every user of the interface, and final fixes only the
	// reference. The values are the ASCII control codes named by each field, for example ENQ 0x05
	// and ETB 0x17.
	public static final ByteBuffer ENQ = new ByteBuffer(0x05);
 
	public static final ByteBuffer EOT = new ByteBuffer(0x04);
 
	public static final ByteBuffer ACK = new ByteBuffer(0x06);
 
	public static final ByteBuffer NAK = new ByteBuffer(0x15);
 
	public static final ByteBuffer SOH = new ByteBuffer(0x01);
 
	public static final ByteBuffer STX = new ByteBuffer(0x02);
 
	public static final ByteBuffer ETB = new ByteBuffer(0x17);
 
	public static final ByteBuffer ETX = new ByteBuffer(0x03);
 
	// Each *_VALUES array lists the values for one parameter. Arrays are mutable, so final
	// protects only the reference, not the entries.
	public static final String[] C3PARAM_ENCODING_VALUES = {"AUTO", "ISO-8859-1", "ISO-8859-2", "ISO-8859-3", "ISO-8859-4", "ISO-8859-5", "ISO-8859-7", "US-ASCII", "UTF-8"};
	// Ordered from least to most verbose, as log4j levels are. The single-level constants (OFF and
	// DEBUG to WARN) must keep the same spelling as these entries; ALL has no constant of its own.
	public static final String[] C3PARAM_LOG4J_LEVEL_VALUES = {"OFF", "FATAL", "ERROR", "WARN", "INFO", "DEBUG", "ALL"};
	public static final String[] C3PARAM_C3_TYPE_VALUES = {"c3driver", "c3i-ww", "c3i-uk", "c3i-es", "standalone"};
	public static final String[] C3PARAM_C3EMB_FILES_TYPE_VALUES = {"dbg", "all", "zip", "cfg"};
	public static final String[] C3PARAM_C3TPV_FROM_VALUES = {"fromc3cmde", "fromfile", "fromparams"};
	public static final String[] C3PARAM_CONCERT_PROTOCOL_VALUES = { "5", "6", "E", "E+" };
	// Entries must match C3PARAM_PCLCONNECT_METHOD_POLLING and C3PARAM_PCLCONNECT_METHOD_EVENT.
	public static final String[] C3PARAM_PCLCONNECT_METHOD_VALUES = {"polling", "event"};
	// Same strings as the C3PARAM_PCLMEDIA_TYPE_* constants; RS232 is spelled "RS".
	public static final String[] C3PARAM_PCLMEDIA_TYPE_VALUES = {"USB", "RS", "BT", "IP"};
	public static final String[] C3PARAM_C3NET_POLLKEY_METHOD_VALUES = {"rxloop", "thread"};
	public static final String[] C3PARAM_C3NET_RS232_BLOCKSIZE_VALUES = {"240", "512", "1024"};

	public static final String C3PARAM_LOG4J_LEVEL_OFF = "OFF";
 
	public static final String C3PARAM_LOG4J_LEVEL_EMPTY = "";
 

	// This forward reference compiles and yields "polling" because the qualified name points at a
	// constant variable, so both values are inlined at compile time. If the polling constant
	// stopped being a compile-time constant, this field would be read before it is set and would
	// hold null.
	public static final String C3PARAM_PCLCONNECT_METHOD_DEFAULT =JC3ApiConstants.C3PARAM_PCLCONNECT_METHOD_POLLING;
	public static final String C3PARAM_PCLCONNECT_METHOD_POLLING ="polling";

	public static final String C3PARAM_PCL_STARTBEFORE_DEFAULT = "false";

	public static final String C3PARAM_PCL_STOPAFTER_DEFAULT = "false";

	public static final String C3PARAM_PCLCONNECT_TIMEOUT_DEFAULT = "15000";
 

	public static final String C3PARAM_PCL_APIVERSION_DEFAULT = "2";

	public static final String C3PARAM_PCL_PAYMENT_POSDISPLAY_DEFAULT = "OPERATION EN COURS";

	public static final String C3PARAM_PCL_STARTBEFORE_POSDISPLAY_DEFAULT = "ETABLISSEMENT COMMUNICATION";
 

	public static final String C3PARAM_PCL_STARTBEFORE_POSDISPLAY_ERR_DEFAULT = "ECHEC ETABLISSEMENT COMMUNICATION";
 
	public static final String C3PARAM_PCL_STOPAFTER_POSDISPLAY_DEFAULT = "ARRET COMMUNICATION";
 

	public static final String C3PARAM_PCL_STOPAFTER_POSDISPLAY_ERR_DEFAULT = "ECHEC ARRET COMMUNICATION";
 

	public static final String C3PARAM_PCL_USB_VIDPID_DEFAULT = "(0x0B00, 0x00A2)";
	public static final String C3PARAM_PCL_PAYMENT_POSDISPLAY_EN = "OPERATION IN PROGRESS";
	// The French texts alias the _DEFAULT strings, so editing a default also changes its _FR twin,
	// while the _EN texts stay separate literals.
	public static final String C3PARAM_PCL_PAYMENT_POSDISPLAY_FR = C3PARAM_PCL_PAYMENT_POSDISPLAY_DEFAULT;
	public static final String C3PARAM_PCL_STARTBEFORE_POSDISPLAY_EN = "ESTABLISHING COMMUNICATION";
	public static final String C3PARAM_PCL_STARTBEFORE_POSDISPLAY_ERR_EN = "FAILED TO ESTABLISH COMMUNICATION";
	public static final String C3PARAM_PCL_STARTBEFORE_POSDISPLAY_ERR_FR = C3PARAM_PCL_STARTBEFORE_POSDISPLAY_ERR_DEFAULT;
	public static final String C3PARAM_PCL_STARTBEFORE_POSDISPLAY_FR = C3PARAM_PCL_STARTBEFORE_POSDISPLAY_DEFAULT;
	public static final String C3PARAM_PCL_STOPAFTER_POSDISPLAY_EN = "STOPPING COMMUNICATION";
	public static final String C3PARAM_PCL_STOPAFTER_POSDISPLAY_ERR_EN = "FAILED TO STOP COMMUNICATION";
	public static final String C3PARAM_PCL_STOPAFTER_POSDISPLAY_ERR_FR = C3PARAM_PCL_STOPAFTER_POSDISPLAY_ERR_DEFAULT;
	public static final String C3PARAM_PCL_STOPAFTER_POSDISPLAY_FR = C3PARAM_PCL_STOPAFTER_POSDISPLAY_DEFAULT;



	/*============================================================================
	 *============================================================================
	 * JC3Api specific constants
	 *
	 *============================================================================
	 *============================================================================*/

	/** C3Driver tag for Smart Card logonto Loyalty server. */
	public static final String C3TAG_LOYALTY_SMART_CARD_DEFAULT = "DF71";
 // -- DO NOT MODIFY THIS VALUE

	/** C3Driver tag for Swipe Card logonto Loyalty server. */
	public static final String C3TAG_LOYALTY_SWIPE_CARD_CONSTANT = JC3ApiConstants.C3TAG_LOYALTY_SMART_CARD_DEFAULT;
 // -- DO NOT MODIFY THIS VALUE


	// Repeats the literal of C3TAG_LOYALTY_SMART_CARD_DEFAULT instead of referencing it. The two
	// stay equal only while both literals match.
	public static final String C3TAG_LOYALTY_DF71 = "DF71";
	public static final String C3TAG_LOYALTY_DF72 = "DF72";
	public static final String C3XML_ELEMENT_MEDIA_SIGNATURE_BEGIN = "<szSignature>";
	public static final String C3XML_ELEMENT_MEDIA_SIGNATURE_END = "</szSignature>";
	// Same value as C3RSPN_EXTENDED_SIZE but a separate constant, so changing one leaves the
	// other. C3RSPN_EXTENDED_SIZE is twice C3RSPN_SIZE.
	public static final int C3RSPN_C3NET_PADDING    =1024;
 

	public static final int C3RSPN_EXTENDED_SIZE = 1024;

	public static final int C3RSPN_SIZE = 512;
	
	// Each settings code is a one-character string, and all nine are distinct: digits 1 to 7 plus
	// the letters C and T.
	public static final String C3SETTINGS_ALL = "1";
	public static final String C3SETTINGS_AXIS   = "3";
	public static final String C3SETTINGS_CHEQUE = "5";
	public static final String C3SETTINGS_TERMINAL = "2";
	public static final String C3SETTINGS_TMS = "6";
	public static final String C3SETTINGS_ADS = "7";
	public static final String C3SETTINGS_ECR = "4";
	public static final String C3SETTINGS_C3CONFIG = "C";
	public static final String C3SETTINGS_TPVNUMBER = "T";


	public static final String C3PARAM_PCLPAIRING_FILE = "jc3api.pclpairing.file";
	public static final String C3PARAM_PCLPAIRING_FILE_DEFAULT = "pairing_addr.txt";


	public static final String C3XML_ELEMENT_MEDIA_ENCODING_NONE = "";


	/** XML element <i>media</i> definition. */
	public static final String C3XML_ELEMENT_MEDIA_BEGIN = "<media>";
	/** XML element <i>filename</i> definition. */
	public static final String C3XML_ELEMENT_MEDIA_FILENAME_BEGIN = "<filename>";
	/** XML element <i>filename</i> definition. */
	public static final String C3XML_ELEMENT_MEDIA_FILENAME_END = "</filename>";
	/** XML element <i>type</i> definition. */
	public static final String C3XML_ELEMENT_MEDIA_TYPE_BEGIN = "<type>";
	/** XML element <i>type</i> definition. */
	public static final String C3XML_ELEMENT_MEDIA_TYPE_END = "</type>";
	/** XML element <i>encoding</i> definition. */
	public static final String C3XML_ELEMENT_MEDIA_ENCODING_BEGIN = "<encoding>";
	/** XML element <i>encoding</i> definition. */
	public static final String C3XML_ELEMENT_MEDIA_ENCODING_END = "</encoding>";
	/** XML element <i>symbology</i> definition. */
	public static final String C3XML_ELEMENT_MEDIA_SYMBOLOGY_BEGIN = "<symbology>";
	/** XML element <i>symbology</i> definition. */
	public static final String C3XML_ELEMENT_MEDIA_SYMBOLOGY_END = "</symbology>";
	/** XML element <i>media</i> definition. */
	public static final String C3XML_ELEMENT_MEDIA_END = "</media>";

	// Prefix for the combined types below: joined with '/' and the bmp and png labels it gives
	// "image/bmp" and "image/png".
	public static final String C3XML_ELEMENT_MEDIA_TYPE_IMAGE = "image";
	/** XML element <i>type</i> definition. */
	public static final String C3XML_ELEMENT_MEDIA_TYPE_BMP = JC3ApiConstants.C3ImageTypes.C3_IMAGETYPE_BMP
			.getType();
	/** XML element <i>type</i> definition. */
	public static final String C3XML_ELEMENT_MEDIA_TYPE_PNG = JC3ApiConstants.C3ImageTypes.C3_IMAGETYPE_PNG
			.getType();
	/** XML element <i>type</i> definition. */
	public static final String C3XML_ELEMENT_MEDIA_TYPE_BARCODE = JC3ApiConstants.C3ImageTypes.C3_IMAGETYPE_BARCODE
			.getType();
	/** XML element <i>type</i> definition. */
	public static final String C3XML_ELEMENT_MEDIA_TYPE_IMAGE_BMP = JC3ApiConstants.C3XML_ELEMENT_MEDIA_TYPE_IMAGE
			+ '/'
			+ JC3ApiConstants.C3XML_ELEMENT_MEDIA_TYPE_BMP;
	/** XML element <i>type</i> definition. */
	public static final String C3XML_ELEMENT_MEDIA_TYPE_IMAGE_PNG = JC3ApiConstants.C3XML_ELEMENT_MEDIA_TYPE_IMAGE
			+ '/'
			+ JC3ApiConstants.C3XML_ELEMENT_MEDIA_TYPE_PNG;
	/** XML element <i>type</i> definition. */
	public static final String C3XML_ELEMENT_MEDIA_TYPE_FILE = JC3ApiConstants.C3ImageTypes.C3_IMAGETYPE_FILE
			.getType();

	// The combined image types above use the char '/' directly rather than this constant, so
	// changing it leaves "image/bmp" and "image/png" unchanged.
	public static final String C3XML_ELEMENT_MEDIA_TYPE_SEPARATOR = "/";

	/** XML element <i>encoding</i> definition. */
	public static final String C3XML_ELEMENT_MEDIA_ENCODING_GZIP = JC3ApiConstants.C3CompressionModes.C3_COMPRESSIONMODE_GZIP
			.getMode();
	/** XML element <i>encoding</i> definition. */
	public static final String C3XML_ELEMENT_MEDIA_ENCODING_DEFLATE = JC3ApiConstants.C3CompressionModes.C3_COMPRESSIONMODE_DEFLATE
			.getMode();

	/** XML element <i>symbology</i> definition. */
	public static final String C3XML_ELEMENT_MEDIA_SYMBOLOGY_EAN13 = JC3ApiConstants.C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_EAN13
			.getSymbology();
	/** XML element <i>symbology</i> definition. */
	public static final String C3XML_ELEMENT_MEDIA_SYMBOLOGY_CODE128 = JC3ApiConstants.C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_CODE128
			.getSymbology();

	/** Placeholder of the signature image. */
	public static final String C3TICKET_PLACEHOLDER_SIGNATURE = "@@signature@@";
 

	/** Placeholder of the contactless indicator image. */
	public static final String C3TICKET_PLACEHOLDER_CONTACTLESS_INDICATOR = "@@logo_CTLS@@";
 

	/** Operating System file Separator. */
	public static final String FS = System.getProperty("file.separator");

	/** Operating System line Separator. */
	public static final String LS = System.getProperty("line.separator");

	// Unlike FS and LS, this is fixed and not taken from the platform.
	public static final String TAB = "\t";

	/** Operating System current working directory. */
	public static final String CWD  = System.getProperty("user.dir");

	/** Operating System user home directory. */
	public static final String HOME = System.getProperty("user.home");

	/** Standard operations strings converter. */
	public static final C3OperationsString C3OPER_CLASS_STD = new C3OperationsStringStd();

	/** Extended operations strings converter. */
	public static final C3OperationsString C3OPER_CLASS_EXT = new C3OperationsStringExt();

	/** Class name of the standard operations strings converter. */
	public static final String C3OPER_CLASS_STD_NAME = C3OperationsStringStd.class.getName();

	/** Class name of the extended operations strings converter. */
	public static final String C3OPER_CLASS_EXT_NAME = C3OperationsStringExt.class.getName();

	/** Default operations strings converter class name. */
	public static final String C3PARAM_C3OPER_CLASS_DEFAULT = JC3ApiConstants.C3OPER_CLASS_STD_NAME;

	/** JC3API log4j configuration file. */
	public static final String C3PARAM_LOG4J_PROPERTIES = "jc3api.log4j.properties";

	/** Default value of JC3API log4j configuration file. */
	public static final String C3PARAM_LOG4J_PROPERTIES_DEFAULT = "jc3api-log4j.properties";

	/** JC3API PclBridge TCP port. */
	public static final String C3PARAM_PCLBRIDGE_TCPPORT = "jc3api.pclbridge.tcpport";

	/** Default value of JC3API PclBridge TCP port. */
	public static final String C3PARAM_PCLBRIDGE_TCPPORT_DEFAULT = "9599";

	/** Default value of Prot9 TCP port. */
	public static final String C3PARAM_PROT9_TCPPORT_DEFAULT = "9599";

	// When splitting on this separator with String.split, escape or quote it. A bare "|" is a
	// regex alternation of two empty patterns and splits between every character.
	public static final String C3PARAM_PCLBRIDGE_TCPPORT_SEPARATOR = "|";
	/** JC3API PclBridge delay. */
	public static final String C3PARAM_PCLBRIDGE_DELAY = "jc3api.pclbridge.delay";

	/** Default value of JC3API PclBridge delay. */
	public static final String C3PARAM_PCLBRIDGE_DELAY_DEFAULT = "0";

	// Platform variants of the delay default. The Android value equals the generic "0"; only Linux
	// differs.
	public static final String C3PARAM_PCLBRIDGE_DELAY_DEFAULT_LINUX = "250";

	public static final String C3PARAM_PCLBRIDGE_DELAY_DEFAULT_ANDROID = "0";

	/** JC3API PclBridge is local. */
	public static final String C3PARAM_PCLBRIDGE_LOCAL = "jc3api.pclbridge.local";

	/** Default value of JC3API PclBridge is local. */
	public static final String C3PARAM_PCLBRIDGE_LOCAL_DEFAULT = "true";

	/** JC3API PclMedia type. */
	public static final String C3PARAM_PCL_MEDIATYPE = "jc3api.pcl.mediatype";

	/** JC3API PclMedia type USB value. */
	public static final String C3PARAM_PCLMEDIA_TYPE_USB = "USB";

	/** JC3API PclMedia type RS232 value. */
	public static final String C3PARAM_PCLMEDIA_TYPE_RS232 = "RS";

	/** JC3API PclMedia type BlueTooth value. */
	public static final String C3PARAM_PCLMEDIA_TYPE_BLUETOOTH = "BT";

	/** JC3API PclMedia type IP value. */
	public static final String C3PARAM_PCLMEDIA_TYPE_IP = "IP";

	/** JC3API PclService DLL path. */
	public static final String C3PARAM_PCLDLL_PATH = "jc3api.pcldll.path";

	/** Default JC3API PclService DLL path for Windows 32bits. */
	public static final String C3PARAM_PCLDLL_PATH_WINDOWS_32BITS = "lib\\pcl\\x86";

	/** Default JC3API PclService DLL path for Windows 64bits. */
	public static final String C3PARAM_PCLDLL_PATH_WINDOWS_64BITS = "lib\\pcl\\x64";

	/** Default JC3API PclService DLL path for Linux 32bits. */
	public static final String C3PARAM_PCLDLL_PATH_LINUX_32BITS = "lib/pcl/x86";

	/** Default JC3API PclService DLL path for Linux 64bits. */
	public static final String C3PARAM_PCLDLL_PATH_LINUX_64BITS = "lib/pcl/x64";

	/** Default JC3API PclService DLL path for Windows 64bits. */
	public static final String C3PARAM_PCLDLL_PATH_DEFAULT_WINDOWS = C3PARAM_PCLDLL_PATH_WINDOWS_64BITS;

	/** Default JC3API PclService DLL path for Linux 64bits. */
	public static final String C3PARAM_PCLDLL_PATH_DEFAULT_LINUX = C3PARAM_PCLDLL_PATH_LINUX_64BITS;

	/** JC3API PCL DLL component. */
	public static final String C3PARAM_PCLDLL_COMPONENT = "jc3api.pcldll.component";

	/** Default value of JC3API PCL DLL component. */
	public static final String C3PARAM_PCLDLL_COMPONENT_DEFAULT = "PCLService";

	/** JC3API PCL utilities DLL component. */
	public static final String C3PARAM_PCLUTILSDLL_COMPONENT = "jc3api.pclutilsdll.component";

	/** Default value of JC3API PCL utilities DLL component. */
	public static final String C3PARAM_PCLUTILSDLL_COMPONENT_DEFAULT = "PclUtilities";

	/** JC3API RXTX DLL path. */
	public static final String C3PARAM_RXTXDLL_PATH = "jc3api.rxtxdll.path";

	/** Default value of JC3API RXTX DLL path. */
	public static final String C3PARAM_RXTXDLL_PATH_DEFAULT = "lib";

	/** JC3API PCL companion type. */
	public static final String C3PARAM_PCL_COMPANIONTYPE = "jc3api.pcl.companiontype";

	public static final String C3PARAM_LOG4J_LEVEL_DEBUG = "DEBUG";
	public static final String C3PARAM_LOG4J_LEVEL_ERROR ="ERROR";
	public static final String C3PARAM_LOG4J_LEVEL_FATAL ="FATAL";
	public static final String C3PARAM_LOG4J_LEVEL_INFO ="INFO";
	public static final String C3PARAM_LOG4J_LEVEL_WARN ="WARN";
	// Property keys all start with "jc3api.". Where a _DEFAULT constant exists it pairs with the
	// key, for example C3PARAM_PCL_STARTBEFORE with C3PARAM_PCL_STARTBEFORE_DEFAULT "false".
	public static final String C3PARAM_PCL_STARTBEFORE ="jc3api.pcl.startbefore";
	public static final String C3PARAM_PCL_STARTBEFORE_POSDISPLAY ="jc3api.pcl.startbefore.posdisplay";
	public static final String C3PARAM_PCL_STARTBEFORE_POSDISPLAY_ERR ="jc3api.pcl.startbefore.posdisplay.err";

	public static final String C3PARAM_PCL_STOPAFTER ="jc3api.pcl.stopafter";
	public static final String C3PARAM_PCL_STOPAFTER_POSDISPLAY ="jc3api.pcl.stopafter.posdisplay";
	public static final String C3PARAM_PCL_STOPAFTER_POSDISPLAY_ERR ="jc3api.pcl.stopafter.posdisplay.err";
	public static final String C3PARAM_PCL_APIVERSION ="jc3api.pcl.apiversion";
	public static final String C3PARAM_PCL_PAYMENT_POSDISPLAY ="jc3api.pcl.payment.posdisplay";
	public static final String C3PARAM_PCL_USB_VIDPID ="jc3api.pcl.usb.vidpid";
	public static final String C3PARAM_PCLCONNECT_TIMEOUT ="jc3api.pclconnect.timeout";
	public static final String C3PARAM_PCLCONNECT_METHOD ="jc3api.pclconnect.method";
	// The non-default connect method; C3PARAM_PCLCONNECT_METHOD_DEFAULT is "polling".
	public static final String C3PARAM_PCLCONNECT_METHOD_EVENT ="event";
	public static final String C3PARAM_PCLLOG_ENABLED ="jc3api.pcllog.enabled";
    public static final String C3PARAM_PCLLOG_ENABLED_DEFAULT ="true";
    public static final String C3PARAM_PCLMETHODS_TOC3API ="jc3api.pclmethods.toc3api";
    public static final String C3PARAM_PCLMETHODS_TOC3API_DEFAULT ="false";
    public enum C3BarcodeSymbologies {
		C3_BARCODESYMBOLOGY_UNKNOWN			("Unknown"),
		C3_BARCODESYMBOLOGY_ALL				("All"),
		C3_BARCODESYMBOLOGY_EAN13			("EAN13"),
		C3_BARCODESYMBOLOGY_EAN8			("EAN8"),
		C3_BARCODESYMBOLOGY_UPCA			("UPCA"),
		C3_BARCODESYMBOLOGY_UPCE			("UPCE"),
		C3_BARCODESYMBOLOGY_EAN13_2			("EAN13_2"),
		C3_BARCODESYMBOLOGY_EAN8_2			("EAN8_2"),
		C3_BARCODESYMBOLOGY_UPCA_2			("UPCA_2"),
		C3_BARCODESYMBOLOGY_UPCE_2			("UPCE_2"),
		C3_BARCODESYMBOLOGY_EAN13_5			("EAN13_5"),
		C3_BARCODESYMBOLOGY_EAN8_5			("EAN8_5"),
		C3_BARCODESYMBOLOGY_UPCA_5			("UPCA_5"),
		C3_BARCODESYMBOLOGY_UPCE_5			("UPCE_5"),
		C3_BARCODESYMBOLOGY_CODE39			("Code39"),
		C3_BARCODESYMBOLOGY_INTERLEAVED_2_OF_5	("Interleaved2of5"),
		C3_BARCODESYMBOLOGY_STANDARD_2_OF_5	("Standard2of5"),
		C3_BARCODESYMBOLOGY_MATRIX_2_OF_5	("Matrix2of5"),
		C3_BARCODESYMBOLOGY_CODABAR			("Codabar"),
		C3_BARCODESYMBOLOGY_MSI				("MSI"),
		C3_BARCODESYMBOLOGY_PLESSEY			("Plessey"),
		C3_BARCODESYMBOLOGY_CODE128			("Code128"),
		C3_BARCODESYMBOLOGY_CODE93			("Code93"),
		C3_BARCODESYMBOLOGY_CODE11			("Code11"),
		C3_BARCODESYMBOLOGY_TELEPEN			("Telepen"),
		C3_BARCODESYMBOLOGY_CODE39_ITALIAN_CPI ("Code39_Italian_CPI"),
		C3_BARCODESYMBOLOGY_CODABLOCKA		("CodaBlockA"),
		C3_BARCODESYMBOLOGY_CODABLOCKF		("CodaBlockF"),
		C3_BARCODESYMBOLOGY_PDF417			("PDF417"),
		C3_BARCODESYMBOLOGY_GS1_128			("GS1_128"),
		C3_BARCODESYMBOLOGY_ISBT128			("ISBT128"),
		C3_BARCODESYMBOLOGY_MICROPDF		("MicroPDF"),
		C3_BARCODESYMBOLOGY_GS1_DATABAR_OMNI("GS1_DataBarOmni"),
		C3_BARCODESYMBOLOGY_GS1_DATABAR_LIMITED("GS1_DataBarLimited"),
		C3_BARCODESYMBOLOGY_GS1_DATABAR_EXPANDED("GS1_DataBarExpanded"),
		C3_BARCODESYMBOLOGY_DATAMATRIX		("DataMatrix"),
		C3_BARCODESYMBOLOGY_QRCODE			("QRCode"),
		C3_BARCODESYMBOLOGY_MAXICODE		("Maxicode"),
		C3_BARCODESYMBOLOGY_UPC_E1			("UPC_E1"),
		C3_BARCODESYMBOLOGY_AZTEC			("Aztec");
		
		private String symbology_;
		
		private C3BarcodeSymbologies(String symbology) {
			this.symbology_ = symbology;
		}

		public String getSymbology() {
			return this.symbology_;
		}
		
		/**
		 * Exact, case-sensitive match on the symbology strings is tried first. Only if none
		 * matches are the display names below tried. Null or an unrecognised name returns null.
		 */
		public static C3BarcodeSymbologies findSymbology(String symbology) {
			if (symbology == null) return null;
			for (C3BarcodeSymbologies symb: C3BarcodeSymbologies.values()) {
				if (symb.getSymbology().equals(symbology)) {
					return symb;
				}
			}
			/* fall back on the display names of the symbologies */
			C3BarcodeSymbologies symbo = null;
			if ("EAN-13".equals(symbology)) {
				symbo = C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_EAN13;
			} else if ("EAN-8".equals(symbology)) {
				symbo = C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_EAN8;
			} else if ("UPC-A".equals(symbology)) {
				symbo = C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_UPCA;
			} else if ("UPC-E".equals(symbology)) {
				symbo = C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_UPCE;
			} else if ("CODE-39".equals(symbology)) {
				symbo = C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_CODE39;
			} else if ("CODE-93".equals(symbology)) {
				symbo = C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_CODE93;
			} else if ("CODE-128".equals(symbology)) {
				symbo = C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_CODE128;
			} else if ("Matrix 2/5".equals(symbology)) {
				symbo = C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_MATRIX_2_OF_5;
			} else if ("Data matrix".equals(symbology)) {
				symbo = C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_DATAMATRIX;
			} else if ("QR-Code".equals(symbology)) {
				symbo = C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_QRCODE;
			} else if ("Maxi code".equals(symbology)) {
				symbo = C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_MAXICODE;
			} else if ("Aztec Code".equals(symbology)) {
				symbo = C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_AZTEC;
			} else if ("Msi plessey".equals(symbology)) {
				symbo = C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_MSI;
			} else if ("Codablock".equals(symbology)) {
				symbo = C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_CODABLOCKA;
			} else if ("DataBar (RSS-14)".equals(symbology)) {
				symbo = C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_GS1_DATABAR_OMNI;
			} else if ("DataBar (RSS-14 Limited)".equals(symbology)) {
				symbo = C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_GS1_DATABAR_LIMITED;
			} else if ("DataBar Expanded".equals(symbology))	{
				symbo = C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_GS1_DATABAR_EXPANDED;
			}
			return symbo;
		}
		
		/**
		 * A null argument throws NullPointerException from the switch. The default branch is
		 * reached only by a constant that has no case here, and that returns null.
		 */
		public static PclApiBcrSettings.Symbologies toPCLSymbology(C3BarcodeSymbologies symbology) {
			PclApiBcrSettings.Symbologies symbo = null;
			switch (symbology) {			
				case C3_BARCODESYMBOLOGY_UNKNOWN: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_UNKNOWN; break;
				case C3_BARCODESYMBOLOGY_ALL: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_ALL_SYMBOLOGIES; break;
				case C3_BARCODESYMBOLOGY_EAN13: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_EAN13; break;
				case C3_BARCODESYMBOLOGY_EAN8: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_EAN8; break;
				case C3_BARCODESYMBOLOGY_UPCA: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_UPCA; break;
				case C3_BARCODESYMBOLOGY_UPCE: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_UPCE; break;
				case C3_BARCODESYMBOLOGY_EAN13_2: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_EAN13_2; break;
				case C3_BARCODESYMBOLOGY_EAN8_2: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_EAN8_2; break;
				case C3_BARCODESYMBOLOGY_UPCA_2: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_UPCA_2; break;
				case C3_BARCODESYMBOLOGY_UPCE_2: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_UPCE_2; break;
				case C3_BARCODESYMBOLOGY_EAN13_5: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_EAN13_5; break;
				case C3_BARCODESYMBOLOGY_EAN8_5: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_EAN8_5; break;
				case C3_BARCODESYMBOLOGY_UPCA_5: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_UPCA_5; break;
				case C3_BARCODESYMBOLOGY_UPCE_5: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_UPCE_5; break;
				case C3_BARCODESYMBOLOGY_CODE39: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_CODE39; break;
				case C3_BARCODESYMBOLOGY_INTERLEAVED_2_OF_5: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_INTERLEAVED_2_OF_5; break;
				case C3_BARCODESYMBOLOGY_STANDARD_2_OF_5: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_STANDARD_2_OF_5; break;
				case C3_BARCODESYMBOLOGY_MATRIX_2_OF_5: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_MATRIX_2_OF_5; break;
				case C3_BARCODESYMBOLOGY_CODABAR: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_CODABAR; break;
				case C3_BARCODESYMBOLOGY_MSI: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_MSI; break;
				case C3_BARCODESYMBOLOGY_PLESSEY: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_PLESSEY; break;
				case C3_BARCODESYMBOLOGY_CODE128: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_CODE128; break;
				case C3_BARCODESYMBOLOGY_CODE93: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_CODE93; break;
				case C3_BARCODESYMBOLOGY_CODE11: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_CODE11; break;
				case C3_BARCODESYMBOLOGY_TELEPEN: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_TELEPEN; break;
				case C3_BARCODESYMBOLOGY_CODE39_ITALIAN_CPI: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_CODE39_ITALIAN_CPI; break;
				case C3_BARCODESYMBOLOGY_CODABLOCKA: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_CODABLOCKA; break;
				case C3_BARCODESYMBOLOGY_CODABLOCKF: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_CODABLOCKF; break;
				case C3_BARCODESYMBOLOGY_PDF417: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_PDF417; break;
				case C3_BARCODESYMBOLOGY_GS1_128: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_GS1_128; break;
				case C3_BARCODESYMBOLOGY_ISBT128: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_ISBT128; break;
				case C3_BARCODESYMBOLOGY_MICROPDF: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_MICROPDF; break;
				case C3_BARCODESYMBOLOGY_GS1_DATABAR_OMNI: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_GS1_DATABAR_OMNI; break;
				case C3_BARCODESYMBOLOGY_GS1_DATABAR_LIMITED: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_GS1_DATABAR_LIMITED; break;
				case C3_BARCODESYMBOLOGY_GS1_DATABAR_EXPANDED: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_GS1_DATABAR_EXPANDED; break;
				case C3_BARCODESYMBOLOGY_DATAMATRIX: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_DATAMATRIX; break;
				case C3_BARCODESYMBOLOGY_QRCODE: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_QRCODE; break;
				case C3_BARCODESYMBOLOGY_MAXICODE: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_MAXICODE; break;
				case C3_BARCODESYMBOLOGY_UPC_E1: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_UPC_E1; break;
				case C3_BARCODESYMBOLOGY_AZTEC: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_AZTEC; break;
				default: symbo = null;
			}
			return symbo;
		}
	}
	
	
	/**
	 * Enumeration of card event types.
	 *
	 */
	public enum C3CardEventTypes {
		C3_CARD_EVENT_TYPE_SWIPE(4,"swipe"),
		C3_CARD_EVENT_TYPE_CHIP(5,"chip");
	
		
		private int type_;
		private String label_;
		
		private C3CardEventTypes(int type, String label) {
			this.type_ = type;
			this.label_ = label;
		}
		public int getType() {
			return this.type_;
		}
		public String getLabel() {
			return this.label_;
		}
		/**
		 * Only the numeric codes 4 (swipe) and 5 (chip) are recognised. Any other value returns
		 * null.
		 */
		public static C3CardEventTypes findType(int type) {
			for (C3CardEventTypes typeId: C3CardEventTypes.values()) {
				if (typeId.getType() == type) {
					return typeId;
				}
			}
			return null;
		}
		
	}
	
	public enum VasEntryModes {
		VAS_ENTRYMODE_NONE("0", "NO SPECIFIC ENTRY"),
		VAS_ENTRYMODE_MANUAL("1", "MANUAL"),
		VAS_ENTRYMODE_MAGSTRIPE("2", "MAGSTRIPE"),
		VAS_ENTRYMODE_EAN8("4", "EAN 8"),
		VAS_ENTRYMODE_EAN13("4", "EAN 13"),
		VAS_ENTRYMODE_EAN128("4", "EAN 128"),
		VAS_ENTRYMODE_PRODUCTCODE("4", "PRODUCT CODE"),
		VAS_ENTRYMODE_NFC("?", "NFC"),
		VAS_ENTRYMODE_QRCODE("?", "QR CODE"),
		VAS_ENTRYMODE_PHONENUMBER("?", "PHONE NUMBER");


		private String entryMode_;
		private String label_;
		
		private VasEntryModes(String entryMode, String label) {
			this.entryMode_ = entryMode;
			this.label_ = label;
		}
		
		public String getEntryMode() {
			return this.entryMode_;
		}
		
		public String getLabel() {
			return this.label_;
		}
		
		/**
		 * Prefix match: the input only has to start with an entry mode id, e.g. "2xyz" gives
		 * MAGSTRIPE. Several constants share an id, so the first declared one wins. Any input
		 * starting with "4" returns VAS_ENTRYMODE_EAN8, and any starting with "?" returns
		 * VAS_ENTRYMODE_NFC. Reordering the constants changes results. Empty input matches nothing
		 * and returns null.
		 */
		public static VasEntryModes findEntryMode(String entryMode){
			if (entryMode == null) return null;
			for (VasEntryModes vasEntryMode: VasEntryModes.values()) {
				String vasEntryModeId = vasEntryMode.getEntryMode();
				int len = vasEntryModeId.length();
				if (entryMode.length() >= len) {
					if (vasEntryModeId.equals(entryMode.substring(0, len))) {
						return vasEntryMode;
					}
				}				
			}
			return null;
		}

		
	}

	
	/**
	 * Enumeration of Vas QRCode wallets.
	 *
	 */
	public enum VasQRCodeWallets {
		VAS_QRCODE_WALLET_ALIPAY("10", "ALIPAY"),
		VAS_QRCODE_WALLET_WECHAT("12", "WECHAT"),
		VAS_QRCODE_WALLET_LYFPAY("13", "LYFPAY"),
		VAS_QRCODE_WALLET_CHEQUE_MODA ("14", "CHEQUE MODA"),
		VAS_QRCODE_WALLET_ANCV_CVCO ("16", "ANCV CVCo"),
		VAS_QRCODE_WALLET_HUB_PAYCONIQ("31", "HUB PAYCONIQ"),
		VAS_QRCODE_WALLET_HUB_ALIPAY_PLUS("32", "HUB ALIPAY+"),
		VAS_QRCODE_WALLET_HUB_WECHAT("33", "HUB WECHAT");
		
		private String id_;
		private String label_;

		private VasQRCodeWallets (String id, String label) {
			this.id_ =id;
			this.label_ = label;
		}
		
		public String getId() {
			return this.id_;
		}
		
		public String getLabel() {
			return this.label_;
		}
		
		/**
		 * Labels follow declaration order. With the identifier flag set, each one is
		 * "<id>-<label>", e.g. "31-HUB PAYCONIQ". Without it, the label is returned bare.
		 */
		public static String [] labels (boolean addQRCodeIdentifier) {
			List <String> labels = new ArrayList<String>();
			for (VasQRCodeWallets qrCodeWallet: VasQRCodeWallets.values()) {
				String prefix = (addQRCodeIdentifier) ? qrCodeWallet.getId() + "-" : "";
				labels.add(prefix + qrCodeWallet.getLabel());
			}
			return labels.toArray(new String[0]);
		}
		
		/**
		 * Hub membership comes from the constant name containing "_HUB_", not from the id or
		 * label, so renaming a constant changes this list.
		 */
		public static String [] hubLabels (boolean addQRCodeIdentifier) {
			List <String> hubLabels = new ArrayList<String>();
			for (VasQRCodeWallets qrCodeWallet: VasQRCodeWallets.values()) {
				if (qrCodeWallet.name().contains("_HUB_")) {
					String prefix = (addQRCodeIdentifier) ? qrCodeWallet.getId() + "-" : "";
					hubLabels.add(prefix + qrCodeWallet.getLabel());
				}
			}
			return hubLabels.toArray(new String[0]);
		}
		
		/**
		 * The service string is passed through JC3ApiUtils.trimRight before an exact,
		 * case-sensitive comparison with each id. Null returns null.
		 */
		public static VasQRCodeWallets findQRCodeWalletFromService(String service){
			if (service == null) return null;
			for (VasQRCodeWallets qrCodeWallet: VasQRCodeWallets.values()) {
				String serviceId = qrCodeWallet.getId();
				if (serviceId.equals(JC3ApiUtils.trimRight(service))) {
					return qrCodeWallet;
				}				
			}
			return null;
		}

		/**
		 * The flag must match the one passed to labels() or hubLabels() when the list was built.
		 * Otherwise "10-ALIPAY" is compared with "ALIPAY" and nothing matches.
		 */
		public static VasQRCodeWallets findQRCodeWalletFromLabel(boolean addQRCodeIdentifier, String selectedQRCodeWalletLabel){
			if (selectedQRCodeWalletLabel == null) return null;
			for (VasQRCodeWallets qrCodeWallet: VasQRCodeWallets.values()) {
				String prefix = (addQRCodeIdentifier) ? qrCodeWallet.getId() + "-" : "";
				String qrCodeWalletLabel = prefix + qrCodeWallet.getLabel();
				if (qrCodeWalletLabel.equals(selectedQRCodeWalletLabel)) {
					return qrCodeWallet;
				}				
			}
			return null;
		}
		
		/**
		 * Checks run in this order and the first match wins, so lengths shared by several wallets
		 * are settled by order. For example, the 18-character code "281234567890123456" returns
		 * ALIPAY, never WECHAT. Codes matching no rule, including those under 12 characters,
		 * return null.
		 */
		public static VasQRCodeWallets findQRCodeWalletFromQRCode(String qrCode){
			if (qrCode == null) return null;
			
		
			/* ALIPAY QR CODE rule:
			    - length is between 16 and 24 inclusive
			    - first 2 digits are between 25 and 30 inclusive */
			
			if (qrCode.length() >= 16 && qrCode.length() <= 24) {
				String firstTwoDigits = qrCode.substring(0, 2);
				if (JC3ApiUtils.isN(firstTwoDigits)) {
					int n = Integer.parseInt(firstTwoDigits);
					if (n >= 25 && n <= 30) {
						return VAS_QRCODE_WALLET_ALIPAY;
					}
				}
			}
			
			/* WECHAT QR CODE rule:
			    - length is equal to 18
			    - first 2 digits are between 10 and 15 inclusive */

			if (qrCode.length() == 18) {
				String firstTwoDigits = qrCode.substring(0, 2);
				if (JC3ApiUtils.isN(firstTwoDigits)) {
					int n = Integer.parseInt(firstTwoDigits);
					if (n >= 10 && n <= 15) {
						return VAS_QRCODE_WALLET_WECHAT;
					}
				}
			}
			
			/* LYFPAY QR CODE rule:
			    - length is between 12 and 30 inclusive
			    - QR Code starts with 'FB' */
		 
			if (qrCode.length() >= 12 && qrCode.length() <= 30) {
				if (qrCode.substring(0, 2).equals("FB")) {
					return VAS_QRCODE_WALLET_LYFPAY;
				}
			}
			
			/* CHEQUE MODA QR CODE rule:
			    - length is equal to 18
			    - first 2 characters = 81 */
		 
			if (qrCode.length() == 18) {
				if (qrCode.substring(0, 2).equals("81")) {
					return VAS_QRCODE_WALLET_CHEQUE_MODA;
				}
			}
			
			/* ANCV CVCo QR CODE rule:
			    - length is equal to 18
		    	- starts by CVCoId= */
			
			if (qrCode.length() == 18) {
				if (qrCode.substring(0, 7).equals("CVCoId=")) {
					return VAS_QRCODE_WALLET_ANCV_CVCO;
				}
			}
		 
		 return null;
		}

	}

	/**
	 * Enumeration of Vas operations.
	 *
	 */
	public enum VasOperations {
		VAS_OPERATION_ACTIVATION("c", "ACTIVATION"),
		VAS_OPERATION_DEACTIVATION("g", "DEACTIVATION"),
		VAS_OPERATION_BALANCE("C", "BALANCE"),
		VAS_OPERATION_DEBIT("P", "DEBIT"),
		VAS_OPERATION_VOID("h", "REVERSAL"),
		VAS_OPERATION_REFUND("S", "REFUND"),
		VAS_OPERATION_RELOAD("R", "RELOAD"),
		VAS_OPERATION_DUPLICATA("k", "DUPLICATA"),
		VAS_OPERATION_IMMEDIATE_DISCOUNT("W", "IMMEDIATE DISCOUNT"),
		VAS_OPERATION_DEFERRED_DISCOUNT("H", "DEFERRED DISCOUNT"),
		VAS_OPERATION_ENABLE_SERVICE("X", "ENABLE SERVICE"),
		VAS_OPERATION_DISABLE_SERVICE("Y", "DISABLE SERVICE");

		private String op_;
		private String label_;
		
		private VasOperations(String op, String label) {
			this.op_ = op;
			this.label_ = label;
		}
		
		public String getOp() {
			return this.op_;
		}
		
		public String getLabel() {
			return this.label_;
		}
		
		/**
		 * Prefix match on the one-character operation codes. The comparison is case-sensitive, so
		 * "c..." is ACTIVATION while "C..." is BALANCE. Empty input returns null.
		 */
		public static VasOperations findOperation(String op){
			if (op == null) return null;
			for (VasOperations operation: VasOperations.values()) {
				String opCode = operation.getOp();
				int len = opCode.length();
				if (op.length() >= len) {
					if (opCode.equals(op.substring(0, len))) {
						return operation;
					}
				}				
			}
			return null;
		}

		
	}
	/**
	 * List of VAS services
	 */
	enum VasServices {
		
		VAS_SERVICE_TOPUP("1", "TOPUP"),
		VAS_SERVICE_GIFTCARD("2", "GIFT CARD"),
		VAS_SERVICE_COUPONING("3", "COUPONING"),
		VAS_SERVICE_LOYALTY("4", "LOYALTY"),
		VAS_SERVICE_CASHBACK("5", "CASHBACK"),
		VAS_SERVICE_CHARITY("6", "CHARITY"),
		VAS_SERVICE_GIFTCHEQUE("7", "GIFT CHEQUE"),
		VAS_SERVICE_GENERIC("9", "GENERIC"),
		VAS_SERVICE_QRCODE_WALLET("10", "QRCODE WALLET"),
		VAS_SERVICE_BNPL("21", "BNPL (BUY NOW PAY LATER)"),
		VAS_SERVICE_QRCODE_WALLET_HUB_PAYCONIQ("31", "HUB PAYCONIQ"),
		VAS_SERVICE_QRCODE_WALLET_HUB_ALIPAY_PLUS("32", "HUB ALIPAY+"),
		VAS_SERVICE_QRCODE_WALLET_HUB_WECHAT("33", "HUB WECHAT")
		;
		
		/**
		 * The ID is compared as a string, not a number, so "01" does not find TOPUP.
		 */
		private String id_;
		private String label_;
		
		/**
		 * Constructor
		 * @param id ID
		 * @param label Label
		 */
		private VasServices(String id, String label) {
			this.id_ = id;
			this.label_ = label;
		}
		
		
		/**
		 * Get ID
		 * @return Id ID
		 */
		public String getId() {
			return id_;
		}
		
		/**
		 * Get label
		 * @return String Label
		 */
		public String getLabel() {
			return label_;
		}
		
		/**
		 * Find service by Id
		 * 
		 * @param id ID
		 * @return the VAS service  or null if not exists
		 */
		public static VasServices findService(String id) {			
			// Null gives null here. Input that matches no ID after trimRight also gives null.
			if (id == null) return null;			
			for (VasServices item : values()) {				
				// Unlike the other lookups in this file, this compares the whole trimmed ID
				// instead of a prefix. This matters because "1" is a prefix of "10": with prefix
				// matching, "10" would find TOPUP instead of QRCODE WALLET.
				if (item.getId().equals(JC3ApiUtils.trimRight(id))) return item;				
			}
			return null;
		}
	}
	
	
	/**
	 * List of IPS entry modes
	 */
	enum IpsEntryModes {
		
		IPS_ENTRYMODE_NONE("0", "NO SPECIFIC ENTRY"),
		IPS_ENTRYMODE_MANUAL("1", "MANUAL"),
		IPS_ENTRYMODE_MAGSTRIPE("2", "MAGSTRIPE"),
		IPS_ENTRYMODE_EAN13("4", "EAN 13"),
		/**
		 * This constant shares the key "4" with EAN13 above. Lookup scans in declaration order, so
		 * "4" always returns IPS_ENTRYMODE_EAN13 and never this one. Reordering the two constants
		 * swaps which one is found.
		 */
		IPS_ENTRYMODE_PRODUCTCODE("4", "PRODUCT CODE")
		;

		
		private String entryMode_;
		private String label_;
		
		/**
		 * Constructor
		 * @param entryMode Entry mode
		 * @param label Label
		 */
		private IpsEntryModes(String entryMode, String label) {
			this.entryMode_ = entryMode;
			this.label_ = label;
		}
		
		
		/**
		 * Get entry mode
		 * @return Entry mode
		 */
		public String getEntryMode() {
			return entryMode_;
		}
		
		/**
		 * Get label
		 * @return String Label
		 */
		public String getLabel() {
			return label_;
		}
		
		/**
		 * Find entry mode by entry mode
		 * 
		 * @param entryMode Entry mode
		 * @return the IPS entry mode or null if not exists
		 */
		public static IpsEntryModes findEntryMode(String entryMode) {
			if (entryMode == null) return null;			
			for (IpsEntryModes item : values()) {
				String key = item.getEntryMode();
				// Prefix match: the input only has to start with a key, so "2XYZ" returns
				// MAGSTRIPE. An empty input is shorter than every key and gives null. The first
				// match in declaration order wins.
				if (entryMode.length() >= key.length() && key.equals(entryMode.substring(0, key.length()))) return item;
			}
			return null;
		}
	}
	
	
	/**
	 * List of IPS operations
	 */
	enum IpsOperations {
		
		/**
		 * Keys are case-sensitive single letters. "c" is ACTIVATION but "C" is BALANCE, so this
		 * lookup must keep using equals, not equalsIgnoreCase.
		 */
		IPS_OPERATION_ACTIVATION("c", "ACTIVATION"),
		IPS_OPERATION_DEACTIVATION("g", "DEACTIVATION"),
		IPS_OPERATION_BALANCE("C", "BALANCE"),
		IPS_OPERATION_DEBIT("P", "DEBIT"),
		IPS_OPERATION_VOID("h", "REVERSAL"),
		IPS_OPERATION_REFUND("S", "REFUND"),
		IPS_OPERATION_RELOAD("R", "RELOAD"),
		IPS_OPERATION_DUPLICATA("k", "DUPLICATA")
		;

		
		/**
		 * The operation codes are single characters whose meaning depends on case.
		 */
		private String op_;
		private String label_;
		
		/**
		 * Constructor
		 * @param op Operation
		 * @param label Label
		 */
		private IpsOperations(String op, String label) {
			this.op_ = op;
			this.label_ = label;
		}
		
		
		/**
		 * Get operation
		 * @return String Operation
		 */
		public String getOp() {
			return op_;
		}
		
		/**
		 * Get label
		 * @return String Label
		 */
		public String getLabel() {
			return label_;
		}
		
		/**
		 * Find operation by operation
		 * 
		 * @param op Operation
		 * @return the IPS operation or null if not exists
		 */
		public static IpsOperations findOperation(String op) {
			if (op == null) return null;			
			for (IpsOperations item : values()) {
				String key = item.getOp();
				// Compares only the leading characters of the input, case-sensitively, so "Pxx"
				// returns DEBIT and "pxx" returns null. Null and empty input both give null.
				if (op.length() >= key.length() && key.equals(op.substring(0, key.length()))) return item;
			}
			return null;
		}
	}
	
	
	/**
	 * List of IPS services
	 */
	enum IpsServices {
		
		IPS_SERVICE_TOPUP("1", "TOPUP"),
		IPS_SERVICE_ETOPUP("2", "ETOPUP"),
		IPS_SERVICE_SCRATCHCARD("3", "SCRATCH CARD"),
		IPS_SERVICE_GIFTCARD("4", "GIFT CARD")
		;
		
		
		private String id_;
		private String label_;
		
		/**
		 * Constructor
		 * @param id ID
		 * @param label Label
		 */
		private IpsServices(String id, String label) {
			this.id_ = id;
			this.label_ = label;
		}
		
		
		/**
		 * Get ID
		 * @return String ID
		 */
		public String getId() {
			return id_;
		}
		
		/**
		 * Get label
		 * @return String Label
		 */
		public String getLabel() {
			return label_;
		}
		
		/**
		 * Find service by ID
		 * 
		 * @param id ID
		 * @return the IPS service or null if not exists
		 */
		public static IpsServices findService(String id) {			
			if (id == null) return null;			
			for (IpsServices item : values()) {
				String key = item.getId();
				// Same prefix rule as the other lookups: "4abc" returns GIFT CARD. The keys are
				// single digits, so no key shadows another.
				if (id.length() >= key.length() && key.equals(id.substring(0, key.length()))) return item;
			}
			return null;
		}
	}
	
	
	/**
	 * List of AGC ePAY operation types
	 */
	enum AgcEpayOperations {
		
		/**
		 * "C" means SALE here but BALANCE in IpsOperations. The keys are only meaningful within
		 * their own enum.
		 */
		AGC_EPAY_OPERATION_SALE("C", "SALE"),
		AGC_EPAY_OPERATION_VOID("U", "REVERSAL")
		;
		
		
		private String op_;
		private String label_;
		
		/**
		 * Constructor
		 * @param op Operation
		 * @param label Label
		 */
		private AgcEpayOperations(String op, String label) {
			this.op_ = op;
			this.label_ = label;
		}
		
		
		/**
		 * Get operation
		 * @return String Operation
		 */
		public String getOp() {
			return op_;
		}
		
		/**
		 * Get label
		 * @return String Label
		 */
		public String getLabel() {
			return label_;
		}
		
		/**
		 * Find operation by operation
		 * 
		 * @param op Operation
		 * @return the AGC ePAY operation or null if not exists
		 */
		public static AgcEpayOperations findOperation(String op) {
			if (op == null) return null;			
			for (AgcEpayOperations item : values()) {
				String key = item.getOp();
				// The input must start with "C" or "U" in that exact case. Anything else,
				// including an empty string, gives null.
				if (op.length() >= key.length() && key.equals(op.substring(0, key.length()))) return item;
			}
			return null;
		}
	}
	
	
	/**
	 * List of ACP operation types
	 */
	enum AcpOperations {
		
		/**
		 * The DEBIT key is a single space. Any input whose first character is a space returns
		 * DEBIT, while an empty string matches nothing and gives null.
		 */
		ACP_OPERATION_DEBIT(" ", "DEBIT"),
		ACP_OPERATION_BALANCE("3", "BALANCE"),
		ACP_OPERATION_ACTIVATION("4", "ACTIVATION"),
		ACP_OPERATION_DEACTIVATION("6", "DEACTIVATION")
		;
		

		/**
		 * The operation code may be whitespace, so callers that trim input before lookup cannot
		 * reach DEBIT.
		 */
		private String op_;
		private String label_;
		
		/**
		 * Constructor
		 * @param op Operation
		 * @param label Label
		 */
		private AcpOperations(String op, String label) {
			this.op_ = op;
			this.label_ = label;
		}
		
		
		/**
		 * Get operation
		 * @return String Operation
		 */
		public String getOp() {
			return op_;
		}
		
		/**
		 * Get label
		 * @return String Label
		 */
		public String getLabel() {
			return label_;
		}
		
		/**
		 * Find operation by operation
		 * 
		 * @param op Operation
		 * @return the ACP operation or null if not exists
		 */
		public static AcpOperations findOperation(String op) {
			if (op == null) return null;			
			for (AcpOperations item : values()) {
				String key = item.getOp();
				// The length check comes before substring, so inputs shorter than the key give
				// null instead of throwing StringIndexOutOfBoundsException.
				if (op.length() >= key.length() && key.equals(op.substring(0, key.length()))) return item;
			}
			return null;
		}
	}
	
	
	
	
	
	
	/**
	 * List of all receipt printing control options
	 */
	enum C3ReceiptPrintingControls {
		
		/**
		 * Both keys are one character, so only the first character of the input decides the match.
		 */
		C3_RECEIPTPRINTINGCONTROL_MANDATORY("0", "MANDATORY PRINTED RECEIPT"),
		C3_RECEIPTPRINTINGCONTROL_OPTIONAL("1", "OPTIONALLY PRINTED RECEIPT");
		

		
		private String receiptPrintingControl_;
		private String label_;
		
		/**
		 * Constructor
		 * @param receiptPrintingControl Receipt printing control
		 * @param label Label
		 */
		private C3ReceiptPrintingControls(String receiptPrintingControl, String label) {
			this.receiptPrintingControl_ = receiptPrintingControl;
			this.label_ = label;
		}
		
		
		/**
		 * Get receipt printing control
		 * @return String Receipt printing control
		 */
		public String getReceiptPrintingControl() {
			return receiptPrintingControl_;
		}
		
		/**
		 * Get label
		 * @return String Label
		 */
		public String getLabel() {
			return label_;
		}
		
		/**
		 * Find printing control by printing control
		 * 
		 * @param receiptPrintingControl Receipt printing control
		 * @return receipt printing control
		 */
		public static C3ReceiptPrintingControls findPrintingControl(String receiptPrintingControl) {			
			if (receiptPrintingControl == null) return null;			
			for (C3ReceiptPrintingControls item : values()) {				
				String key = item.getReceiptPrintingControl();
				if (receiptPrintingControl.length() >= key.length() && key.equals(receiptPrintingControl.substring(0, key.length()))) return item;				
			}
			return null;
		}
	}
	
	/**
	 * List of all C3 loyalty form factor
	 */
	enum C3LoyaltyFormFactors {
		
		/**
		 * Keys are two characters with a leading zero. A one-character input such as "1" is
		 * shorter than every key and gives null.
		 */
		C3_LOYALTYFORMFACTOR_SMART_CARD("01", "SMART CARD"),
		C3_LOYALTYFORMFACTOR_CONTACTLESS_CARD("02", "CONTACTLESS CARD"),
		C3_LOYALTYFORMFACTOR_MOBILE_MLM("03", "MOBILE MLM"),
		C3_LOYALTYFORMFACTOR_APPLE_VAS("04", "APPLE VAS"),
		C3_LOYALTYFORMFACTOR_SWIPE_CARD("05", "SWIPE CARD");
		

		
		private String loyaltyFormFactor_;
		private String label_;
		
		/**
		 * Constructor
		 * @param loyaltyFormFactor Loyalty form factor
		 * @param label Label
		 */
		private C3LoyaltyFormFactors(String loyaltyFormFactor, String label) {
			this.loyaltyFormFactor_ = loyaltyFormFactor;
			this.label_ = label;
		}
		
		
		/**
		 * Get loyalty form factor
		 * @return String Loyalty form factor
		 */
		public String getLoyaltyFormFactor() {
			return loyaltyFormFactor_;
		}
		
		/**
		 * Get label
		 * @return String Label
		 */
		public String getLabel() {
			return label_;
		}
		
		
		/**
		 * Find loyalty form factor by loyalty form factor
		 * 
		 * @param loyaltyFormFactor Loyalty form factor
		 * @return loyalty form factor
		 */
		public static C3LoyaltyFormFactors findFormFactor(String loyaltyFormFactor) {			
			if (loyaltyFormFactor == null) return null;			
			for (C3LoyaltyFormFactors item : values()) {				
				String key = item.getLoyaltyFormFactor();
				// Two-character prefix match: "0299" returns CONTACTLESS CARD. The keys share no
				// prefix, so declaration order does not affect the result.
				if (loyaltyFormFactor.length() >= key.length() && key.equals(loyaltyFormFactor.substring(0, key.length()))) return item;				
			}
			return null;
		}
	}
	
	/**
	 * List of all C3 loyalty model use cases
	 */
	enum C3LoyaltyUseCases {
		
		/**
		 * The two digits are read as a pair. "00", "01", "10" and "11" each name one use case, and
		 * a single digit matches none.
		 */
		C3_LOYALTYUSECASE_LOYALTY_OR_PAYMENT("00", "LOYALTY OR PAYMENT"),
		C3_LOYALTYUSECASE_LOYALTY_AND_PAYMENT("01", "LOYALTY AND PAYMENT"),
		C3_LOYALTYUSECASE_LOYALTY_ONLY("10", "LOYALTY ONLY"),
		C3_LOYALTYUSECASE_PAYMENT_ONLY("11", "PAYMENT ONLY");
		

		
		private String loyaltyUseCase_;
		private String label_;
		
		/**
		 * Constructor
		 * @param loyaltyUseCase Loyalty use case
		 * @param label Label
		 */
		private C3LoyaltyUseCases(String loyaltyUseCase, String label) {
			this.loyaltyUseCase_ = loyaltyUseCase;
			this.label_ = label;
		}
		
		
		/**
		 * Get loyalty use case
		 * @return String Loyalty use case
		 */
		public String getLoyaltyUseCase() {
			return loyaltyUseCase_;
		}
		
		/**
		 * Get label
		 * @return String Label
		 */
		public String getLabel() {
			return label_;
		}
		
		
		/**
		 * Find loyalty use case by loyalty use case
		 * 
		 * @param loyaltyUseCase Loyalty use case
		 * @return loyalty use case
		 */
		public static C3LoyaltyUseCases findUseCase(String loyaltyUseCase) {			
			if (loyaltyUseCase == null) return null;			
			for (C3LoyaltyUseCases item : values()) {				
				String key = item.getLoyaltyUseCase();
				// Only the first two characters of the input are compared, case-sensitively. Null
				// or shorter input gives null.
				if (loyaltyUseCase.length() >= key.length() && key.equals(loyaltyUseCase.substring(0, key.length()))) return item;				
			}
			return null;
		}
	}
	
	
	/**
	 * List of all C3 PAN Key entry options
	 */
	enum C3PanKeyEntryOptions {
		
		/**
		 * Single-digit keys. Input beyond the first character is ignored by the lookup.
		 */
		C3_PKEOPTION_STANDARD("0", "STANDARD PKE"),
		C3_PKEOPTION_VOUCHERONPED_NOAUTH("1", "VOUCHER ON PED - NO AUTH"),
		C3_PKEOPTION_VOUCHERONPED_WITHAUTHKEYED("2", "VOUCHER ON PED - WITH AUTH KEYED");
		

		
		private String pkeOption_;
		private String label_;
		
		/**
		 * Constructor
		 * @param pkeOption Pan key entry option
		 * @param label Label
		 */
		private C3PanKeyEntryOptions(String pkeOption, String label) {
			this.pkeOption_ = pkeOption;
			this.label_ = label;
		}
		
		
		/**
		 * Get PKE option
		 * @return String PKE option
		 */
		public String getPKEOption() {
			return pkeOption_;
		}
		
		/**
		 * Get label
		 * @return String Label
		 */
		public String getLabel() {
			return label_;
		}
		
		
		/**
		 * Find PKE option by PKE option
		 * 
		 * @param pkeOption PKE option
		 * @return PKE option
		 */
		public static C3PanKeyEntryOptions findPKEOption(String pkeOption) {			
			if (pkeOption == null) return null;			
			for (C3PanKeyEntryOptions item : values()) {				
				String key = item.getPKEOption();
				if (pkeOption.length() >= key.length() && key.equals(pkeOption.substring(0, key.length()))) return item;				
			}
			return null;
		}
	}
	
	
	/**
	 * List of all C3 message steps
	 */
	enum C3MessageSteps {
		
		/**
		 * Keys are case-sensitive upper-case letters, so "t" does not find TRANSACTION.
		 */
		C3_MESSAGESTEP_TRANSACTION("T", "TRANSACTION"),
		C3_MESSAGESTEP_RECORDING("R", "RECORDING"),
		C3_MESSAGESTEP_ABORT("K", "ABORT"),
		C3_MESSAGESTEP_COMPLETED("C", "COMPLETED"),
		C3_MESSAGESTEP_SESSION("S", "SESSION"),
		C3_MESSAGESTEP_PROCESSING("P", "PROCESSING");
		

		
		private String messageStep_;
		private String label_;
		
		/**
		 * Constructor
		 * @param messageStep Message step
		 * @param label Label
		 */
		private C3MessageSteps(String messageStep, String label) {
			this.messageStep_ = messageStep;
			this.label_ = label;
		}
		
		
		/**
		 * Get message step
		 * @return String Message step
		 */
		public String getMessageStep() {
			return messageStep_;
		}
		
		/**
		 * Get label
		 * @return String Label
		 */
		public String getLabel() {
			return label_;
		}
		
		
		/**
		 * Find message step by message step
		 * 
		 * @param messageStep Message step
		 * @return message step
		 */
		public static C3MessageSteps findStep(String messageStep) {			
			if (messageStep == null) return null;			
			for (C3MessageSteps item : values()) {				
				String key = item.getMessageStep();
				// The first character decides the step. Null, empty and unknown input all give
				// null.
				if (messageStep.length() >= key.length() && key.equals(messageStep.substring(0, key.length()))) return item;				
			}
			return null;
		}
	}
	

	/**
	 * List of Axis supported languages
	 */
	enum C3Languages {
		
		/**
		 * Each language carries the name of the ISO-8859 charset used with it. Several languages
		 * share ISO-8859-1, so the encoding is not unique per language.
		 */
		C3_LANGUAGE_EN("en", "ISO-8859-1", "English"),
		C3_LANGUAGE_BG("bg", "ISO-8859-5", "Bulgarian"),
		C3_LANGUAGE_CS("cs", "ISO-8859-2", "Czech"),
		C3_LANGUAGE_DA("da", "ISO-8859-1", "Danish"),
		C3_LANGUAGE_NL("nl", "ISO-8859-1", "Dutch"),
		C3_LANGUAGE_ET("et", "ISO-8859-4", "Estonian"),
		C3_LANGUAGE_FI("fi", "ISO-8859-1", "Finnish"),
		C3_LANGUAGE_FR("fr", "ISO-8859-1", "French"),
		C3_LANGUAGE_DE("de", "ISO-8859-1", "German"),
		C3_LANGUAGE_EL("el", "ISO-8859-7", "Greek"),
		C3_LANGUAGE_HU("hu", "ISO-8859-2", "Hungarian"),
		C3_LANGUAGE_IT("it", "ISO-8859-1", "Italian"),
		C3_LANGUAGE_IS("is", "ISO-8859-1", "Icelandic"),
		C3_LANGUAGE_LV("lv", "ISO-8859-4", "Latvian"),
		C3_LANGUAGE_LT("lt", "ISO-8859-4", "Lithuanian"),
		C3_LANGUAGE_MT("mt", "ISO-8859-3", "Maltese"),
		C3_LANGUAGE_NO("no", "ISO-8859-1", "Norwegian"),
		C3_LANGUAGE_PL("pl", "ISO-8859-2", "Polish"),
		C3_LANGUAGE_PT("pt","ISO-8859-1", "Portuguese"),
		C3_LANGUAGE_RO("ro","ISO-8859-2", "Romanian"),
		C3_LANGUAGE_SK("sk", "ISO-8859-2", "Slovak"),
		C3_LANGUAGE_SL("sl", "ISO-8859-2", "Slovene"),
		C3_LANGUAGE_SP("sp", "ISO-8859-1", "Spanish"),
		C3_LANGUAGE_SV("sv", "ISO-8859-1", "Swedish")
		;

		private String languageCode_;
		private String languageEncoding_;
		private String languageName_;
		
		/**
		 * Constructor
		 * @param languageCode Language code
		 * @param languageEncoding Encoding
		 * @param languageName Language name
		 */
		private C3Languages(String languageCode, String languageEncoding, String languageName) {
			this.languageCode_ = languageCode;
			this.languageEncoding_ = languageEncoding;
			this.languageName_ = languageName;
		}
		
		/**
		 * Get language code
		 * @return String Language code
		 */
		public String getLanguageCode() {
			return languageCode_;
		}
		
		/**
		 * Get language encoding
		 * @return String Language encoding
		 */
		public String getLanguageEncoding() {
			return languageEncoding_;
		}
		
		
		/**
		 * Get  language name
		 * @return String Language name
		 */
		public String getLanguageName() {
			return languageName_;
		}
		
		/**
		 * Find language by code
		 * 
		 * @param languageCode Language code
		 * @return the Axis language
		 */
		public static C3Languages findCode(String languageCode) {			
			if (languageCode == null) return null;			
			for (C3Languages item : values()) {
				String key = item.getLanguageCode();
				// Case-insensitive prefix match: "EN" and "en_GB" both return English. Only the
				// listed two-letter codes are recognised.
				if (languageCode.length() >= key.length() && key.equalsIgnoreCase(languageCode.substring(0, key.length()))) return item;
			}
			return null;
		}
	}
	
	/**
	 * List of all C3 supported currencies
	 */
	enum C3Currencies {
		
		/**
		 * Numeric codes are three-character strings with leading zeros kept, as in "036". A lookup
		 * with "36" is shorter than the key and gives null.
		 */
		C3_CURRENCY_AUD("036", "AUD", "Australian Dollar"),
		C3_CURRENCY_CAD("124", "CAD", "Canadian Dollar"),
		C3_CURRENCY_CNY("156", "CNY", "Chinese Yuan"),
		C3_CURRENCY_CZK("203", "CZK", "Czech Krone"),
		C3_CURRENCY_DKK("208", "DKK", "Danish Krone"),
		C3_CURRENCY_HKD("344", "HKD", "Hong Kong Dollar"),
		C3_CURRENCY_HUF("348", "HUF", "Hungarian Forint"),
		C3_CURRENCY_ISK("352", "ISK", "Icelandic Krone"),
		C3_CURRENCY_JPY("392", "JPY", "Japanese Yen"),
		C3_CURRENCY_KRW("410", "KRW", "Korean Won"),
		C3_CURRENCY_MXN("484", "MXN", "Mexican Peso"),
		C3_CURRENCY_NZD("554", "NZD", "New Zealand Dollar"),
		C3_CURRENCY_NOK("578", "NOK", "Norwegian Krone"),
		C3_CURRENCY_RUB("643", "RUB", "Russian Ruble"),
		C3_CURRENCY_SGD("702", "SGD", "Singapore Dollar"),
		C3_CURRENCY_SEK("752", "SEK", "Swedish Krone"),
		C3_CURRENCY_CHF("756", "CHF", "Swiss Franc"),
		C3_CURRENCY_GBP("826", "GBP", "Great Britain Pound"),
		C3_CURRENCY_USD("840", "USD", "US Dollar"),
		C3_CURRENCY_TWD("901", "TWD", "Taiwan Dollar"),
		C3_CURRENCY_RON("946", "RON", "Romanian Leu"),
		C3_CURRENCY_TRY("949", "TRY", "Turkish Pound"),
		C3_CURRENCY_EUR("978", "EUR", "Euro"),
		C3_CURRENCY_PLN("985", "PLN", "Polish Zloty")
		;
		
		
		private String currencyCodeNum_;
		private String currencyCodeAlpha_;
		private String currencyLabel_;
		
		/**
		 * Constructor
		 * @param currencyCodeNum Currency code num
		 * @param currencyCodeAlpha Currency code alpha
		 * @param currencyLabel Currency label
		 */
		private C3Currencies(String currencyCodeNum, String currencyCodeAlpha, String currencyLabel) {
			this.currencyCodeNum_ = currencyCodeNum;
			this.currencyCodeAlpha_ = currencyCodeAlpha;
			this.currencyLabel_ = currencyLabel;
		}
		
		
		/**
		 * Get currency code num
		 * @return String Currency code num
		 */
		public String getCurrencyCodeNum() {
			return currencyCodeNum_;
		}
		
		/**
		 * Get currency code alpha
		 * @return String Currency code alpha
		 */
		public String getCurrencyCodeAlpha() {
			return currencyCodeAlpha_;
		}
		
		
		/**
		 * Get currency label
		 * @return String Currency label
		 */
		public String getCurrencyLabel() {
			return currencyLabel_;
		}
		
		
		/**
		 * Find currency by currency code num
		 * 
		 * @param currencyCodeNum Currency code num
		 * @return the currency
		 */
		public static C3Currencies findCodeNum(String currencyCodeNum) {			
			if (currencyCodeNum == null) return null;			
			for (C3Currencies item : values()) {				
				String key = item.getCurrencyCodeNum();
				// Exact-case prefix match on three digits: "9781" returns EUR. Every key is three
				// digits, so no key is a prefix of another.
				if (currencyCodeNum.length() >= key.length() && key.equals(currencyCodeNum.substring(0, key.length()))) return item;
			}
			return null;
		}
		
		/**
		 * Find currency by currency code alpha
		 * 
		 * @param currencyCodeAlpha Currency code alpha
		 * @return the currency
		 */
		public static C3Currencies findCodeAlpha(String currencyCodeAlpha) {			
			if (currencyCodeAlpha == null) return null;			
			for (C3Currencies item : values()) {				
				String key = item.getCurrencyCodeAlpha();
				// Unlike the numeric lookup, the alphabetic code is compared ignoring case, so
				// "eur" returns EUR. Only the first three characters of the input are read.
				if (currencyCodeAlpha.length() >= key.length() && key.equalsIgnoreCase(currencyCodeAlpha.substring(0, key.length()))) return item;
			}
			return null;
		}
	}
	
	/**
	 * List of all C3 online mode
	 */
	enum C3OnlineModes {
		
		/**
		 * There is no constant for "2", so findMode("2") gives null.
		 */
		C3_ONLINEMODE_AXIS_PRIMARY("0", "AXIS PRIMARY"),
		C3_ONLINEMODE_AXIS_SECONDARY("1", "AXIS SECONDARY"),
		C3_ONLINEMODE_OFFLINE("3", "OFFLINE");
		

		
		private String onlineMode_;
		private String label_;
		
		/**
		 * Constructor
		 * @param onlineMode Online mode
		 * @param label Label
		 */
		private C3OnlineModes(String onlineMode, String label) {
			this.onlineMode_ = onlineMode;
			this.label_ = label;
		}
		
		
		/**
		 * Get online mode
		 * @return String Online mode
		 */
		public String getOnlineMode() {
			return onlineMode_;
		}
		
		/**
		 * Get label
		 * @return String Label
		 */
		public String getLabel() {
			return label_;
		}
		
		
		/**
		 * Find online mode by online mode
		 * 
		 * @param onlineMode Online mode
		 * @return online mode
		 */
		public static C3OnlineModes findMode(String onlineMode) {			
			if (onlineMode == null) return null;			
			for (C3OnlineModes item : values()) {				
				String key = item.getOnlineMode();
				// The first character of the input decides the mode. Null or empty input gives
				// null.
				if (onlineMode.length() >= key.length() && key.equals(onlineMode.substring(0, key.length()))) return item;				
			}
			return null;
		}
	}
	
	
	/**
	 * List of all C3 token offline algorithms
	 */
	enum C3TokenOfflineAlgorithms {
		
		/**
		 * This is the only algorithm listed, so any input starting with "1" returns it and all
		 * other input gives null.
		 */
		C3_TOKENOFFLINEALGO_INGENICO_SHA_224("1", "INGENICO HMAC-SHA224")
		;
		

		
		private String algorithm_;
		private String label_;
		
		/**
		 * Constructor
		 * @param algorithm Algorithm
		 * @param label Label
		 */
		private C3TokenOfflineAlgorithms(String algorithm, String label) {
			this.algorithm_ = algorithm;
			this.label_ = label;
		}
		
		
		/**
		 * Get algorithm
		 * @return String Algorithm
		 */
		public String getAlgorithm() {
			return algorithm_;
		}
		
		/**
		 * Get label
		 * @return String Label
		 */
		public String getLabel() {
			return label_;
		}
		
		
		/**
		 * Find algorithm by algorithm
		 * 
		 * @param algorithm Algorithm
		 * @return algorithm
		 */
		public static C3TokenOfflineAlgorithms findAlgorithm(String algorithm) {			
			if (algorithm == null) return null;			
			for (C3TokenOfflineAlgorithms item : values()) {				
				String key = item.getAlgorithm();
				// Prefix match on a one-character key: "1" and "1xyz" both return the HMAC-SHA224
				// entry.
				if (algorithm.length() >= key.length() && key.equals(algorithm.substring(0, key.length()))) return item;				
			}
			return null;
		}
	}

  /**
   * Folders type definitions
   * @category MainFolderType
   */
  static public enum C3FolderTypes
  {
    /**
     * A value starting with a space matches NONE, so a blank field is reported as NONE rather than
     * null. Codes must stay unique here, as findType returns the first declared match and a
     * duplicate would never be reached.
     */
    C3_FOLDERTYPE_NONE          (" ", "NONE"),                   // 0x20
    C3_FOLDERTYPE_OPEN          ("1", "OPEN"),                   // 0x31
    C3_FOLDERTYPE_CLOSE         ("3", "CLOSE"),                  // 0x33
    C3_FOLDERTYPE_UPDATE        ("6", "UPDATE"),                 // 0x36
    C3_FOLDERTYPE_QUERY         ("8", "QUERY"),                  // 0x38
    C3_FOLDERTYPE_TOPUP         ("9", "TOPUP"),                  // 0x39
    C3_FOLDERTYPE_TRANSACTION   ("T", "TRANSACTION"),            // 0x54
    C3_FOLDERTYPE_RECORDING     ("R", "RECORDING");
              // 0x52

    private String folderType_;
    private String label_;

    C3FolderTypes(
      String folderType, String label
    )
    {
      this.folderType_ = folderType;
      this.label_      = label;
    }

    public String getFolderType() 
    {
      return folderType_; 
    }

    public String getLabel() 
    {
      return label_; 
    }

    /**
     * Returns the first constant, in declaration order, whose code is a prefix of value; all codes
     * are one character, so only the leading character decides and "T01" gives TRANSACTION. A null
     * or empty value, or an unlisted first character, gives null, and the comparison is
     * case-sensitive, so "t" does not match.
     */
    public static C3FolderTypes findType (String value)
    {
      if (value == null)
        return null;

      for (C3FolderTypes x : C3FolderTypes.values())
      {
        String type = x.getFolderType();
        // get the first bytes of data
        if (value.length() >= type.length() && type.equals(value.substring (0, type.length())))
        {
          return x;
        }
      }
      return null;
    }
  }

  /**
   * Meal vouchers type definitions (ASCII values)
   */
  static public enum C3MealVouchers
  {
    /**
     * Digits and lowercase letters are distinct codes; each must stay unique within this enum,
     * since findMealVoucher returns the first declared match.
     */
    C3_MEALVOUCHER_NONE                    (" ", "NONE"),                   // 0x20
    C3_MEALVOUCHER_CHEQUE_DEJEUNER_CNS     ("1", "CHEQUE DEJEUNER (CONECS)"),// 0x31
    C3_MEALVOUCHER_EDENRED                 ("2", "EDENRED"),                // 0x32
    C3_MEALVOUCHER_NATIXIS                 ("3", "NATIXIS"),                // 0x33
    C3_MEALVOUCHER_SODEXO                  ("4", "SODEXO"),                 // 0x34
    C3_MEALVOUCHER_CHEQUE_DEJEUNER_TRD     ("5", "CHEQUE DEJEUNER (TRD)"),  // 0x35
    C3_MEALVOUCHER_MONIZZE                 ("6", "MONIZZE"),                // 0x36
    C3_MEALVOUCHER_CALLIO                  ("7", "CALLIO"),                 // 0x37
    C3_MEALVOUCHER_GASTRO                  ("8", "GASTRO"),                 // 0x38
    C3_MEALVOUCHER_GASTRO_PAYPASS          ("9", "GASTRO PAYPASS"),         // 0x39
    C3_MEALVOUCHER_MONEO_RESTO_TRD         ("a", "MONEO RESTO (TRD)"),      // 0x61
    C3_MEALVOUCHER_MONETICO_TRD            ("b", "MONETICO (TRD)"),         // 0x62
    C3_MEALVOUCHER_DIGIBON_TRD             ("c", "DIGIBON (TRD)"),          // 0x63
    C3_MEALVOUCHER_UP                      ("d", "UP"),                     // 0x64
    C3_MEALVOUCHER_LUNCHR_TRD              ("j", "LUNCHR (TRD)"),
    C3_MEALVOUCHER_WORKLIFE_TRD            ("o", "WORKLIFE (TRD)"),
    C3_MEALVOUCHER_WEDOOFOOD_TRD           ("w", "WEDOOFOOD (TRD)");

    private String mealVoucher_;
    private String label_;

    C3MealVouchers(
      String mealVoucher, String label
    )
    {
      this.mealVoucher_ = mealVoucher;
      this.label_       = label;
    }

    public String getMealVoucher() 
    {
      return mealVoucher_; 
    }

    public String getLabel() 
    {
      return label_; 
    }

    /**
     * Same prefix rule as findType: "a" gives MONEO RESTO (TRD) while "A" gives null, and "1"
     * gives the CONECS cheque dejeuner code, not the TRD one, which is "5".
     */
    public static C3MealVouchers findMealVoucher (String value)
    {
      if (value == null)
        return null;

      for (C3MealVouchers x : C3MealVouchers.values())
      {
        String type = x.getMealVoucher();
        // get the first bytes of data
        if (value.length() >= type.length() && type.equals(value.substring (0, type.length())))
        {
          return x;
        }
      }
      return null;
    }
  }

  /**
   * Card sub types for PAS
   * @category CardSubType
   */
  static public enum C3CardSubTypesPAS
  {
    /**
     * "h" and "i" are also used by C3CardSubTypesCPA for other schemes, so these values only mean
     * something together with the PAS card type.
     */
    C3_CARDSUBTYPE_VISA_CARREFOUR          ("h", "VISA CARREFOUR"),         // 0x68
    C3_CARDSUBTYPE_FLEX_2                  ("i", "FLEX-2 (VISA CARREFOUR PRE-PAID)");
// 0x69

    private String cardSubType_;
    private String label_;

    C3CardSubTypesPAS(
      String cardSubType, String label
    )
    {
      this.cardSubType_ = cardSubType;
      this.label_       = label;
    }

    public String getCardSubType() 
    {
      return cardSubType_; 
    }

    public String getLabel() 
    {
      return label_; 
    }
  }

  /**
   * Card sub types for CPA
   * @category CardSubType
   */
  static public enum C3CardSubTypesCPA
  {
    /**
     * These codes overlap the PAS table ("h" and "i") and the meal voucher table ("9", "d"); a
     * code alone never identifies a sub type, the card type has to be read with it.
     */
    C3_CARDSUBTYPE_FIN_DOMESTIC            ("9", "FIN DOMESTIC"),           // 0x39
    C3_CARDSUBTYPE_VISA                    ("d", "VISA"),                   // 0x64
    C3_CARDSUBTYPE_MASTERCARD              ("e", "MASTERCARD"),             // 0x65
    C3_CARDSUBTYPE_MAESTRO                 ("f", "MAESTRO"),                // 0x66
    C3_CARDSUBTYPE_BANCONTACT              ("g", "BANCONTACT"),             // 0x67
    C3_CARDSUBTYPE_PAGOBANCOMAT            ("h", "PAGOBANCOMAT"),           // 0x68
    C3_CARDSUBTYPE_DINERS                  ("i", "DINERS"),                 // 0x69
    C3_CARDSUBTYPE_CUP                     ("k", "CUP"),                    // 0x6B
    C3_CARDSUBTYPE_AMEX                    ("l", "AMEX"),                   // 0x6C
    C3_CARDSUBTYPE_CB                      ("m", "CB FRANCE"),
    C3_CARDSUBTYPE_VISA_DEBIT              ("n", "VISA DEBIT"),             // 0x6E
    C3_CARDSUBTYPE_JCB                     ("p", "JCB");
                    // 0x70

    private String cardSubType_;
    private String label_;

    C3CardSubTypesCPA(
      String cardSubType, String label
    )
    {
      this.cardSubType_ = cardSubType;
      this.label_       = label;
    }

    public String getCardSubType() 
    {
      return cardSubType_; 
    }

    public String getLabel() 
    {
      return label_; 
    }
  }

   /**
    * Card sub types, each one associated with the
    * (card type, card sub type) pairs that identify it.
    * @category CardSubType
    */
   static public enum C3CardSubTypes
  {
    /**
     * Declared first, so for EMV and SSC the code "1" resolves here before any later constant
     * could claim it.
     */
    C3_CARDSUBTYPE_CBTEST                  (new JC3ApiConstants.Pair[] {JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_EMV, "1"), JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_SSC, "1")} , "CB TEST"),

// the same meal voucher value for all types of card (EMV, SSC, CPA, PAS, CNS and CNX)
    C3_CARDSUBTYPE_EDENRED                 (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_EMV  , C3MealVouchers.C3_MEALVOUCHER_EDENRED.getMealVoucher()), 
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_SSC  , C3MealVouchers.C3_MEALVOUCHER_EDENRED.getMealVoucher()), 
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3MealVouchers.C3_MEALVOUCHER_EDENRED.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_PAS  , C3MealVouchers.C3_MEALVOUCHER_EDENRED.getMealVoucher()), 
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CNS  , C3MealVouchers.C3_MEALVOUCHER_EDENRED.getMealVoucher()), 
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CNX  , C3MealVouchers.C3_MEALVOUCHER_EDENRED.getMealVoucher()) 
      }, "EDENRED"),

    C3_CARDSUBTYPE_NATIXIS                 (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_EMV  , C3MealVouchers.C3_MEALVOUCHER_NATIXIS.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_SSC  , C3MealVouchers.C3_MEALVOUCHER_NATIXIS.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3MealVouchers.C3_MEALVOUCHER_NATIXIS.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_PAS  , C3MealVouchers.C3_MEALVOUCHER_NATIXIS.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CNS  , C3MealVouchers.C3_MEALVOUCHER_NATIXIS.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CNX  , C3MealVouchers.C3_MEALVOUCHER_NATIXIS.getMealVoucher())
      }, "NATIXIS"),

    C3_CARDSUBTYPE_SODEXO                  (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_EMV  , C3MealVouchers.C3_MEALVOUCHER_SODEXO.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_SSC  , C3MealVouchers.C3_MEALVOUCHER_SODEXO.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3MealVouchers.C3_MEALVOUCHER_SODEXO.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_PAS  , C3MealVouchers.C3_MEALVOUCHER_SODEXO.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CNS  , C3MealVouchers.C3_MEALVOUCHER_SODEXO.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CNX  , C3MealVouchers.C3_MEALVOUCHER_SODEXO.getMealVoucher())
      }, "SODEXO"),

// TRD value, except for CNS/CNX which use the CONECS value
    C3_CARDSUBTYPE_CHEQUE_DEJEUNER         (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_EMV  , C3MealVouchers.C3_MEALVOUCHER_CHEQUE_DEJEUNER_TRD.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_SSC  , C3MealVouchers.C3_MEALVOUCHER_CHEQUE_DEJEUNER_TRD.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3MealVouchers.C3_MEALVOUCHER_CHEQUE_DEJEUNER_TRD.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_PAS  , C3MealVouchers.C3_MEALVOUCHER_CHEQUE_DEJEUNER_TRD.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CNS  , C3MealVouchers.C3_MEALVOUCHER_CHEQUE_DEJEUNER_CNS.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CNX  , C3MealVouchers.C3_MEALVOUCHER_CHEQUE_DEJEUNER_CNS.getMealVoucher())
      }, "CHEQUE DEJEUNER"),

// EMV, SSC and CPA card sub types (ASCII format) 
    C3_CARDSUBTYPE_MONEO_RESTO             (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_EMV  , C3MealVouchers.C3_MEALVOUCHER_MONEO_RESTO_TRD.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_SSC  , C3MealVouchers.C3_MEALVOUCHER_MONEO_RESTO_TRD.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3MealVouchers.C3_MEALVOUCHER_MONEO_RESTO_TRD.getMealVoucher())
      }, "MONEO RESTO"),

    /**
     * Like MONEO RESTO, only EMV, SSC and CPA are listed, so a PAS card carrying "b" finds no sub
     * type.
     */
    C3_CARDSUBTYPE_MONETICO                (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_EMV  , C3MealVouchers.C3_MEALVOUCHER_MONETICO_TRD.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_SSC  , C3MealVouchers.C3_MEALVOUCHER_MONETICO_TRD.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3MealVouchers.C3_MEALVOUCHER_MONETICO_TRD.getMealVoucher())
      }, "MONETICO"),

    C3_CARDSUBTYPE_DIGIBON                 (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_EMV  , C3MealVouchers.C3_MEALVOUCHER_DIGIBON_TRD.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_SSC  , C3MealVouchers.C3_MEALVOUCHER_DIGIBON_TRD.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3MealVouchers.C3_MEALVOUCHER_DIGIBON_TRD.getMealVoucher())
      }, "DIGIBON"),

    C3_CARDSUBTYPE_LUNCHR                  (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_EMV  , C3MealVouchers.C3_MEALVOUCHER_LUNCHR_TRD.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_SSC  , C3MealVouchers.C3_MEALVOUCHER_LUNCHR_TRD.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3MealVouchers.C3_MEALVOUCHER_LUNCHR_TRD.getMealVoucher())
      }, "LUNCHR"),

    C3_CARDSUBTYPE_WORKLIFE                (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_EMV  , C3MealVouchers.C3_MEALVOUCHER_WORKLIFE_TRD.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_SSC  , C3MealVouchers.C3_MEALVOUCHER_WORKLIFE_TRD.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3MealVouchers.C3_MEALVOUCHER_WORKLIFE_TRD.getMealVoucher())
      }, "WORKLIFE"),

    C3_CARDSUBTYPE_WEDOOFOOD               (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_EMV  , C3MealVouchers.C3_MEALVOUCHER_WEDOOFOOD_TRD.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_SSC  , C3MealVouchers.C3_MEALVOUCHER_WEDOOFOOD_TRD.getMealVoucher()),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3MealVouchers.C3_MEALVOUCHER_WEDOOFOOD_TRD.getMealVoucher())
      }, "WEDOOFOOD"),

// CPA only card sub types
    C3_CARDSUBTYPE_FIN_DOMESTIC            (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3CardSubTypesCPA.C3_CARDSUBTYPE_FIN_DOMESTIC.getCardSubType())}, "FIN DOMESTIC"),

    C3_CARDSUBTYPE_VISA                    (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3CardSubTypesCPA.C3_CARDSUBTYPE_VISA.getCardSubType())}, "VISA"),

    C3_CARDSUBTYPE_MASTERCARD             (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3CardSubTypesCPA.C3_CARDSUBTYPE_MASTERCARD.getCardSubType())}, "MASTERCARD"),

    C3_CARDSUBTYPE_MAESTRO                 (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3CardSubTypesCPA.C3_CARDSUBTYPE_MAESTRO.getCardSubType())}, "MAESTRO"),

    C3_CARDSUBTYPE_BANCONTACT              (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3CardSubTypesCPA.C3_CARDSUBTYPE_BANCONTACT.getCardSubType())}, "BANCONTACT"),

    C3_CARDSUBTYPE_PAGOBANCOMAT            (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3CardSubTypesCPA.C3_CARDSUBTYPE_PAGOBANCOMAT.getCardSubType())}, "PAGOBANCOMAT"),

    C3_CARDSUBTYPE_DINERS                  (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3CardSubTypesCPA.C3_CARDSUBTYPE_DINERS.getCardSubType())}, "DINERS"),

    C3_CARDSUBTYPE_CUP                     (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3CardSubTypesCPA.C3_CARDSUBTYPE_CUP.getCardSubType())}, "CUP"),

    C3_CARDSUBTYPE_AMEX                    (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3CardSubTypesCPA.C3_CARDSUBTYPE_AMEX.getCardSubType())}, "AMEX"),

    C3_CARDSUBTYPE_CB                      (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3CardSubTypesCPA.C3_CARDSUBTYPE_CB.getCardSubType())}, "CB FRANCE"),

    C3_CARDSUBTYPE_VISA_DEBIT                (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3CardSubTypesCPA.C3_CARDSUBTYPE_VISA_DEBIT.getCardSubType())}, "VISA DEBIT"),

    C3_CARDSUBTYPE_JCB                     (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_CPA  , C3CardSubTypesCPA.C3_CARDSUBTYPE_JCB.getCardSubType())}, "JCB"),

// PAS only card sub types
    C3_CARDSUBTYPE_VISA_CARREFOUR          (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_PAS  , C3CardSubTypesPAS.C3_CARDSUBTYPE_VISA_CARREFOUR.getCardSubType())}, "VISA CARREFOUR"),

    C3_CARDSUBTYPE_FLEX_2                  (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_PAS  , C3CardSubTypesPAS.C3_CARDSUBTYPE_FLEX_2.getCardSubType())}, "FLEX-2 (VISA CARREFOUR PRE-PAID)"),

    C3_CARDSUBTYPE_MONIZZE                 (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_PAS  , C3MealVouchers.C3_MEALVOUCHER_MONIZZE.getMealVoucher())}, "MONIZZE"),

    C3_CARDSUBTYPE_CALLIO                  (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_PAS  , C3MealVouchers.C3_MEALVOUCHER_CALLIO.getMealVoucher())}, "CALLIO"),

    C3_CARDSUBTYPE_GASTRO                  (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_PAS  , C3MealVouchers.C3_MEALVOUCHER_GASTRO.getMealVoucher())}, "GASTRO"),

    C3_CARDSUBTYPE_GASTRO_PAYPASS          (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_PAS  , C3MealVouchers.C3_MEALVOUCHER_GASTRO_PAYPASS.getMealVoucher())}, "GASTRO PAYPASS"),

    C3_CARDSUBTYPE_UP                      (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_PAS  , C3MealVouchers.C3_MEALVOUCHER_UP.getMealVoucher())}, "UP"),

    /**
     * This is the only constant keyed on ACP and ACE; it shares "1" with CB TEST and the CONECS
     * cheque dejeuner, and only the card type tells them apart.
     */
    C3_CARDSUBTYPE_ONEY                    (new JC3ApiConstants.Pair[] {
      //  card type                                        card subtype
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_ACP  , "1"),
      JC3ApiConstants.Pair.create(C3CardTypes.C3_CARDTYPE_ACE  , "1")}, "ONEY CARD");

    /**
     * Each pair is a card type plus the sub-type code expected for it; one constant may list
     * several card types with the same or different codes.
     */
    private Pair[] pairs_;
  private String label_;

    /**
     * The array is kept as given; its order only matters within this constant, since
     * findCardSubType walks it element by element.
     */
    C3CardSubTypes(
    Pair[] pairs, String label
    )
  {
    this.pairs_ = pairs;
      this.label_ = label;
  }

    public Pair[] getPairs()
  {
      return pairs_;
  }

  public String getLabel() 
  {
    return label_; 
  }

    public static JC3ApiConstants.C3CardSubTypes findCardSubType (String cardType, String ssCarte)
    {
      // Null is rejected before c3FieldEmpty is called, and either argument failing these checks
      // returns null without trying any match.
      if (cardType == null || JC3ApiUtils.c3FieldEmpty(cardType) ||
          ssCarte == null || JC3ApiUtils.c3FieldEmpty(ssCarte))
        return null;

      // Constants are tried in declaration order and the first pair matching both codes wins, so
      // moving a constant can change the result. For card type EMV with sub type "1", CB TEST is
      // returned because it is declared before every other EMV pair; CHEQUE DEJEUNER only answers
      // "1" for CNS and CNX.
      for (C3CardSubTypes x : C3CardSubTypes.values())
      {
        for (JC3ApiConstants.Pair pair : x.getPairs())
        {
          // Both codes are compared as prefixes, so trailing characters in cardType or ssCarte are
          // ignored and a sub type "d7" still matches "d".
          String ct = pair.cardType_.getCardType();
          String sc = pair.ssCarte_;
          // get the first bytes of data
          if (cardType.length() >= ct.length() && 
              ct.equals(cardType.substring (0, ct.length())))
          {
            // The sub-type code is only checked once the card type has matched, which is what lets
            // one code mean different things: with card type CPA, "d" gives VISA and "9" gives FIN
            // DOMESTIC, while with PAS the same "d" gives UP and "9" gives GASTRO PAYPASS.
            if (ssCarte.length() >= sc.length() && 
                sc.equals(ssCarte.substring (0, sc.length())))
            {
              return x;
            }
          }
        }
      }
      // Null also covers a known card type whose code has no pair, for example card type CNS with
      // "5", since the TRD cheque dejeuner code is only listed for EMV, SSC, CPA and PAS.
      return null;
    }
  }

  /**
   * Binds one card type to one sub-type code; instances are only built through create, and the
   * fields are read directly by findCardSubType.
   */
  static class Pair
  {
    C3CardTypes cardType_;
    String      ssCarte_;
  private Pair(C3CardTypes cType, String ss) {
    this.cardType_ = cType;
    this.ssCarte_ = ss;
  }
  static Pair create(C3CardTypes c, String ss) 
  {
    return new Pair(c,ss);
  }
  }
	/**
	 * C3 Card types enumeration to be used along with {@link com.alnolix.fr.jc3api.JC3ApiMessages JC3ApiMessages} and
	 * {@link com.alnolix.fr.jc3api.JC3ApiObjects JC3ApiObjects} extended classes for generic AppliType processing.
	 * <br><br>Cards types values and tri-grammes from C3 documentation
	 */
	enum C3CardTypes
	{

		/**
		 * Declaration order decides lookups. findType returns the first entry whose code is a
		 * prefix of the input, so reordering entries changes which one wins where codes collide.
		 */
		C3_CARDTYPE_UNDEFINED("0", "ANY", "UNDEFINED"),
		C3_CARDTYPE_EMV("T", "EMV", "CB EMV"),
		C3_CARDTYPE_VAD("I", "VAD", "CB VAD"),
		C3_CARDTYPE_LBS("G", "LBS", "CB PLBS"),
		C3_CARDTYPE_SSC("J", "SSC", "CB CONTACTLESS"),
		C3_CARDTYPE_CPA("c", "CPA", "CPA SEPA FAST"),
		C3_CARDTYPE_AME("6", "AME", "AMEX"),
		C3_CARDTYPE_AMS(")", "AMS", "AMEX EXPRESSPAY"),
		C3_CARDTYPE_JCE("D", "JCE", "JCB EMV"),
		C3_CARDTYPE_DCF("7", "DCF", "DINERS"),
		C3_CARDTYPE_CHQ("N", "CHQ", "CHEQUE"),
		C3_CARDTYPE_CNS("g", "CNS", "CONECS"),
		C3_CARDTYPE_CNX("v", "CNX", "CONECS CONTACTLESS"),
		C3_CARDTYPE_COF("2", "COF", "COFINOGA PISTE"),
		C3_CARDTYPE_CFE("l", "CFE", "COFINOGA EMV"),
		/**
		 * GAX and FFI share the code "9". findType reaches GAX first, so a "9" input always
		 * resolves to GAX. FFI can only be reached through findTrigram("FFI") or by naming the
		 * constant directly.
		 */
		C3_CARDTYPE_GAX("9", "GAX", "GENERIC AXIS"),
		C3_CARDTYPE_FFI("9", "FFI", "FRANFINANCE"),
		C3_CARDTYPE_CTD("8", "CTD", "CETELEM"),
		C3_CARDTYPE_FNF("F", "FNF", "FINAREF ARGENCE"),
		C3_CARDTYPE_PAS("b", "PAS", "CB PASS EMV"),
		C3_CARDTYPE_CDM("W", "CDM", "PNF CREDIT MUTUEL"),
		C3_CARDTYPE_ACP("V", "ACP", "ACCORD PISTE"),
		C3_CARDTYPE_ACE("p", "ACE", "ACCORD EMV"),
		C3_CARDTYPE_CUP("m", "CUP", "CUP"),
		C3_CARDTYPE_CUI("e", "CUI", "CUP ICBC EMV"),
		C3_CARDTYPE_CMC("o", "CMC", "CUP CMCIC"),
		C3_CARDTYPE_UQP("1", "UQP", "UNION PAY QUICKPASS"),
		C3_CARDTYPE_NXS("/", "NXS", "NATIXIS MULTI SCHEMES"),
		/**
		 * This entry's trigram is "FCC", so findTrigram("FCC") returns it and findTrigram("DCC")
		 * returns null.
		 */
		C3_CARDTYPE_DCC("f", "FCC", "DCC"),
		C3_CARDTYPE_PCC("&", "PCC", "FCC PRE-AUTHORIZATION"),
		C3_CARDTYPE_APH("k", "APH", "ALPHYRA"),
		C3_CARDTYPE_GAV("z", "GAV", "GESTION DES AVOIRS"),
		C3_CARDTYPE_PSD("j", "PSD", "PROSODIE"),
		C3_CARDTYPE_VAS("H", "VAS", "VALUE ADDED SERVICES"),
		C3_CARDTYPE_IPS("\"", "IPS", "INGENICO PREPAID SERVICES"),
		C3_CARDTYPE_OLA("-", "OLA", "ONLINE APPLICATION"),
		C3_CARDTYPE_ELF("X", "ELF", "ELF"),
		C3_CARDTYPE_NAV("!", "NAV", "NAVIGO"),
		C3_CARDTYPE_MVO("(", "MVO", "MEAL VOUCHER"),
		C3_CARDTYPE_AGC("y", "AGC", "APACS GIFT CARD"),
		C3_CARDTYPE_BTA(";", "BTA", "BANKING TELLER APPLICATION"),
		C3_CARDTYPE_CII("4", "CII", "CUSTOMER INTERACTION INTERFACES"),
		C3_CARDTYPE_CSU("U", "CSU", "CARTE SYSTEME U"),
		C3_CARDTYPE_APT("C", "APT", "OP2GO TRANSIT APPLICATION"),
		C3_CARDTYPE_BPL("M", "BPL", "BUY NOW PAY LATER"),
		C3_CARDTYPE_PMS("a", "PMS", "PROMOSTIM RECORD CARD"),
		C3_CARDTYPE_H24("E", "H24", "H24 FUEL CARD"),
		C3_CARDTYPE_SCO("B", "SCO", "SOFINCO");

		/**
		 * These fields are assigned only in the constructor and exposed through getters alone, so
		 * each entry's code, trigram and label stay fixed.
		 */
		private String cardType_;
		private String trigram_;
		private String label_;

		/**
		 * Constructor
		 * @param cardType C3 card type value
		 * @param trigram C3 card type trigram
		 * @param label C3 card type label
		 */
		private C3CardTypes(String cardType, String trigram, String label)
		{
			cardType_ = cardType;
			trigram_ = trigram;
			label_ = label;
		}

		/**
		 * C3 Card type value getter
		 * @return Card type value
		 */
		public String getCardType()
		{
			return cardType_;
		}

		/**
		 * C3 Card type trigram getter
		 * @return Card type trigram
		 */
		public String getTrigram()
		{
			return trigram_;
		}

		/**
		 * C3 Card type label getter
		 * @return Card type label
		 */
		public String getLabel()
		{
			return label_;
		}

		/**
		 * Overridden toString() method to build C3 Card type "value (trigram)"
		 * @return Card type description
		 */
		public String toString()
		{
			// For GUI use - "value (trigram)"
			return(getCardType()+" ("+getTrigram()+")");
		}

		/**
		 * Used to retrieve the C3CardTypes enum entry corresponding to a C3 Card type value
		 * @param cardType C3 Card type value
		 * @return The C3CardTypes enum entry corresponding to a C3 Card type value or null if no match
		 */
		public static C3CardTypes findType(String cardType)
		{
			// Retrieve C3CardTypes entry for specified C3 Card Type value

			C3CardTypes cardTypeEntry;
			// The input only has to start with an entry's code, so trailing characters are
			// ignored. Every code here is one character, so only the first character decides:
			// "T05" gives EMV. The comparison is case-sensitive, so "c" is CPA while "C" is APT.
			// The length test keeps substring from throwing on input shorter than the code; an
			// empty string matches nothing and yields null. Only an input exactly equal to "P" or
			// "O" is rewritten to "N" (CHEQUE). "P1" is not rewritten and, with no "P" entry,
			// yields null.
			C3CardTypes[] cardTypesList;
			String typeValue;

			// Check C3 Card Type value is set
			if(cardType == null)
				return null;

			// Fix for C3 Card Type = 'P' & 'O', same behaviour as 'N'
			if(cardType.equals("P") || cardType.equals("O"))
				cardType = "N";

			// Retrieve enum list of C3CardTypes entries
			cardTypesList = C3CardTypes.values();

			// Cycle through each entry until a match occurs
			for(int i=0; i<cardTypesList.length; i++)
			{
				// Get current entry
				cardTypeEntry = cardTypesList[i];

				// Retrieve C3 Card Type value for current entry
				typeValue = cardTypeEntry.getCardType();

				// Check specified C3 Card Type value matches
				if(cardType.length() >= typeValue.length() && typeValue.equals(cardType.substring(0, typeValue.length())))
					return cardTypeEntry;
			}

			// Reached when the first character matches no code.
			return null;
		}

		/**
		 * Used to retrieve the C3CardTypes enum entry corresponding to a C3 Card Type trigram
		 * @param trigram C3 Card Type trigram
		 * @return The C3CardTypes enum entry corresponding to a C3 Card Type trigram or null if no match
		 */
		public static C3CardTypes findTrigram(String trigram)
		{
			// Retrieve C3CardTypes entry for specified trigram

			C3CardTypes cardTypeEntry;
			// Trigram lookup is an exact, case-sensitive match on the whole string, with no
			// rewriting, so "emv" or "EMV " returns null. All trigrams are distinct, so
			// declaration order does not affect the result here.
			C3CardTypes[] cardTypesList;
			String trigramValue;

			// Check trigram is set
			if(trigram == null)
				return null;

			// Retrieve enum list of C3CardTypes entries
			cardTypesList = C3CardTypes.values();

			// Cycle through each entry until a match occurs
			for(int i=0; i<cardTypesList.length; i++)
			{
				// Get current entry
				cardTypeEntry = cardTypesList[i];

				// Retrieve trigram for current entry
				trigramValue = cardTypeEntry.getTrigram();

				// Check specified trigram matches
				if(trigramValue.equals(trigram))
					return cardTypeEntry;
			}

			return null;
		}
	}

	/**
	 * C3 Authentication methods enumeration to be used along with {@link com.alnolix.fr.jc3api.JC3ApiMessages JC3ApiMessages}
	 * and {@link com.alnolix.fr.jc3api.JC3ApiObjects JC3ApiObjects} extended classes for generic AppliType processing.
	 * <br><br>Authentication methods from C3 documentation
	 */
	enum C3AuthenticationMethods
	{
		/**
		 * NONE is a single space, so under the prefix match in findMethod any input beginning with
		 * a space maps to NONE.
		 */
		C3_AUTHMETHOD_NONE(" ", "NONE"),
		C3_AUTHMETHOD_NOT_AUTHENTIFIED("0", "NOT AUTHENTIFIED"),
		C3_AUTHMETHOD_PIN("1", "PIN"),
		C3_AUTHMETHOD_CHEQUE("2", "CHEQUE"),
		C3_AUTHMETHOD_SIGNATURE("8", "SIGNATURE"),
		C3_AUTHMETHOD_PIN_SIGNATURE("9", "PIN + SIGNATURE");
		
		private String authMethod_;
		private String label_;
		
		/**
		 * Constructor
		 * @param authMethod C3 Authentication method
		 * @param label C3 Authentication method label
		 */
		private C3AuthenticationMethods(String authMethod, String label)
		{
			authMethod_ = authMethod;
			label_ = label;
		}
		
		/**
		 * C3 Authentication method getter
		 * @return Authentication method
		 */
		public String getAuthMethod()
		{
			return authMethod_;
		}
		
		/**
		 * C3 Authentication method label getter
		 * @return Authentication method label
		 */
		public String getLabel()
		{
			return label_;
		}
		
		/**
		 * Used to retrieve the C3AuthenticationMethods enum entry corresponding to a C3 authentication method
		 * @param authMethod C3 authentication method
		 * @return The C3AuthenticationMethods enum entry corresponding to a C3 authentication method or null if no match
		 */
		public static C3AuthenticationMethods findMethod(String authMethod)
		{
			// Retrieve C3AuthenticationMethods entry for specified C3 authentication method
			
			C3AuthenticationMethods authMethodEntry;
			// Same prefix rule as C3CardTypes.findType but without the P/O rewrite. Only the first
			// character is compared, so "19" gives PIN, and "" yields null.
			C3AuthenticationMethods[] authMethodsList;
			String methodValue;
			
			// Check authentication method value is set
			if(authMethod == null)
				return null;
			
			// Retrieve enum list of C3AuthenticationMethods entries
			authMethodsList = C3AuthenticationMethods.values();
			
			// Cycle through each entry until a match occurs
			for(int i=0; i<authMethodsList.length; i++)
			{
				// Get current authentication method entry
				authMethodEntry = authMethodsList[i];
				
				// Retrieve authentication method value for current entry
				methodValue = authMethodEntry.getAuthMethod();
				
				// Check specified authentication method value matches
				if(authMethod.length() >= methodValue.length() && methodValue.equals(authMethod.substring(0, methodValue.length())))
					return authMethodEntry;
			}
			
			return null;
		}
	}

	/**
	 * C3 Entry modes enumeration to be used along with {@link com.alnolix.fr.jc3api.JC3ApiMessages JC3ApiMessages}
	 * and {@link com.alnolix.fr.jc3api.JC3ApiObjects JC3ApiObjects} extended classes for generic AppliType processing.
	 * <br><br>Entry modes values extracted from C3 documentation
	 */
	enum C3EntryModes
	{
		/**
		 * Codes in this table are two characters. NONE is two spaces, so a single space does not
		 * match it.
		 */
		C3_ENTRYMODE_NONE("  ", "NONE"),
		C3_ENTRYMODE_MANUAL("01", "MANUAL"),
		C3_ENTRYMODE_MAGSTRIPE("02", "MAGSTRIPE"),
		C3_ENTRYMODE_CMC7("04", "CMC7"),
		C3_ENTRYMODE_CHIP("05", "CHIP"),
		C3_ENTRYMODE_CHIP_CONTACTLESS("07", "CHIP CONTACTLESS"),
		C3_ENTRYMODE_FALLBACK("26", "FALLBACK"),
		C3_ENTRYMODE_MAGSTRIPE_CONTACTLESS("91", "MAGSTRIPE CONTACTLESS");

		private String entryMode_;
		private String label_;

		/**
		 * Constructor
		 * @param entryMode C3 card entry mode
		 * @param label C3 card entry mode label
		 */
		private C3EntryModes(String entryMode, String label)
		{
			entryMode_ = entryMode;
			label_ = label;
		}

		/**
		 * C3 card entry mode getter
		 * @return Card entry mode
		 */
		public String getEntryMode()
		{
			return entryMode_;
		}

		/**
		 * C3 card entry mode label getter
		 * @return Card entry mode label
		 */
		public String getLabel()
		{
			return label_;
		}

		/**
		 * Used to retrieve the C3EntryModes enum entry corresponding to a C3 entry mode
		 * @param entryMode C3 card entry mode
		 * @return The C3EntryModes enum entry corresponding to a C3 entry mode or null if no match
		 */
		public static C3EntryModes findMode(String entryMode)
		{
			// Retrieve C3EntryModes entry for specified C3 entry mode

			C3EntryModes entryModeEntry;
			// The prefix rule on two-character codes means the input must be at least two
			// characters long. "5" or "" returns null, while "05" or "05A" gives CHIP. The length
			// test prevents substring from throwing on such short inputs.
			C3EntryModes[] entryModesList;
			String modeValue;

			// Check entry mode value is set
			if(entryMode == null)
				return null;

			// Retrieve enum list of C3EntryModes entries
			entryModesList = C3EntryModes.values();

			// Cycle through each entry until a match occurs
			for(int i=0; i<entryModesList.length; i++)
			{
				// Get current entry mode entry
				entryModeEntry = entryModesList[i];

				// Retrieve entry mode value for current entry
				modeValue = entryModeEntry.getEntryMode();

				// Check specified entry mode value matches
				if(entryMode.length() >= modeValue.length() && modeValue.equals(entryMode.substring(0, modeValue.length())))
					return entryModeEntry;
			}

			return null;
		}
	}

	/**
	 * C3 Transaction conditions enumeration to be used along with {@link com.alnolix.fr.jc3api.JC3ApiMessages
	 * JC3ApiMessages} and {@link com.alnolix.fr.jc3api.JC3ApiObjects JC3ApiObjects} extended classes for generic
	 * AppliType processing.
	 * <br><br>Transaction conditions values extracted from C3 documentation
	 */
	enum C3TransactionConditions
	{
		/**
		 * NONE is a single space and is distinct from "0" UNDEFINED; both are valid matches.
		 */
		C3_TRANSCONDITION_NONE(" ", "NONE"),
		C3_TRANSCONDITION_UNDEFINED("0", "UNDEFINED"),
		C3_TRANSCONDITION_FORCED_AFTER_BANK_CALL("1", "FORCED AFTER BANK CALL"),
		C3_TRANSCONDITION_FORCED_BEFORE_BANK_CALL("2", "FORCED BEFORE BANK CALL"),
		C3_TRANSCONDITION_VOICE_REFERRAL("3", "VOICE REFERRAL"),
		C3_TRANSCONDITION_NOT_FORCED("4", "NOT FORCED");

		private String transactionCondition_;
		private String label_;
		
		/**
		 * Constructor
		 * @param transactionCondition C3 transaction condition
		 * @param label C3 transaction condition label
		 */
		private C3TransactionConditions(String transactionCondition, String label)
		{
			transactionCondition_ = transactionCondition;
			label_ = label;
		}
		
		/**
		 * C3 transaction condition getter
		 * @return Transaction condition
		 */
		public String getTransactionCondition()
		{
			return transactionCondition_;
		}
		
		/**
		 * C3 transaction condition label getter
		 * @return Transaction condition label
		 */
		public String getLabel()
		{
			return label_;
		}
		
		/**
		 * Used to retrieve the C3TransactionConditions enum entry corresponding to a C3 transaction condition
		 * @param transactionCondition C3 transaction condition
		 * @return The C3TransactionConditions enum entry corresponding to a C3 transaction condition or null if no match
		 */
		public static C3TransactionConditions findCondition(String transactionCondition)
		{
			// Retrieve C3TransactionConditions entry for specified C3 transaction condition
			
			C3TransactionConditions transConditionEntry;
			// The first character decides, so "4X" gives NOT FORCED. Empty input yields null.
			C3TransactionConditions[] transConditionsList;
			String conditionValue;
			
			// Check transaction condition value is set
			if(transactionCondition == null)
				return null;
			
			// Retrieve enum list of C3TransactionConditions entries
			transConditionsList = C3TransactionConditions.values();
			
			// Cycle through each entry until a match occurs
			for(int i=0; i<transConditionsList.length; i++)
			{
				// Get current transaction condition entry
				transConditionEntry = transConditionsList[i];
				
				// Retrieve transaction condition value for current entry
				conditionValue = transConditionEntry.getTransactionCondition();
				
				// Check specified transaction condition value matches
				if(transactionCondition.length() >= conditionValue.length() &&
						conditionValue.equals(transactionCondition.substring(0, conditionValue.length())))
					return transConditionEntry;
			}
			
			return null;
		}
	}

	/**
	 * C3 Transaction types enumeration to be used along with {@link com.alnolix.fr.jc3api.JC3ApiMessages JC3ApiMessages}
	 * and {@link com.alnolix.fr.jc3api.JC3ApiObjects JC3ApiObjects} extended classes for generic AppliType processing.
	 * <br><br>Transaction types values extracted from C3 documentation
	 */
	enum C3AutoTypes
	{
		/**
		 * Codes are one character and case-sensitive, so "g" does not match GET LAST TRANSACTION.
		 */
		C3_AUTOTYPE_NONE(" ", "NONE"),
		C3_AUTOTYPE_FORCE_AUTHORIZATION("1", "FORCE AUTHORIZATION"),
		C3_AUTOTYPE_TRANSACTION_STATUS("2", "TRANSACTION STATUS"),
		C3_AUTOTYPE_TICKET_REPRINT_BY_CARD("4", "TICKET REPRINT BY CARD"),
		C3_AUTOTYPE_GET_LAST_TRANSACTION("G", "GET LAST TRANSACTION");

		private String autoType_;
		private String label_;

		/**
		 * Constructor
		 * @param autoType C3 transaction type
		 * @param label C3 transaction type label
		 */
		private C3AutoTypes(String autoType, String label)
		{
			autoType_ = autoType;
			label_ = label;
		}

		/**
		 * C3 transaction type value getter
		 * @return Transaction type value
		 */
		public String getAutoType()
		{
			return autoType_;
		}

		/**
		 * C3 transaction type label getter
		 * @return Transaction type label
		 */
		public String getLabel()
		{
			return label_;
		}

		/**
		 * Used to retrieve the C3AutoTypes enum entry corresponding to a C3 transaction type
		 * @param autoType C3 transaction type
		 * @return The C3AutoTypes enum entry corresponding to a C3 transaction type or null if no match
		 */
		public static C3AutoTypes findType(String autoType)
		{
			// Retrieve C3AutoTypes entry for specified C3 transaction type

			C3AutoTypes autoTypeEntry;
			// Same first-character prefix rule as the other tables. "3" matches nothing and yields
			// null.
			C3AutoTypes[] autoTypesList;
			String trTypeValue;

			// Check transaction type value is set
			if(autoType == null)
				return null;

			// Retrieve enum list of C3AutoTypes entries
			autoTypesList = C3AutoTypes.values();

			// Cycle through each entry until a match occurs
			for(int i=0; i<autoTypesList.length; i++)
			{
				// Get current transaction type entry
				autoTypeEntry = autoTypesList[i];

				// Retrieve transaction type value for current entry
				trTypeValue = autoTypeEntry.getAutoType();

				// Check specified transaction type value matches
				if(autoType.length() >= trTypeValue.length() && trTypeValue.equals(autoType.substring(0, trTypeValue.length())))
					return autoTypeEntry;
			}

			return null;
		}
	}

	/**
	 * C3 Card readers enumeration to be used along with {@link com.alnolix.fr.jc3api.JC3ApiMessages JC3ApiMessages}
	 * and {@link com.alnolix.fr.jc3api.JC3ApiObjects JC3ApiObjects} extended classes for generic AppliType processing.
	 * <br><br>Card readers values extracted from C3 documentation
	 */
	enum C3CardReaders
	{
		/**
		 * This table has no NONE entry. "0" is MAGSTRIPE, so a zero code resolves to a reader
		 * rather than to nothing.
		 */
		C3_CARDREADER_MAGSTRIPE("0", "MAGSTRIPE"),
		C3_CARDREADER_CHIP("1", "CHIP"),
		C3_CARDREADER_ALL("2", "ALL"),
		C3_CARDREADER_ISO1_ISO2("3", "ISO1-ISO2"),
		C3_CARDREADER_ISO1("4", "ISO1"),
		C3_CARDREADER_FELICA("5", "FELICA"),
		C3_CARDREADER_CALIPSO("6", "CALIPSO"),
		C3_CARDREADER_MIFARE("7", "MIFARE"),
		C3_CARDREADER_BADGE_AIR("A", "BADGE AIR");

		private String cardReader_;
		private String label_;

		/**
		 * Constructor
		 * @param cardReader C3 card reader
		 * @param label C3 card reader label
		 */
		private C3CardReaders(String cardReader, String label)
		{
			cardReader_ = cardReader;
			label_ = label;
		}

		/**
		 * C3 card reader getter
		 * @return Card reader
		 */
		public String getCardReader()
		{
			return cardReader_;
		}

		/**
		 * C3 card reader label getter
		 * @return Card reader label
		 */
		public String getLabel()
		{
			return label_;
		}

		/**
		 * Used to retrieve the C3CardReaders enum entry corresponding to a C3 card reader
		 * @param cardReader C3 card reader
		 * @return The C3CardReaders enum entry corresponding to a C3 card reader or null if no match
		 */
		public static C3CardReaders findReader(String cardReader)
		{
			// Retrieve C3CardReaders entry for specified C3 card reader

			C3CardReaders cardReaderEntry;
			// First-character prefix match, case-sensitive, so "a" does not find BADGE AIR.
			C3CardReaders[] cardReadersList;
			String readerValue;

			// Check card reader value is set
			if(cardReader == null)
				return null;

			// Retrieve enum list of C3CardReaders entries
			cardReadersList = C3CardReaders.values();

			// Cycle through each entry until a match occurs
			for(int i=0; i<cardReadersList.length; i++)
			{
				// Get current card reader entry
				cardReaderEntry = cardReadersList[i];

				// Retrieve card reader value for current entry
				readerValue = cardReaderEntry.getCardReader();

				// Check specified card reader value matches
				if(cardReader.length() >= readerValue.length() && readerValue.equals(cardReader.substring(0, readerValue.length())))
					return cardReaderEntry;
			}

			return null;
		}
	}

	/**
	 * C3 Reader types enumeration to be used along with {@link com.alnolix.fr.jc3api.JC3ApiMessages JC3ApiMessages}
	 * and {@link com.alnolix.fr.jc3api.JC3ApiObjects JC3ApiObjects} extended classes for generic AppliType processing.
	 * <br><br>Reader types values extracted from C3 documentation
	 */
	enum C3ReaderTypes
	{
		/**
		 * There is no code "3", so such input yields null from findType.
		 */
		C3_READERTYPE_NONE("0", "NONE"),
		C3_READERTYPE_MANUAL("1", "MANUAL"),
		C3_READERTYPE_EXTERNAL("2", "EXTERNAL"),
		C3_READERTYPE_EAN_OR_PRODUCT_CODE("4", "EAN OR PRODUCT CODE"),
		C3_READERTYPE_USER_DATA("5", "USER DATA");

		private String readerType_;
		private String label_;

		/**
		 * Constructor
		 * @param readerType C3 reader type
		 * @param label C3 reader type label
		 */
		private C3ReaderTypes(String readerType, String label)
		{
			readerType_ = readerType;
			label_ = label;
		}

		/**
		 * C3 reader type getter
		 * @return Reader type
		 */
		public String getReaderType()
		{
			return readerType_;
		}

		/**
		 * C3 reader type label getter
		 * @return Reader type label
		 */
		public String getLabel()
		{
			return label_;
		}

		/**
		 * Used to retrieve the C3ReaderTypes enum entry corresponding to a C3 reader type
		 * @param readerType C3 reader type
		 * @return The C3ReaderTypes enum entry corresponding to a C3 reader type or null if no match
		 */
		public static C3ReaderTypes findType(String readerType)
		{
			// Retrieve C3ReaderTypes entry for specified C3 reader type

			C3ReaderTypes readerTypeEntry;
			C3ReaderTypes[] readersTypeList;
			String typeValue;

			// Check reader type value is set
			if(readerType == null)
				return null;

			// Retrieve enum list of C3ReaderTypes entries
			readersTypeList = C3ReaderTypes.values();

			// Cycle through each entry until a match occurs
			for(int i=0; i<readersTypeList.length; i++)
			{
				// Get current reader type entry
				readerTypeEntry = readersTypeList[i];

				// Retrieve reader type value for current entry
				typeValue = readerTypeEntry.getReaderType();

				// Check specified reader type value matches
				if(readerType.length() >= typeValue.length() && typeValue.equals(readerType.substring(0, typeValue.length())))
					return readerTypeEntry;
			}

			return null;
		}
	}

	/**
	 * C3 Tender types mapping to {@link com.alnolix.fr.jc3api.JC3ApiConstants.C3CardTypes C3CardTypes}
	 * enumeration to be used along with {@link com.alnolix.fr.jc3api.JC3ApiMessages JC3ApiMessages} and
	 * {@link com.alnolix.fr.jc3api.JC3ApiObjects JC3ApiObjects} extended classes for generic AppliType processing.
	 * <br><br>Tender types mapping extracted from C3 documentation
	 */
	enum C3TenderTypes
	{
		/**
		 * One tender entry wraps each C3CardTypes entry, in the same order. Code, trigram and
		 * label are all read through the wrapped card type, so they cannot drift from it. A card
		 * type added without a matching entry here makes both finders return null for it.
		 */
		C3_TENDERTYPE_UNDEFINED(C3CardTypes.C3_CARDTYPE_UNDEFINED),
		C3_TENDERTYPE_EMV(C3CardTypes.C3_CARDTYPE_EMV),
		C3_TENDERTYPE_VAD(C3CardTypes.C3_CARDTYPE_VAD),
		C3_TENDERTYPE_LBS(C3CardTypes.C3_CARDTYPE_LBS),
		C3_TENDERTYPE_SSC(C3CardTypes.C3_CARDTYPE_SSC),
		C3_TENDERTYPE_CPA(C3CardTypes.C3_CARDTYPE_CPA),
		C3_TENDERTYPE_AME(C3CardTypes.C3_CARDTYPE_AME),
		C3_TENDERTYPE_AMS(C3CardTypes.C3_CARDTYPE_AMS),
		C3_TENDERTYPE_JCE(C3CardTypes.C3_CARDTYPE_JCE),
		C3_TENDERTYPE_DCF(C3CardTypes.C3_CARDTYPE_DCF),
		C3_TENDERTYPE_CHQ(C3CardTypes.C3_CARDTYPE_CHQ),
		C3_TENDERTYPE_CNS(C3CardTypes.C3_CARDTYPE_CNS),
		C3_TENDERTYPE_CNX(C3CardTypes.C3_CARDTYPE_CNX),
		C3_TENDERTYPE_COF(C3CardTypes.C3_CARDTYPE_COF),
		C3_TENDERTYPE_CFE(C3CardTypes.C3_CARDTYPE_CFE),
		C3_TENDERTYPE_GAX(C3CardTypes.C3_CARDTYPE_GAX),
		C3_TENDERTYPE_FFI(C3CardTypes.C3_CARDTYPE_FFI),
		C3_TENDERTYPE_CTD(C3CardTypes.C3_CARDTYPE_CTD),
		C3_TENDERTYPE_FNF(C3CardTypes.C3_CARDTYPE_FNF),
		C3_TENDERTYPE_PAS(C3CardTypes.C3_CARDTYPE_PAS),
		C3_TENDERTYPE_CDM(C3CardTypes.C3_CARDTYPE_CDM),
		C3_TENDERTYPE_ACP(C3CardTypes.C3_CARDTYPE_ACP),
		C3_TENDERTYPE_ACE(C3CardTypes.C3_CARDTYPE_ACE),
		C3_TENDERTYPE_CUP(C3CardTypes.C3_CARDTYPE_CUP),
		C3_TENDERTYPE_CUI(C3CardTypes.C3_CARDTYPE_CUI),
		C3_TENDERTYPE_CMC(C3CardTypes.C3_CARDTYPE_CMC),
		C3_TENDERTYPE_UQP(C3CardTypes.C3_CARDTYPE_UQP),
		C3_TENDERTYPE_NXS(C3CardTypes.C3_CARDTYPE_NXS),
		C3_TENDERTYPE_DCC(C3CardTypes.C3_CARDTYPE_DCC),
		C3_TENDERTYPE_PCC(C3CardTypes.C3_CARDTYPE_PCC),
		C3_TENDERTYPE_APH(C3CardTypes.C3_CARDTYPE_APH),
		C3_TENDERTYPE_GAV(C3CardTypes.C3_CARDTYPE_GAV),
		C3_TENDERTYPE_PSD(C3CardTypes.C3_CARDTYPE_PSD),
		C3_TENDERTYPE_VAS(C3CardTypes.C3_CARDTYPE_VAS),
		C3_TENDERTYPE_IPS(C3CardTypes.C3_CARDTYPE_IPS),
		C3_TENDERTYPE_OLA(C3CardTypes.C3_CARDTYPE_OLA),
		C3_TENDERTYPE_ELF(C3CardTypes.C3_CARDTYPE_ELF),
		C3_TENDERTYPE_NAV(C3CardTypes.C3_CARDTYPE_NAV),
		C3_TENDERTYPE_MVO(C3CardTypes.C3_CARDTYPE_MVO),
		C3_TENDERTYPE_AGC(C3CardTypes.C3_CARDTYPE_AGC),
		C3_TENDERTYPE_BTA(C3CardTypes.C3_CARDTYPE_BTA),
		C3_TENDERTYPE_CII(C3CardTypes.C3_CARDTYPE_CII),
		C3_TENDERTYPE_CSU(C3CardTypes.C3_CARDTYPE_CSU),
		C3_TENDERTYPE_APT(C3CardTypes.C3_CARDTYPE_APT),
		C3_TENDERTYPE_BPL(C3CardTypes.C3_CARDTYPE_BPL),
		C3_TENDERTYPE_PMS(C3CardTypes.C3_CARDTYPE_PMS),
		C3_TENDERTYPE_H24(C3CardTypes.C3_CARDTYPE_H24),
		C3_TENDERTYPE_SCO(C3CardTypes.C3_CARDTYPE_SCO);

		/**
		 * Never null: every constant passes a C3CardTypes constant, and the field is assigned only
		 * in the constructor.
		 */
		private C3CardTypes c3CardType_;

		/**
		 * Constructor
		 * @param cardType C3 card type
		 */
		private C3TenderTypes(C3CardTypes cardType)
		{
			c3CardType_ = cardType;
		}

		/**
		 * C3 Tender type getter
		 * @return Tender type
		 */
		public String getTenderType()
		{
			return c3CardType_.getCardType();
		}

		/**
		 * C3 Tender type trigram getter
		 * @return Tender type trigram
		 */
		public String getTrigram()
		{
			return c3CardType_.getTrigram();
		}

		/**
		 * C3 Tender type label getter
		 * @return Tender type label
		 */
		public String getLabel()
		{
			return c3CardType_.getLabel();
		}

		/**
		 * Used to retrieve the C3TenderTypes enum entry corresponding to a C3 Tender type
		 * @param tenderType C3 Tender type
		 * @return The C3TenderTypes enum entry corresponding to a C3 Tender type or null if no match
		 */
		public static C3TenderTypes findType(String tenderType)
		{
			// Retrieve C3TenderTypes entry for specified C3 Tender type

			C3CardTypes cardType;
			// Delegates to C3CardTypes.findType, so the prefix rule and the "P"/"O" to "N" rewrite
			// apply here too. "P" gives the CHQ tender, and "9" gives GAX, never FFI. Enum
			// constants are singletons, so the identity comparison in the loop is exact.
			C3TenderTypes[] tenderTypesList;

			// Check tender type value is set
			if(tenderType == null)
				return null;

			// Retrieve matching C3CardType value
			cardType = C3CardTypes.findType(tenderType);
			if(cardType == null)
				return null;

			// Retrieve enum list of C3TenderTypes entries
			tenderTypesList = C3TenderTypes.values();

			// Cycle through each entry until a match occurs
			for(int i=0; i<tenderTypesList.length; i++)
			{
				// Check for matching C3CardTypes entry
				if(tenderTypesList[i].c3CardType_ == cardType)
					return tenderTypesList[i];
			}

			// Reached only when the card type exists but no tender entry wraps it.
			return null;
		}

		/**
		 * Used to retrieve the C3TenderTypes enum entry corresponding to a C3 Tender type trigram
		 * @param trigram C3 Tender type trigram
		 * @return The C3TenderTypes enum entry corresponding to a C3 Tender type trigram or null if no match
		 */
		public static C3TenderTypes findTrigram(String trigram)
		{
			// Retrieve C3TenderTypes entry for specified C3 Tender type trigram

			C3CardTypes cardType;
			// Trigram form of the same two-step lookup. It is exact and case-sensitive, and "FFI"
			// is the only input that reaches the FFI tender.
			C3TenderTypes[] tenderTypesList;

			// Check trigram value is set
			if(trigram == null)
				return null;

			// Retrieve matching C3CardType value
			cardType = C3CardTypes.findTrigram(trigram);
			if(cardType == null)
				return null;

			// Retrieve enum list of C3TenderTypes entries
			tenderTypesList = C3TenderTypes.values();

			// Cycle through each entry until a match occurs
			for(int i=0; i<tenderTypesList.length; i++)
			{
				// Check for matching C3CardTypes entry
				if(tenderTypesList[i].c3CardType_ == cardType)
					return tenderTypesList[i];
			}

			return null;
		}
	}

	// C3 operations with their command codes, flags and descriptions
	public enum C3Operations
	{
	/** DEBIT */ C3_OPERATION_DEBIT("C",null,null,null,null,null,true,false,"DEBIT"),
	/** DEBIT DEPOSIT */ C3_OPERATION_DEBIT_DEPOSIT("C",null,null,null,null,"D",true,false,"DEBIT DEPOSIT"),
	/** DEBIT DEFERRED (GIE CB) */ C3_OPERATION_DEBIT_DEFERRED_GIE_CB("C",null,null,null,null,"8",true,false,"DEBIT DEFERRED (GIE CB)"),
	/** DEBIT DEFERRED AUTHORISATION */ C3_OPERATION_DEBIT_DEFERRED_AUTHORISATION("C",null,null,null,null,"1",true,false,"DEBIT DEFERRED AUTHORISATION"),
	/** DEBIT DEFERRED COMPLETION */ C3_OPERATION_DEBIT_DEFERRED_COMPLETION("C",null,null,null,null,"3",true,false,"DEBIT DEFERRED COMPLETION"),
	/** DEBIT FROM USERDATA */ C3_OPERATION_DEBIT_AGAINST_USERDATA("C",null,"5",null,null,null,true,false,"DEBIT FROM USERDATA"),
	/** DEBIT WITH CASHBACK */ C3_OPERATION_DEBIT_CASHBACK("r",null,null,null,null,null,true,false,"DEBIT WITH CASHBACK"),
	/** DEBIT WITH CHEQUE */ C3_OPERATION_DEBIT_CHEQUE("G",null,null,null,null,null,true,false,"DEBIT WITH CHEQUE"),
	/** DEBIT PNF */ C3_OPERATION_DEBIT_PNF("Z",null,null,null,null,null,true,false,"DEBIT PNF"),
	/** REFUND */ C3_OPERATION_REFUND("D",null,null,null,null,null,true,false,"REFUND"),
	/** REFUND FROM USERDATA */ C3_OPERATION_REFUND_AGAINST_USERDATA("D",null,"5",null,null,null,true,false,"REFUND FROM USERDATA"),
	/** REVERSAL WITH CHEQUE */ C3_OPERATION_VOID_CHEQUE("H",null,null,null,null,null,true,false,"REVERSAL WITH CHEQUE"),
	/** REVERSAL LAST */ C3_OPERATION_VOID_LAST("J",null,null,null,null,null,true,false,"REVERSAL LAST"),
	/** REVERSAL LAST AUTOMATIC */ C3_OPERATION_VOID_LAST_AUTO("J",null,null,null,"1",null,true,false,"REVERSAL LAST AUTOMATIC"),
	/** REVERSAL WITH REF */ C3_OPERATION_VOID_REF("J",null,null,null,null,null,true,false,"REVERSAL WITH REF"),
	/** REVERSAL WITH PAYMENTID */ C3_OPERATION_VOID_PAYMENTID("J",null,null,null,null,null,true,false,"REVERSAL WITH PAYMENTID"),
	/** REVERSAL */	C3_OPERATION_VOID_ANY("U",null,null,null,null,null,true,false,"REVERSAL"),
	/** REVERSAL FROM USERDATA */ C3_OPERATION_VOID_ANY_AGAINST_USERDATA("U",null,"5",null,null,null,true,false,"REVERSAL FROM USERDATA"),
	/** REVERSAL OF REFUND */C3_OPERATION_VOID_REFUND("x",null,null,null,null,null,true,false,"REVERSAL OF REFUND"),
	/** REVERSAL OF REFUND FROM USERDATA */ C3_OPERATION_VOID_REFUND_AGAINST_USERDATA("x",null,"5",null,null,null,true,false,"REVERSAL OF REFUND FROM USERDATA"),
	/** CARD ACQUISITION */	C3_OPERATION_CARD_ACQUISITION("X",null,null,null,null,null,true,false,"CARD ACQUISITION"),
	/** CARD ACQUISITION BEFORE DEBIT */ C3_OPERATION_CARD_ACQUISITION_BEFORE_DEBIT("X","?C",null,null,null,null,true,false,"CARD ACQUISITION BEFORE DEBIT"),
	/** CARD ACQUISITION BEFORE DEBIT DEFERRED AUTHORISATION */ C3_OPERATION_CARD_ACQUISITION_BEFORE_DEBIT_DEFERRED_AUTHORISATION("X","?C",null,null,null,"1",true,false,"CARD ACQUISITION BEFORE DEBIT DEFERRED AUTHORISATION"),
	/** CARD ACQUISITION BEFORE REFUND */ C3_OPERATION_CARD_ACQUISITION_BEFORE_REFUND("X","?D",null,null,null,null,true,false,"CARD ACQUISITION BEFORE REFUND"),
	/** CARD ACQUISITION BEFORE REVERSAL OF LAST */ C3_OPERATION_CARD_ACQUISITION_BEFORE_VOID_LAST("X","?J",null,null,null,null,true,false,"CARD ACQUISITION BEFORE REVERSAL LAST"),
	/** CARD ACQUISITION BEFORE REVERSAL */ C3_OPERATION_CARD_ACQUISITION_BEFORE_VOID_ANY("X","?U",null,null,null,null,true,false,"CARD ACQUISITION BEFORE REVERSAL"),
	/** CARD ACQUISITION BEFORE REVERSAL OF REFUND */ C3_OPERATION_CARD_ACQUISITION_BEFORE_VOID_REFUND("X","?x",null,null,null,null,true,false,"CARD ACQUISITION BEFORE REVERSAL OF REFUND"),
	/** CARD ACQUISITION BEFORE BALANCE ENQUIRY */ C3_OPERATION_CARD_ACQUISITION_BEFORE_BALANCE_ENQUIRY("X","?E",null,null,null,null,true,false,"CARD ACQUISITION BEFORE BALANCE ENQUIRY"),
	/** CARD ACQUISITION BEFORE WITHDRAWAL */ C3_OPERATION_CARD_ACQUISITION_BEFORE_WITHDRAWAL("X","?W",null,null,null,null,true,false,"CARD ACQUISITION BEFORE WITHDRAWAL"),
	/** CARD ACQUISITION BEFORE PIN CHANGE */ C3_OPERATION_CARD_ACQUISITION_BEFORE_PIN_CHANGE("X","?l",null,null,null,null,true,false,"CARD ACQUISITION BEFORE PIN CHANGE"),
	/** CARD ACQUISITION BEFORE CASH DEPOSIT */ C3_OPERATION_CARD_ACQUISITION_BEFORE_CASH_DEPOSIT("X","?e",null,null,null,null,true,false,"CARD ACQUISITION BEFORE CASH DEPOSIT"),
	/** DEBIT AFTER CARD ACQUISITION */ C3_OPERATION_DEBIT_AFTER_CARD_ACQUISITION("Y","?C",null,null,null,null,true,false,"DEBIT AFTER CARD ACQUISITION"),
	/** DEBIT DEPOSIT AFTER CARD ACQUISITION */ C3_OPERATION_DEBIT_DEPOSIT_AFTER_CARD_ACQUISITION("Y","?C",null,null,null,"D",true,false,"DEBIT DEPOSIT AFTER CARD ACQUISITION"),
	/** DEBIT DEFERRED (GIE CB) AFTER CARD ACQUISITION */ C3_OPERATION_DEBIT_DEFERRED_GIE_CB_AFTER_CARD_ACQUISITION("Y","?C",null,null,null,"8",true,false,"DEBIT DEFERRED (GIE CB) AFTER CARD ACQUISITION"),
	/** DEBIT DEFERRED AUTHORISATION AFTER CARD ACQUISITION */ C3_OPERATION_DEBIT_DEFERRED_AUTHORISATION_AFTER_CARD_ACQUISITION("Y","?C",null,null,null,"1",true,false,"DEBIT DEFERRED AUTHORISATION AFTER CARD ACQUISITION"),
	/** REFUND AFTER CARD ACQUISITION */ C3_OPERATION_REFUND_AFTER_CARD_ACQUISITION("Y","?D",null,null,null,null,true,false,"REFUND AFTER CARD ACQUISITION"),
	/** REVERSAL OF LAST AFTER CARD ACQUISITION */ C3_OPERATION_VOID_LAST_AFTER_CARD_ACQUISITION("Y","?J",null,null,null,null,true,false,"REVERSAL LAST AFTER CARD ACQUISITION"),
	/** REVERSAL AFTER CARD ACQUISITION */ C3_OPERATION_VOID_ANY_AFTER_CARD_ACQUISITION("Y","?U",null,null,null,null,true,false,"REVERSAL AFTER CARD ACQUISITION"),
	/** REVERSAL OF REFUND AFTER CARD ACQUISITION */ C3_OPERATION_VOID_REFUND_AFTER_CARD_ACQUISITION("Y","?x",null,null,null,null,true,false,"REVERSAL OF REFUND AFTER CARD ACQUISITION"),
	/** BALANCE ENQUIRY AFTER CARD ACQUISITION */ C3_OPERATION_BALANCE_ENQUIRY_AFTER_CARD_ACQUISITION("Y","?E",null,null,null,null,true,false,"BALANCE ENQUIRY AFTER CARD ACQUISITION"),
	/** WITHDRAWAL AFTER CARD ACQUISITION */ C3_OPERATION_WITHDRAWAL_AFTER_CARD_ACQUISITION("Y","?W",null,null,null,null,true,false,"WITHDRAWAL AFTER CARD ACQUISITION"),
	/** PIN CHANGE AFTER CARD ACQUISITION */ C3_OPERATION_PIN_CHANGE_AFTER_CARD_ACQUISITION("Y","?l",null,null,null,null,true,false,"PIN CHANGE AFTER CARD ACQUISITION"),
	/** CASH DEPOSIT AFTER CARD ACQUISITION */ C3_OPERATION_CASH_DEPOSIT_AFTER_CARD_ACQUISITION("Y","?e",null,null,null,null,true,false,"CASH DEPOSIT AFTER CARD ACQUISITION"),
	/** ABORT AFTER CARD ACQUISITION */	C3_OPERATION_ABORT_AFTER_CARD_ACQUISITION("Y","00",null,null,null,null,false,true,"ABORT AFTER CARD ACQUISITION"),
	/** PRE AUTHORISATION OPEN */ C3_OPERATION_PRE_AUTHORISATION_OPEN("M",null,null,null,null,"1",true,false,"PRE AUTHORISATION OPEN"),
	/** PRE AUTHORISATION CLOSE */ C3_OPERATION_PRE_AUTHORISATION_CLOSE("M",null,null,null,null,"3",true,false,"PRE AUTHORISATION CLOSE"),
	/** PRE AUTHORISATION UPDATE */ C3_OPERATION_PRE_AUTHORISATION_UPDATE("M",null,null,null,null,"6",true,false,"PRE AUTHORISATION UPDATE"),
	/** PRE AUTHORISATION QUERY */ C3_OPERATION_PRE_AUTHORISATION_QUERY("M",null,null,null,null,"8",true,false,"PRE AUTHORISATION QUERY"),
	/** PRE AUTHORISATION TOPUP */ C3_OPERATION_PRE_AUTHORISATION_TOPUP("M",null,null,null,null,"9",true,false,"PRE AUTHORISATION TOPUP"),
	/** DEBIT UNATTENDED AUTHORISATION */ C3_OPERATION_DEBIT_UNATTENDED_AUTHORISATION("M",null,null,null,null,"T",true,false,"DEBIT UNATTENDED AUTHORISATION"),
	/** DEBIT UNATTENDED COMPLETION */ C3_OPERATION_DEBIT_UNATTENDED_COMPLETION("M",null,null,null,null,"R",true,false,"DEBIT UNATTENDED COMPLETION"),
	/** CASH */ C3_OPERATION_CASH("q",null,null,null,null,null,true,false,"CASH"),
	/** ACCOUNT VERIFY */ C3_OPERATION_ACCOUNT_VERIFY("t",null,null,null,null,null,true,false,"ACCOUNT VERIFY"),
	/** ACCOUNT PAYMENT */ C3_OPERATION_ACCOUNT_PAYMENT("u",null,null,null,null,null,true,false,"ACCOUNT PAYMENT"),
	/** ACCOUNT REFUND */ C3_OPERATION_ACCOUNT_REFUND("g",null,null,null,null,null,true,false,"ACCOUNT REFUND"),
	/** VOICE AUTHORISATION */	C3_OPERATION_VOICE_AUTHORISATION("C",null,null,null,null,"A",true,false,"VOICE AUTHORISATION"),
	/** BALANCE ENQUIRY */ C3_OPERATION_BALANCE_ENQUIRY("E",null,null,null,null,null,true,false,"BALANCE ENQUIRY"),
	/** WITHDRAWAL */ C3_OPERATION_WITHDRAWAL("W",null,null,null,null,null,true,false,"WITHDRAWAL"),
	/** PIN CHANGE */ C3_OPERATION_PIN_CHANGE("l",null,null,null,null,null,true,false,"PIN CHANGE"),
	/** CASH DEPOSIT */	C3_OPERATION_CASH_DEPOSIT("e",null,null,null,null,null,true,false,"CASH DEPOSIT"),
	/** TICKET REPRINT */ C3_OPERATION_TICKET_REPRINT("K",null,null,null,null,null,true,false,"TICKET REPRINT"),
	/** TICKET REPRINT BY CARD */ C3_OPERATION_TICKET_REPRINT_BYCARD("K",null,null,"4",null,null,true,false,"TICKET REPRINT BY CARD"),
	/** GET LAST TRANSACTION */ C3_OPERATION_GET_LAST_TRANSACTION("K",null,null,"G",null,null,true,false,"GET LAST TRANSACTION"),
	/** GENERIC OPERATION */ 	C3_OPERATION_GENERIC_OPERATION("z",null,null,null,null,null,true,false,"GENERIC OPERATION"),
	/** VAS QRCODE WALLET DEBIT */ C3_OPERATION_GENERIC_VAS_QRCODE_WALLET_DEBIT("z","HP","4",null,"10",null,true,false,"VAS QRCODE WALLET DEBIT"),
	/** VAS QRCODE WALLET REFUND */ C3_OPERATION_GENERIC_VAS_QRCODE_WALLET_REFUND("z","HS","0",null,"10",null,true,false,"VAS QRCODE WALLET REFUND"),
	/** VAS QRCODE WALLET REVERSAL */ C3_OPERATION_GENERIC_VAS_QRCODE_WALLET_VOID("z","Hh","0",null,"10",null,true,false,"VAS QRCODE WALLET REVERSAL"),
	/** VAS QRCODE WALLET HUB PAYCONIQ DEBIT */ C3_OPERATION_GENERIC_VAS_QRCODE_WALLET_HUB_PAYCONIQ_DEBIT("z","HP","0",null,"31",null,true,false,"VAS QRCODE WALLET HUB PAYCONIQ DEBIT"),
	/** VAS QRCODE WALLET HUB PAYCONIQ REFUND */ C3_OPERATION_GENERIC_VAS_QRCODE_WALLET_HUB_PAYCONIQ_REFUND("z","HS","0",null,"31",null,true,false,"VAS QRCODE WALLET HUB PAYCONIQ REFUND"),
	/** VAS QRCODE WALLET HUB ALIPAY PLUS DEBIT */ C3_OPERATION_GENERIC_VAS_QRCODE_WALLET_HUB_ALIPAY_PLUS_DEBIT("z","HP","4",null,"32",null,true,false,"VAS QRCODE WALLET HUB ALIPAY PLUS DEBIT"),
	/** VAS QRCODE WALLET HUB ALIPAY PLUS REFUND */ C3_OPERATION_GENERIC_VAS_QRCODE_WALLET_HUB_ALIPAY_PLUS_REFUND("z","HS","0",null,"32",null,true,false,"VAS QRCODE WALLET HUB ALIPAY PLUS REFUND"),
	/** VAS QRCODE WALLET HUB WECHAT DEBIT */ C3_OPERATION_GENERIC_VAS_QRCODE_WALLET_HUB_WECHAT_DEBIT("z","HP","4",null,"33",null,true,false,"VAS QRCODE WALLET HUB WECHAT DEBIT"),
	/** VAS QRCODE WALLET HUB WECHAT REFUND */ C3_OPERATION_GENERIC_VAS_QRCODE_WALLET_HUB_WECHAT_REFUND("z","HS","0",null,"33",null,true,false,"VAS QRCODE WALLET HUB WECHAT REFUND"),
	/** BPL DEBIT */ C3_OPERATION_GENERIC_BPL_DEBIT("z","MP","0",null,"21",null,true,false,"BPL DEBIT"),
	/** BPL REVERSAL */ C3_OPERATION_GENERIC_BPL_VOID("z","Mh","0",null,"21",null,true,false,"BPL REVERSAL"),
	/** CPA UNLOCK MAINTENANCE MODE */ C3_OPERATION_GENERIC_CPA_UNLOCK_MAINTENANCE_MODE("z","cm",null,null,null,null,false,true,"CPA UNLOCK MAINTENANCE MODE"),
	/** GAX STAFF DISCOUNT CARD */ C3_OPERATION_GENERIC_GAX_STAFF_DISCOUNT_CARD("z","9s",null,null,null,null,false,false,"GAX STAFF DISCOUNT CARD"),
	/** GAX UNSOLICITED CARD READ */ C3_OPERATION_GENERIC_GAX_UNSOLICITED_CARD_READ("z","9u",null,null,null,null,false,false,"GAX UNSOLICITED CARD READ"),
	/** GAX GET UNSOLICITED CARD DATA */ C3_OPERATION_GENERIC_GAX_GET_UNSOLICITED_CARD_DATA("z","9d","1",null,null,null,false,false,"GAX GET UNSOLICITED CARD DATA"),
	/** CSU PIN INITIALIZATION */ C3_OPERATION_GENERIC_CSU_PIN_INITIALIZATION("z","Uc",null,null,null,null,false,false,"CSU PIN INITIALIZATION"),
	/** CSU CARDHOLDER AUTHENTICATION */ C3_OPERATION_GENERIC_CSU_CARDHOLDER_AUTHENTICATION("z","Ud",null,null,null,null,false,false,"CSU CARDHOLDER AUTHENTICATION"),
	/** AGC EPAY SALE */ C3_OPERATION_GENERIC_AGC_EPAY_SALE("z","yC",null,null,null,null,true,false,"AGC EPAY SALE"),
	/** AGC EPAY REVERSAL */ C3_OPERATION_GENERIC_AGC_EPAY_VOID("z","yU",null,null,null,null,true,false,"AGC EPAY REVERSAL"),
	/** INITIALISATION */	C3_OPERATION_INITIALISATION("A",null,null,null,null,null,false,true,"INITIALISATION"),
	/** INITIALISATION (NO TMS) */	C3_OPERATION_INITIALISATION_NOTMS("A",null,null,null,"1",null,false,true,"INITIALISATION (NO TMS)"),
	/** TOTALS BY TERMINAL */ C3_OPERATION_TOTALS_TERMINAL("B","A",null,null,null,null,false,true,"TOTALS BY TERMINAL"),
	/** LISTINGS BY TERMINAL */ C3_OPERATION_LISTINGS_TERMINAL("B","B",null,null,null,null,false,true,"LISTINGS BY TERMINAL"),
	/** LISTINGS AND TOTALS BY TERMINAL */ C3_OPERATION_LISTINGS_TOTALS_TERMINAL("B","C",null,null,null,null,false,true,"LISTINGS AND TOTALS BY TERMINAL"),
	/** TOTALS BY MERCHANT */ C3_OPERATION_TOTALS_MERCHANT("B","D",null,null,null,null,false,true,"TOTALS BY MERCHANT"),
	/** LISTINGS AND TOTALS BY MERCHANT */ C3_OPERATION_LISTINGS_TOTALS_MERCHANT("B","E",null,null,null,null,false,true,"LISTINGS AND TOTALS BY MERCHANT"),
	/** TOTALS BY CASHIER */	C3_OPERATION_TOTALS_CASHIER("B","H",null,null,null,null,false,true,"TOTALS BY CASHIER"),
	/** LISTINGS BY CASHIER */	C3_OPERATION_LISTINGS_CASHIER("B","I",null,null,null,null,false,true,"LISTINGS BY CASHIER"),
	/** LISTINGS AND TOTALS BY CASHIER */ C3_OPERATION_LISTINGS_TOTALS_CASHIER("B","J",null,null,null,null,false,true,"LISTINGS AND TOTALS BY CASHIER"),
	/** CARDREADER TEST (ISO2) */ C3_OPERATION_CARDREADER_TEST_ISO2("I","0","0",null,null,null,false,false,"CARDREADER TEST (ISO2)"),
	/** CARDREADER TEST (CHIP) */ C3_OPERATION_CARDREADER_TEST_CHIP("I","0","1",null,null,null,false,false,"CARDREADER TEST (CHIP)"),
	/** CARDREADER TEST (ALL) */ C3_OPERATION_CARDREADER_TEST_ALL("I","0","2",null,null,null,false,false,"CARDREADER TEST (ALL)"),
	/** CARDREADER TEST (ISO1-ISO2) */ C3_OPERATION_CARDREADER_TEST_ISO1_ISO2("I","0","3",null,null,null,false,false,"CARDREADER TEST (ISO1-ISO2)"),
	/** CARDREADER TEST (ISO1) */ C3_OPERATION_CARDREADER_TEST_ISO1("I","0","4",null,null,null,false,false,"CARDREADER TEST (ISO1)"),
	/** CARDREADER TEST (CONTACTLESS FELICA) */ C3_OPERATION_CARDREADER_TEST_CONTACTLESS_FELICA("I","0","5",null,null,null,false,false,"CARDREADER TEST (CONTACTLESS FELICA)"),
	/** CARDREADER TEST (CONTACTLESS CALIPSO) */ C3_OPERATION_CARDREADER_TEST_CONTACTLESS_CALIPSO("I","0","6",null,null,null,false,false,"CARDREADER TEST (CONTACTLESS CALIPSO)"),
	/** CARDREADER TEST (CONTACTLESS MIFARE) */ C3_OPERATION_CARDREADER_TEST_CONTACTLESS_MIFARE("I","0","7",null,null,null,false,false,"CARDREADER TEST (CONTACTLESS MIFARE)"),
	/** CARDREADER TEST (BADGE AIR) */ C3_OPERATION_CARDREADER_TEST_BADGE_AIR("I","0","A",null,null,null,false,false,"CARDREADER TEST (BADGE AIR)"),
	/** GET VERSION */	C3_OPERATION_GET_VERSION("L",null,null,null,null,null,false,true,"GET VERSION"),
	/** CHECK READER */	C3_OPERATION_CHECK_READER("Q",null,null,null,null,null,false,true,"CHECK READER"),
	/** CHECK READER EXT (SILENT) */ C3_OPERATION_CHECK_READER_EXT_WITHOUT_PROGRESS_MESSAGES("Q","01",null,null,"0",null,false,true,"CHECK READER EXT (SILENT)"),
	/** CHECK READER EXT */ C3_OPERATION_CHECK_READER_EXT_WITH_PROGRESS_MESSAGES("Q","01",null,null,"1",null,false,true,"CHECK READER EXT"),
	/** PINPAD INPUT */	C3_OPERATION_INPUT("S","A",null,null,null,null,false,false,"PINPAD INPUT"),
	/** CARD PRESENCE */ C3_OPERATION_CARD_PRESENCE("S","B",null,null,null,null,false,true,"CARD PRESENCE"),
	/** GET VERSION EXT */ C3_OPERATION_GET_VERSION_EXT("S","H",null,null,null,null,false,true,"GET VERSION EXT"),
	/** GET TERMINAL SETTINGS (ALL) */ C3_OPERATION_GET_TERMINAL_SETTINGS_ALL("S","H",null,null,"1",null,false,true,"GET TERMINAL SETTINGS (ALL)"),
	/** GET TERMINAL SETTINGS (TERMINAL) */ C3_OPERATION_GET_TERMINAL_SETTINGS_TERMINAL("S","H",null,null,"2",null,false,true,"GET TERMINAL SETTINGS (TERMINAL)"),
	/** GET TERMINAL SETTINGS (AXIS) */ C3_OPERATION_GET_TERMINAL_SETTINGS_AXIS("S","H",null,null,"3",null,false,true,"GET TERMINAL SETTINGS (AXIS)"),
	/** GET TERMINAL SETTINGS (ECR) */ C3_OPERATION_GET_TERMINAL_SETTINGS_ECR("S","H",null,null,"4",null,false,true,"GET TERMINAL SETTINGS (ECR)"),
	/** GET TERMINAL SETTINGS (CHEQUE) */ C3_OPERATION_GET_TERMINAL_SETTINGS_CHEQUE("S","H",null,null,"5",null,false,true,"GET TERMINAL SETTINGS (CHEQUE)"),
	/** GET TERMINAL SETTINGS (TMS) */ C3_OPERATION_GET_TERMINAL_SETTINGS_TMS("S","H",null,null,"6",null,false,true,"GET TERMINAL SETTINGS (TMS)"),
	/** GET TERMINAL SETTINGS (ADS) */ C3_OPERATION_GET_TERMINAL_SETTINGS_ADS("S","H",null,null,"7",null,false,true,"GET TERMINAL SETTINGS (ADS)"),
	/** GET C3CONFIG */	C3_OPERATION_GET_TERMINAL_SETTINGS_C3CONFIG("S","H",null,null,"C",null,false,true,"GET C3CONFIG"),
	/** GET TPV NUMBER */ C3_OPERATION_GET_TERMINAL_SETTINGS_TPVNUMBER("S","H",null,null,"T",null,false,true,"GET TPV NUMBER"),
	/** PINPAD DISPLAY */	C3_OPERATION_DISPLAY("S","I",null,null,null,null,false,false,"PINPAD DISPLAY"),
    /** PRINT TEXT ON TERMINAL */ C3_OPERATION_PRINT_TEXT("S","N",null,null,"1",null,false,true,"PRINT TEXT ON TERMINAL"),
	/** PRINT BITMAP ON TERMINAL */ C3_OPERATION_PRINT_BITMAP("S","N",null,null,"2",null,false,true,"PRINT BITMAP ON TERMINAL"),
	/** PRINT CARDHOLDER RECEIPT ON TERMINAL */ C3_OPERATION_PRINT_CARDHOLDER_RECEIPT("S","N",null,null,"3",null,false,true,"PRINT CARDHOLDER RECEIPT ON TERMINAL"),
	/** PRINT MERCHANT RECEIPT ON TERMINAL */ C3_OPERATION_PRINT_MERCHANT_RECEIPT("S","N",null,null,"4",null,false,true,"PRINT MERCHANT RECEIPT ON TERMINAL"),
	/** TRANSPARENT MODE OPEN */ C3_OPERATION_TRANSPARENT_MODE_OPEN("S","O",null,null,null,null,false,false,"TRANSPARENT MODE OPEN"),
	/** TRANSPARENT MODE EXEC */ C3_OPERATION_TRANSPARENT_MODE_EXEC("S","P",null,null,null,null,false,false,"TRANSPARENT MODE EXEC"),
	/** TRANSPARENT MODE CLOSE */ C3_OPERATION_TRANSPARENT_MODE_CLOSE("S","Q",null,null,null,null,false,true,"TRANSPARENT MODE CLOSE"),
	/** MAINTENANCE CODE ENTRY */ C3_OPERATION_MAINTENANCE_CODE_ENTRY("S","R",null,null,null,null,false,false,"MAINTENANCE CODE ENTRY"),
	/** UNATTENDED KEYBOARD TEST */ C3_OPERATION_UNATTENDED_KEYBOARD_TEST("S","R",null,null,"1",null,false,false,"UNATTENDED KEYBOARD TEST"),
	/** PERIPHERALS STATUS */ C3_OPERATION_PERIPHERALS_STATUS("S","S",null,null,null,null,false,true,"PERIPHERALS STATUS"),
	/** RESET TERMINAL PARAMS */ C3_OPERATION_RESET_TERMINAL_PARAMS("S","T",null,null,null,null,false,false,"RESET TERMINAL PARAMS"),
    /** PRINT TEXT ON TERMINAL */ C3_OPERATION_TRANSPARENT_MODE_PRINT_TEXT("S","U",null,null,"1",null,false,true,"PRINT TEXT ON TERMINAL"),
	/** PRINT BITMAP ON TERMINAL */ C3_OPERATION_TRANSPARENT_MODE_PRINT_BITMAP("S","U",null,null,"2",null,false,true,"PRINT BITMAP ON TERMINAL"),
	/** PRINT DOCUMENT ON TERMINAL */ C3_OPERATION_TRANSPARENT_MODE_PRINT_DOCUMENT("S","U",null,null,"1",null,false,true,"PRINT DOCUMENT ON TERMINAL"),
	/** PRINT MULTIPLE ON TERMINAL */ C3_OPERATION_TRANSPARENT_MODE_PRINT_MULTIPLE(null,null,null,null,null,null,false,true,"PRINT MULTIPLE ON TERMINAL"),
	/** REBOOT TERMINAL */ C3_OPERATION_REBOOT_TERMINAL("S","b",null,null,null,null,false,false,"REBOOT TERMINAL"),
	/** TRANSPARENT MODE JSON */ C3_OPERATION_TRANSPARENT_MODE_JSON("S","j",null,null,null,null,false,false,"TRANSPARENT MODE JSON"),
	/** GET TERMINAL PARAM */C3_OPERATION_REMOTE_CONFIG_GET_PARAM("S","g",null,null,null,null,false,true,"GET TERMINAL PARAM"),
	/** SET TERMINAL PARAM */C3_OPERATION_REMOTE_CONFIG_SET_PARAM("S","s",null,null,null,null,false,true,"SET TERMINAL PARAM"),
	/** TMS DOWNLOAD */	C3_OPERATION_TMS_DOWNLOAD("V","01",null,null,null,null,false,true,"TMS DOWNLOAD"),
	/** AXIS DOWNLOAD */	C3_OPERATION_AXIS_DOWNLOAD("V","02",null,null,null,null,false,true,"AXIS DOWNLOAD"),
	/** LOCAL DOWNLOAD */	C3_OPERATION_LOCAL_DOWNLOAD("V","03",null,null,null,null,false,true,"LOCAL DOWNLOAD"),
	/** AUTO TEST */	C3_OPERATION_AUTO_TEST("V","04",null,null,null,null,false,false,"AUTO TEST"),
	/** PING AXIS */	C3_OPERATION_PING_AXIS("V","07",null,null,null,null,false,true,"PING AXIS"),
	/** FORCE OFFLINE MODE */	C3_OPERATION_FORCE_OFFLINE_MODE("V","12",null,null,"2",null,false,true,"FORCE OFFLINE MODE"),
	/** EXIT OFFLINE MODE */ C3_OPERATION_EXIT_OFFLINE_MODE("V","12",null,null,"1",null,false,true,"EXIT OFFLINE MODE"),
	/** SEND OFFLINE TRANSACTIONS */	C3_OPERATION_SEND_OFFLINE_TRANSACTIONS("V","13",null,null,null,null,false,true,"SEND OFFLINE TRANSACTIONS"),
	/** AXIS FILE DOWNLOAD */	C3_OPERATION_AXIS_FILE_DOWNLOAD("V","14",null,null,null,null,false,true,"AXIS FILE DOWNLOAD"),
	/** TMSA REMOTE DOWNLOAD */	C3_OPERATION_TMSA_REMOTE_DOWNLOAD("V","17",null,null,null,null,false,true,"TMSA REMOTE DOWNLOAD"),
	/** TMSA LOCAL DOWNLOAD */	C3_OPERATION_TMSA_LOCAL_DOWNLOAD("V","18",null,null,null,null,false,true,"TMSA LOCAL DOWNLOAD"),
	/** GET UCI */	C3_OPERATION_GET_UCI("V","20",null,null,null,null,false,false,"GET UCI"),
	/** GET LOGS */	C3_OPERATION_GET_LOGS("V","30",null,null,null,null,false,false,"GET LOGS"),
	/** BARCODE READER OPEN */ C3_OPERATION_BARCODE_READER_OPEN(null,null,null,null,null,null,false,true,"BARCODE READER OPEN"),
	/** BARCODE READER CONFIGURE */ C3_OPERATION_BARCODE_READER_CONFIGURE(null,null,null,null,null,null,false,true,"BARCODE READER CONFIGURE"),
	/** BARCODE READER CLOSE */ C3_OPERATION_BARCODE_READER_CLOSE(null,null,null,null,null,null,false,true,"BARCODE READER CLOSE"),
	/** GET BATTERY LEVEL */ C3_OPERATION_GET_BATTERY_LEVEL(null,null,null,null,null,null,false,true,"GET BATTERY LEVEL"),
	/** GET TERMINAL COMPONENTS */ C3_OPERATION_GET_TERMINAL_COMPONENTS(null,null,null,null,null,null,false,true,"GET TERMINAL COMPONENTS"),
	/** COMMUNICATION TEST */ C3_OPERATION_COMMUNICATION_TEST(null,null,null,null,null,null,false,true,"COMMUNICATION TEST");

		// C3 OPERATION DESCRIPTORS
		private int numCriteria_ = 0;
		private String operation_ = null;
		private String tenderType_ = null;
		private String readerType_ = null;
		private String autoType_ = null;
		private String option_ = null;
		private String typeFacture_ = null;
		private boolean paymentOperation_ = true;
		private boolean unbreakableOperation_ = false;
		String label_ = null;
		
		C3Operations(String operation,
				String tenderType,
				String readerType,
				String autoType,
				String option,
				String typeFacture,
				boolean paymentOperation,
				boolean unbreakableOperation,
				String label){
			this.operation_=operation;
			if (this.operation_!=null){
				this.numCriteria_++;
			}
			this.tenderType_=tenderType;
			if (this.tenderType_!=null){
				this.numCriteria_++;
			}
			this.readerType_=readerType;
			if (this.readerType_!=null){
				this.numCriteria_++;
			}
			this.autoType_=autoType;
			if (this.autoType_!=null){
				this.numCriteria_++;
			}
			this.option_=option;
			if (this.option_!=null){
				this.numCriteria_++;
			}
			this.typeFacture_=typeFacture;
			if (this.typeFacture_!=null){
				this.numCriteria_++;
			}
			this.paymentOperation_=paymentOperation;
			this.unbreakableOperation_=unbreakableOperation;
			this.label_=label;
		}

        /**
         * The jc3api.c3oper.class system property is read on every call, so the format can change
         * while running. A name other than the two built-in classes creates a new instance on each
         * call.
         */
        @Override
        public String toString() {
            String out;
            String c3OperClass = System.getProperty("jc3api.c3oper.class", JC3ApiConstants.C3PARAM_C3OPER_CLASS_DEFAULT);
            C3OperationsString c3Oper = null;

            if (c3OperClass.equals(JC3ApiConstants.C3OPER_CLASS_STD.getClass().getName()))
                c3Oper = JC3ApiConstants.C3OPER_CLASS_STD;
            else if (c3OperClass.equals(JC3ApiConstants.C3OPER_CLASS_EXT.getClass().getName()))
                c3Oper = JC3ApiConstants.C3OPER_CLASS_EXT;
            else {
                // If the class cannot be loaded, created or cast, the stack trace is printed and
                // toString returns null.
                try {
                    c3Oper = (JC3ApiConstants.C3OperationsString)(Class.forName(c3OperClass).newInstance());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            out = (c3Oper == null) ? null : c3Oper.toString(this);

            return out;
        }


        public String getOperation(){
			return operation_;
		}
		public String getTenderType(){
			return tenderType_;
		}
		public String getReaderType(){
			return readerType_;
		}
		public String getAutoType(){
			return autoType_;
		}
		public String getOption(){
			return option_;
		}
		public String getTypeFacture(){
			return typeFacture_;
		}
		public String getLabel(){
			return label_;
		}
		public boolean isPaymentOperation(){
			return paymentOperation_;
		}
		/**
		 * Holds for every constant built with a null operation. nonNullValues leaves out exactly
		 * these.
		 */
		public boolean isPCLOperation(){
			return (getOperation()==null);
		}
		public boolean isUnbreakableOperation(){
			return unbreakableOperation_;
		}
		private int getNumCriteria(){
			return numCriteria_;
		}
        /**
         * Null on either side never matches. Each '?' in the pattern matches any one character,
         * and the rest of the pattern must match exactly.
         */
        private static boolean match(String regex, String command) {
            boolean match = false;

            if (regex == null || command == null)
                return false;

            // This is a prefix match. Pattern "1?" matches "15" and also "157" (cut to "15"), but
            // not "1".
            if (command.length() < regex.length())
                return false;
            else if (command.length() > regex.length())
                command = command.substring(0, regex.length());

            if (regex.contains("?"))
                match = Pattern.matches(regex.replaceAll("\\?", "."), command);
            else
                match = regex.equals(command);

            return match;
        }

		/**
		 * Returns null for a null command or when no constant fits. A constant fits only when
		 * every one of its non-null descriptors matches the command. A null descriptor never
		 * counts, so matchCriteria can reach numCriteria only this way.
		 */
		public static C3Operations findOperation(JC3ApiC3Cmde cmde){
			C3Operations oper = null;
			if(cmde == null)
				return oper;
			for(C3Operations oper_loop: values()) {
				// Constants with no descriptors could never be told apart, so they are never
				// returned.
				if (oper_loop.getNumCriteria()!=0) {
					int matchCriteria = 0;
					if (match(oper_loop.getOperation(), cmde.getcOperation())) {
						matchCriteria++;
					}
					if (match(oper_loop.getTenderType(), cmde.getcTenderType())) {
						matchCriteria++;
					}
					if (match(oper_loop.getReaderType(), cmde.getcReaderType())) {
						matchCriteria++;
					}
					if (match(oper_loop.getAutoType(), cmde.getcAutoType())) {
						matchCriteria++;
					}
					if (match(oper_loop.getOption(), cmde.getcOption())) {
						matchCriteria++;
					}
					if (match(oper_loop.getTypeFacture(), cmde.getcTypeFacture())) {
						matchCriteria++;
					}
					// The most specific match wins. Because of the strict '>', a tie keeps the
					// constant declared first.
					if (matchCriteria==oper_loop.getNumCriteria() && (oper==null || oper_loop.getNumCriteria()>oper.getNumCriteria())){
						oper=oper_loop;
					}
				}
			}
			// The table result is then refined from command content. A void-last becomes
			// void-by-reference when a dossier number is present, or void-by-payment-ID for an
			// extended command carrying one.
			if (oper == C3_OPERATION_VOID_LAST) {
                if (JC3ApiUtils.c3FieldNotEmpty(cmde.getcNumDossier()))
                    oper = C3_OPERATION_VOID_REF;
                else if (cmde instanceof JC3ApiC3CmdeExt) {
                    if (((JC3ApiC3CmdeExt) cmde).getFFUPaymentID() != null) {
                        oper = C3_OPERATION_VOID_PAYMENTID;
                    }
                }
            } else if (oper == C3_OPERATION_TRANSPARENT_MODE_PRINT_TEXT && cmde.getTicket() != null) {
                // any of these control bytes turns a text print into a document print
                for (byte b : cmde.getTicket()) {
                    if (b == 16 ||
                            b == 17 ||
                            b == 18 ||
                            b == 19 ||
                            b == 28) {
                        oper = C3_OPERATION_TRANSPARENT_MODE_PRINT_DOCUMENT;
                        break;
                    }
                }
            }
			return oper;
		}
		
		/**
		 * Exact, case-sensitive label lookup. The first constant in declaration order wins, and
		 * null or an unknown label gives null.
		 */
		public static C3Operations findOperation(String label){
			if(label == null){
				return null;
			}
			for(C3Operations oper_loop: C3Operations.values()){
				if(oper_loop.getLabel().equals(label)){
					return oper_loop;
				}
			}
			return null;
		}

		/**
		 * Only non-null descriptors are written, so the command's other fields keep their values.
		 * The same non-null object is changed and returned.
		 */
		public JC3ApiC3Cmde fillC3Cmde(JC3ApiC3Cmde cmde) {
			if (getOperation()!=null){
				cmde.setcOperation(this.getOperation());
			}
			if (getTenderType()!=null){
				cmde.setcTenderType(this.getTenderType());
			}
			if (getReaderType()!=null){
				cmde.setcReaderType(this.getReaderType());
			}
			if (getAutoType()!=null){
				cmde.setcAutoType(this.getAutoType());
			}
			if (getOption()!=null){
				cmde.setcOption(this.getOption());
			}
			if (getTypeFacture()!=null){
				cmde.setcTypeFacture(this.getTypeFacture());
			}
			return cmde;
		}

        /**
         * Constants with a null operation are left out.
         */
        public static C3Operations[] nonNullValues() {
            List<C3Operations> list = new ArrayList<C3Operations>();
            for (C3Operations oper : values()) {
                if (oper.getOperation() != null)
                    list.add(oper);
            }
            return list.toArray(new C3Operations[0]);
        }
	}

    public static class C3OperationsStringExt implements C3OperationsString {
        @Override
        public String toString(C3Operations c3Cmde) {
            // Fixed 9-character prefix, then a space and the label. For example, operation "X",
            // tender "AB", reader null, auto "1", option "C" and typeFacture null give "XAB  1C
            // " followed by the label. Single-character fields of any other length become a blank,
            // and two-character fields are cut to two.
            return "" +
                    ((c3Cmde.getOperation() == null || c3Cmde.getOperation().length() != 1) ? " " : c3Cmde.getOperation()) +                      // operation
                    ((c3Cmde.getTenderType() == null || c3Cmde.getTenderType().length() <= 0) ? " " : c3Cmde.getTenderType().substring(0, 1)) +    // tenderType (1)
                    ((c3Cmde.getTenderType() == null || c3Cmde.getTenderType().length() <= 1) ? " " : c3Cmde.getTenderType().substring(1, 2)) +    // tenderType (2)
                    ((c3Cmde.getReaderType() == null || c3Cmde.getReaderType().length() <= 0) ? " " : c3Cmde.getReaderType().substring(0, 1)) +    // readerType (1)
                    ((c3Cmde.getReaderType() == null || c3Cmde.getReaderType().length() <= 1) ? " " : c3Cmde.getReaderType().substring(1, 2)) +    // readerType (2)
                    ((c3Cmde.getAutoType() == null   || c3Cmde.getAutoType().length() != 1)   ? " " : c3Cmde.getAutoType()) +                       // autoType
                    ((c3Cmde.getOption() == null     || c3Cmde.getOption().length() <= 0)     ? " " : c3Cmde.getOption().substring(0, 1)) +      // option (1)
                    ((c3Cmde.getOption() == null     || c3Cmde.getOption().length() <= 1)     ? " " : c3Cmde.getOption().substring(1, 2)) +      // option (2)
                    ((c3Cmde.getTypeFacture() == null || c3Cmde.getTypeFacture().length() != 1) ?  " " : c3Cmde.getTypeFacture()) +                 // typeFacture
                    " " + c3Cmde.getLabel();
        }
    }

	// C3DISPLAYMODES
	// ==============
	public enum C3DisplayModes {
		C3_DISPLAYMODE_WAIT_NONE			(0,		"NO_WAIT"),
		C3_DISPLAYMODE_WAIT_KEY				(1,		"WAIT_KEY"),
		C3_DISPLAYMODE_WAIT_1SEC			(2,		"WAIT_1_SEC"),
		C3_DISPLAYMODE_IMG_TYPE				(7,		"IMG_TYPE"),
		C3_DISPLAYMODE_IMG_BLOCK			(6,		"IMG_BLOCK"),
		C3_DISPLAYMODE_IMG_BLOCK_END		(5,		"IMG_BLOCK_END"),
		C3_DISPLAYMODE_WAIT_VAL				(0x81,	"WAIT_VAL"),
		C3_DISPLAYMODE_WAIT_ANN				(0x82,	"WAIT_ANN"),
		C3_DISPLAYMODE_WAIT_COR				(0x84,	"WAIT_COR"),
		C3_DISPLAYMODE_WAIT_NUM				(0x88,	"WAIT_NUM"),
		/**
		 * The combined modes are bitwise ORs of the single wait modes: 0x83 = 0x81|0x82, 0x85 =
		 * 0x81|0x84 and 0x87 = 0x81|0x82|0x84.
		 */
		C3_DISPLAYMODE_WAIT_VAL_ANN			(0x83,	"WAIT_VAL|ANN"),
		C3_DISPLAYMODE_WAIT_VAL_COR			(0x85,	"WAIT_VAL|COR"),
		C3_DISPLAYMODE_WAIT_VAL_ANN_COR		(0x87,	"WAIT_VAL|ANN|COR"),
		C3_DISPLAYMODE_BREAKABLE			(0xC2,	"BREAKABLE");

		private int mode_;
		private String label_;
		C3DisplayModes(int mode, String label) {
			mode_ = mode;
			label_ = label;
		}
		public int getMode() {
			return mode_;
		}
		public String getLabel() {
			return label_;
		}
		public static String getInfo(int mode) {
			// 0x81 gives "0x81-WAIT_VAL". A code with no constant gives only the hex part, such as
			// "0x99".
			String displayModeInfo = String.format("0x%02X", mode);
			C3DisplayModes displayMode = JC3ApiConstants.C3DisplayModes.findMode(mode);
			if(displayMode != null)
				displayModeInfo += "-" + displayMode.getLabel();

			return displayModeInfo;
		}
		/**
		 * Codes are compared exactly, with no bit masking, so a combination that is not declared
		 * returns null.
		 */
		public static C3DisplayModes findMode(int mode){
			for(C3DisplayModes displayMode: values()){
				if(displayMode.getMode() == mode){
					return displayMode;
				}
			}
			return null;
		}
		public static C3DisplayModes findLabel(String label){
			if(label == null)
				return null;
			for(C3DisplayModes displayMode: values()){
				if(displayMode.getLabel().equals(label)){
					return displayMode;
				}
			}
			return null;
		}
	}
	
	// C3KEYS
	// ======
	public enum C3Keys {
		C3_KEY_NOKEY			(0x43, "NO_KEY"),
		C3_KEY_CANCELLATION		(0x41, "KEY_ANN"),
		C3_KEY_CORRECTION		(0x45, "KEY_COR"),
		C3_KEY_VALIDATION		(0x12, "KEY_VAL"),
		C3_KEY_NUMERIC_0		(0x30, "KEY_NUM_0"),
		C3_KEY_NUMERIC_1		(0x31, "KEY_NUM_1"),
		C3_KEY_NUMERIC_2		(0x32, "KEY_NUM_2"),
		C3_KEY_NUMERIC_3		(0x33, "KEY_NUM_3"),
		C3_KEY_NUMERIC_4		(0x34, "KEY_NUM_4"),
		C3_KEY_NUMERIC_5		(0x35, "KEY_NUM_5"),
		C3_KEY_NUMERIC_6		(0x36, "KEY_NUM_6"),
		C3_KEY_NUMERIC_7		(0x37, "KEY_NUM_7"),
		C3_KEY_NUMERIC_8		(0x38, "KEY_NUM_8"),
		C3_KEY_NUMERIC_9		(0x39, "KEY_NUM_9");
		private int key_;
		private String label_;
		C3Keys(int key, String label){
			key_ = key;
			label_ = label;
		}
		public int getKey(){
			return key_;
		}
		public String getLabel(){
			return label_;
		}
		public static String getInfo(int key) {
			// 0x12 gives "0x12-KEY_VAL". An unknown code gives the hex part alone.
			String keyInfo = String.format("0x%02X", key);
			C3Keys foundKey = JC3ApiConstants.C3Keys.findKey(key);
			if(foundKey != null)
				keyInfo += "-" + foundKey.getLabel();

			return keyInfo;
		}
		public static C3Keys findKey(int key){
			for(C3Keys keys: values()){
				if(keys.getKey() == key){
					return keys;
				}
			}
			return null;
		}
	}

    /**
     * C3Agent errors list
     */
    public enum C3AgentErrors {
        C3_AGENT_ERROR_INTERNAL_EXCEPTION(1200, "Internal Exception (check logs)"),
        C3_AGENT_ERROR_BAD_C3API_EXTENDED_MODE(1201, "Bad C3API extended mode"),
        C3_AGENT_ERROR_MISSING_METHOD_PARAMETER(1202, "Missing method parameter"),
        C3_AGENT_ERROR_INVALID_METHOD_PARAMETER(1203, "Invalid method parameter"),
        C3_AGENT_ERROR_INVALID_CONFIG_PARAMETER(1204, "Invalid configuration parameter"),
        C3_AGENT_ERROR_BATTERY_LEVEL_TOO_LOW(1205, "Battery level too low"),
        C3_AGENT_ERROR_BATTERY_LEVEL_FAILED(1206, "Failed to get battery level"),
        C3_AGENT_ERROR_PCL_DEVICE_SELECTION_FAILED(1220, "Failed to select / activate PCL device"),
        C3_AGENT_ERROR_PCL_START_FAILED(1221, "Failed to start PCL"),
        C3_AGENT_ERROR_C3_LOCK_FAILED(1240, "Failed to lock C3"),
        C3_AGENT_ERROR_C3_START_FAILED(1241, "Failed to start C3"),
        C3_AGENT_ERROR_C3NET_CONNECT_TIMEOUT(1260, "C3NET connection timeout"),
        C3_AGENT_ERROR_C3NET_CONNECT_REFUSED(1261, "C3NET connection refused"),
        C3_AGENT_ERROR_C3NET_READ_TIMEOUT(1262, "C3NET read timeout"),
        C3_AGENT_ERROR_C3NET_WRITE_TIMEOUT(1263, "C3NET write timeout"),
        C3_AGENT_ERROR_C3NET_PROTOCOL_ERROR(1264, "C3NET protocol error"),
        C3_AGENT_ERROR_C3NET_SESSION_NOT_CONFIRMED(1265, "C3NET session accepted but not confirmed"),
        C3_AGENT_ERROR_C3NET_SESSION_CLOSED_BY_PEER(1266, "C3NET session closed by peer");
        private int error_;
        private String label_;
        C3AgentErrors(int error, String label){
            error_ = error;
            label_ = label;
        }
        public int getError(){
            return error_;
        }
        public String getLabel(){
            return label_;
        }
        /**
         * Returns null for a code that is not in the list.
         */
        public static C3AgentErrors findError(int error){
            for(C3AgentErrors errors: values()){
                if(errors.getError() == error){
                    return errors;
                }
            }
            return null;
        }
    }
}
