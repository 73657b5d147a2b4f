package com.alnolix.fr.jc3api;

import com.alnolix.de.jutils.ByteBuffer;

/** This interface contains all public constants defined in JC3Api. */
@SuppressWarnings({ "javadoc" })
public interface JC3ApiConstants {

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
	} /* C3CompressionModes */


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
	} /* C3ImageTypes */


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
	public static final String C3TAG_LOYALTY_SMART_CARD_DEFAULT = "DF71"; // -- DO NOT MODIFY THIS VALUE

	/** C3Driver tag for Swipe Card logonto Loyalty server. */
	public static final String C3TAG_LOYALTY_SWIPE_CARD_CONSTANT = JC3ApiConstants.C3TAG_LOYALTY_SMART_CARD_DEFAULT; // -- DO NOT MODIFY THIS VALUE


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
}
