package com.alnolix.fr.jc3api;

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
    String  	C3CONFIG_SSL_MODE			= "SSL_MODE";			//C3 SSL mode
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
	String C3PARAM_CONCERT_TIMEOUT_DEFAULT = "180000";		// 3 minutes
	String C3PARAM_CONCERT_TIMEOUT_CONNECT = "jc3api.concert.timeout.connect";
	String C3PARAM_CONCERT_TIMEOUT_CONNECT_DEFAULT = "20000";		// 20 seconds
    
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
	String C3PARAM_C3NET_TIMEOUT_DEFAULT = "180000";		// 3 minutes
	String C3PARAM_C3NET_TIMEOUT_BEGIN = "jc3api.c3net.timeout.begin";
	String C3PARAM_C3NET_TIMEOUT_BEGIN_DEFAULT = "5000";	// 5 seconds	
	String C3PARAM_C3NET_TIMEOUT_DOWNLOAD = "jc3api.c3net.timeout.download";
	String C3PARAM_C3NET_TIMEOUT_DOWNLOAD_DEFAULT = "600000"; // 10 minutes
	String C3PARAM_C3NET_TIMEOUT_CONNECT = "jc3api.c3net.timeout.connect";
	String C3PARAM_C3NET_TIMEOUT_CONNECT_DEFAULT = "10000";		// 10 seconds
	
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
}
