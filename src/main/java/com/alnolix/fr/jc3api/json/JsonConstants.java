/*
 * Collects the string literals, plus two int counts, that name JSON members and their allowed
 * values for each operation family: the operation names, the settings object names with their
 * member keys, and the keys and answer values read back from responses. Because they are members
 * of an interface, every field is implicitly public, static and final, so a class can implement or
 * import the interface and use the names unqualified. Groups follow operation families. Many
 * families repeat the same literal under their own prefix, so one text such as POSOperationId or
 * ScreenType is reachable through several names.
 */
package com.alnolix.fr.jc3api.json;

/**
 * Each field is a String or int initialised with a literal, which makes it a compile-time constant
 * that the Java compiler copies into every class reading it; after a value is edited here, those
 * classes keep the old text until they are recompiled as well.
 */
public interface JsonConstants {
	
	/**
	 * APP is the lower-case app while GETOPTIONS_APP is App; JSON member names compare exactly, so
	 * these are two distinct keys and cannot stand in for each other.
	 */
	String APP = "app";

	// General/Operation
	String OPERATION = "Operation";
	String OPERATION_INACTIVITY_TIMEOUT = "InactivityTimeout";
	// General/Operation/Name
	String OPERATION_NAME = "Name";
	/**
	 * The literal BatteryLevel is also the value of BATTERY_LEVEL_RESPONSE_LEVEL, so the same text
	 * serves both as an operation name and as a response member name.
	 */
	String OPERATION_NAME_BATTERY_LEVEL = "BatteryLevel";
	String OPERATION_NAME_GET_OPTIONS = "GetOptions";
	String OPERATION_NAME_ERROR = "Error";
	String OPERATION_NAME_RUNNING_LIST = "RunningList";
	//Read Badge
	String OPERATION_NAME_READ_BADGE = "ReadBadge";
	// General/Operation/Result
	String OPERATION_RESULT = "OperationResult";
	String OPERATION_RETURN_TO_IDLE = "ReturnToIdle";
	String OPERATION_STATUS = "Status";
	/**
	 * Success is the same literal as FEEDBACK_SUBTYPE_SUCCESS, so comparing a value against either
	 * constant gives the same result; only the key being read tells the two meanings apart.
	 */
	String OPERATION_STATUS_SUCCESS = "Success";
	String OPERATION_STATUS_FAILED = "Failed";
	String OPERATION_STATUS_INFO = "StatusInfo";
	/**
	 * Both StatusInfo texts contain spaces and mixed case, so they match only when compared as
	 * whole strings exactly as written.
	 */
	String OPERATION_STATUS_INFO_FILE_SIZE_LIMIT_REACHED = "File Size Limit Reached";
	String OPERATION_STATUS_INFO_NO_DATA_FOUND = "No Data Found";

	//Feedback
	String OPERATION_NAME_FEEDBACK = "Feedback";
	String FEEDBACK_SETTINGS = "FeedbackSettings";
	String FEEDBACK_SCREENTYPE = "ScreenType";
	String FEEDBACK_SCREENTYPE_DEFAULT = "default";
	String FEEDBACK_SUBTYPE = "SubType";
	String FEEDBACK_SUBTYPE_SUCCESS = "Success";
	String FEEDBACK_SUBTYPE_FAILURE = "Failure";
	String FEEDBACK_SUBTYPE_INFO = "Info";
	/**
	 * This and FEEDBACK_RESPONSE_POS_OPERATION_ID both hold POSOperationId, as do the paired
	 * constants in Vending, DigitalEntry, Question and QRCodeDisplay; each pair is two independent
	 * constants, so changing one leaves its twin unchanged.
	 */
	String FEEDBACK_POS_OPERATION_ID = "POSOperationId";
	String FEEDBACK_TEXT = "Text";
	String FEEDBACK_LANGUAGE = "Language";
	/**
	 * Language codes are lower-case two-letter strings, and each family declares its own fr, en
	 * and es trio; the trios are equal in value, so any of them yields the same text.
	 */
	String FEEDBACK_LANGUAGE_FR = "fr";
	String FEEDBACK_LANGUAGE_EN = "en";
	String FEEDBACK_LANGUAGE_ES = "es";
	String FEEDBACK_RESPONSE_POS_OPERATION_ID = "POSOperationId";
	// InfoCheckBox
	String INFOCHECKBOX_SETTINGS = "InfoCheckBoxSettings";
	String INFOCHECKBOX_TEXT = "Text";
	String INFOCHECKBOX_MAIN_CONDITION = "MainCondition";
	String INFOCHECKBOX_SECONDARY_CONDITION = "SecondaryCondition";
	/**
	 * MandatoryCondition is a separate key, while the two names declared under it repeat
	 * MainCondition and SecondaryCondition, the same literals as the top-level keys and as the
	 * INFO_CHECK_BOX_RESPONSE keys.
	 */
	String INFOCHECKBOX_MANDATORY_CONDITION = "MandatoryCondition";
	String INFOCHECKBOX_MANDATORY_CONDITION_MAIN_CONDITION = "MainCondition";
	String INFOCHECKBOX_MANDATORY_CONDITION_SECONDARY_CONDITION = "SecondaryCondition";
	String INFOCHECKBOX_DOCUMENT = "Document";
	String INFOCHECKBOX_SCREENTYPE = "ScreenType";
	String INFOCHECKBOX_SCREENTYPE_DEFAULT = "default";
	String INFOCHECKBOX_LANGUAGE = "Language";
	String INFOCHECKBOX_LANGUAGE_FR = "fr";
	String INFOCHECKBOX_LANGUAGE_EN = "en";
	String INFOCHECKBOX_LANGUAGE_ES = "es";
	String INFO_CHECK_BOX_RESPONSE_MAIN_CONDITION = "MainCondition";
	String INFO_CHECK_BOX_RESPONSE_SECONDARY_CONDITION = "SecondaryCondition";
	
	//InfoCheckBox
	String OPERATION_NAME_INFO_CHECK_BOX = "InfoCheckBox";

	// Vending
	String OPERATION_NAME_VENDING = "Vending";
	String VENDING_SETTINGS = "VendingSettings";
	String VENDING_SCREENTYPE = "ScreenType";
	String VENDING_SCREENTYPE_DEFAULT = "default";
	String VENDING_SUBTYPE = "SubType";
	String VENDING_SUBTYPE_START = "Start";
	String VENDING_POS_OPERATION_ID = "POSOperationId";
	String VENDING_LOGOTARFILE = "LogoTarFile";
	String VENDING_LOGOFILETYPE = "LogoFileType";
	/**
	 * LogoFileType values are upper-case, PNG or BMP, throughout the file.
	 */
	String VENDING_LOGOFILETYPE_PNG = "PNG";
	String VENDING_RESPONSE_POS_OPERATION_ID = "POSOperationId";
	String VENDING_RESPONSE_SUBTYPE = "SubType";
	String VENDING_RESPONSE_ANSWER = "Answer";
	String VENDING_START_RESPONSE_ANSWER_STARTED = "Started";
	
	// Digital Entry
	String OPERATION_NAME_DIGITAL_ENTRY = "DigitalEntry";
	String DIGITALENTRY_SETTINGS = "DigitalEntrySettings";
	String DIGITALENTRY_SUBTYPE = "SubType";
	String DIGITALENTRY_SUBTYPE_PHONENUMBER = "PhoneNumber";
	String DIGITALENTRY_SUBTYPE_CODE = "Code";
	String DIGITALENTRY_SPECIFIC = "Specific";
	String DIGITALENTRY_SPECIFIC_LOYALTY = "Loyalty";
	String DIGITALENTRY_SPECIFIC_MONEYBOX = "Moneybox";
	String DIGITALENTRY_SPECIFIC_PARCEL 	= "Parcel";
	String DIGITALENTRY_PRE_FILLED_VALUE = "PreFilledValue";
	String DIGITALENTRY_STEP = "Step";
	/**
	 * Six Step values are declared, from New through TrialLast; since they are plain strings, any
	 * code that needs an order among them has to define that order itself.
	 */
	String DIGITALENTRY_STEP_NEW = "New";
	String DIGITALENTRY_STEP_CONFIRMATION = "Confirmation";
	String DIGITALENTRY_STEP_TRIAL_1 = "Trial1";
	String DIGITALENTRY_STEP_TRIAL_2 = "Trial2";
	String DIGITALENTRY_STEP_TRIAL_3 = "Trial3";
	String DIGITALENTRY_STEP_TRIAL_LAST = "TrialLast";
	String DIGITALENTRY_NB_OF_ITERATIONS= "NbOfIterations";
	String DIGITALENTRY_POS_OPERATION_ID = "POSOperationId";
	String DIGITALENTRY_LOGOTARFILE = "LogoTarFile";
	String DIGITALENTRY_LOGOFILETYPE = "LogoFileType";
	String DIGITALENTRY_LOGOFILETYPE_PNG = "PNG";
	String DIGITALENTRY_LOGOFILETYPE_BMP = "BMP";
	String DIGITALENTRY_SCREENTYPE = "ScreenType";
	String DIGITALENTRY_SCREENTYPE_DEFAULT = "default";
	String DIGITALENTRY_PRGNAME = "PrgName";
	String DIGITALENTRY_MASK = "Mask";
	String DIGITALENTRY_MASK_HIDDEN = "Hidden";
	String DIGITALENTRY_MASK_CLEAR = "Clear";
	String DIGITALENTRY_MAX_NB_OF_DIGITS = "MaxNbOfDigits";
	String DIGITALENTRY_MIN_NB_OF_DIGITS = "MinNbOfDigits";
	String DIGITALENTRY_CODEVALUE = "CodeValue";
	/**
	 * The value No is declared just before the Encrypted key, and the same literal also appears as
	 * QUESTION_YESNO_RESPONSE_ANSWER_NO and GETOPTIONS_ACTIVE_NO.
	 */
	String DIGITALENTRY_ENCRYPTED_NO = "No";
	String DIGITALENTRY_ENCRYPTED = "Encrypted";
	String DIGITALENTRY_INTERNATIONAL = "International";
	String DIGITALENTRY_USECASE = "UseCase";
	String DIGITALENTRY_USECASE_VERIFICATION = "Verification";
	String DIGITALENTRY_USECASE_CREATION = "Creation";
	String DIGITALENTRY_LANGUAGE = "Language";
	String DIGITALENTRY_LANGUAGE_FR = "fr";
	String DIGITALENTRY_LANGUAGE_EN = "en";
	String DIGITALENTRY_LANGUAGE_ES = "es";
	String DIGITALENTRY_RESPONSE_POS_OPERATION_ID = "POSOperationId";
	String DIGITALENTRY_RESPONSE_SUBTYPE = "SubType";
	String DIGITALENTRY_RESPONSE_INTERNATIONAL = "International";
	String DIGITALENTRY_RESPONSE_ANSWER = "Answer";

	// Question
	String OPERATION_NAME_QUESTION = "Question";
	String QUESTION_SETTINGS = "QuestionSettings";
	String QUESTION_SCREENTYPE = "ScreenType";
	String QUESTION_SCREENTYPE_DEFAULT = "default";
	String QUESTION_SUBTYPE = "SubType";
	String QUESTION_SUBTYPE_YESNO = "YesNo";
	String QUESTION_SUBTYPE_STARS = "Stars";
	String QUESTION_SUBTYPE_SATISFACTION = "Satisfaction";
	/**
	 * TimeOut has a capital O, unlike the Timeout in InactivityTimeout, and it equals
	 * QRCODEDISPLAY_SUBTYPE_TIMEOUT; a value spelled Timeout would match neither.
	 */
	String QUESTION_SUBTYPE_TIMEOUT = "TimeOut";

	String QUESTION_POS_OPERATION_ID = "POSOperationId";
	String QUESTION_TEXT = "Text";
	String QUESTION_LANGUAGE = "Language";
	String QUESTION_LANGUAGE_FR = "fr";
	String QUESTION_LANGUAGE_EN = "en";
	String QUESTION_LANGUAGE_ES = "es";
	String QUESTION_LOGOTARFILE = "LogoTarFile";
	String QUESTION_HELPTEXT = "HelpText";
	String QUESTION_LOGOFILETYPE = "LogoFileType";
	String QUESTION_LOGOFILETYPE_BMP = "BMP";
	String QUESTION_LOGOFILETYPE_PNG = "PNG";
	
	// Question Response
	String QUESTION_RESPONSE_POS_OPERATION_ID = "POSOperationId";
	String QUESTION_RESPONSE_SUBTYPE = "SubType";
	String QUESTION_RESPONSE_ANSWER = "Answer";
	String QUESTION_SATISFACTION_RESPONSE_ANSWER_HAPPY = "Happy";
	String QUESTION_SATISFACTION_RESPONSE_ANSWER_NEUTRAL = "Neutral";
	String QUESTION_SATISFACTION_RESPONSE_ANSWER_UNHAPPY = "Unhappy";
	String QUESTION_YESNO_RESPONSE_ANSWER_YES = "Yes";
	String QUESTION_YESNO_RESPONSE_ANSWER_NO = "No";
	/**
	 * Star ratings are the six strings 0 through 5, not ints: an answer read as the text 3 equals
	 * QUESTION_STARS_RESPONSE_ANSWER_THREE, while the text 3.0 or a numeric 3 compared as an
	 * object would not.
	 */
	String QUESTION_STARS_RESPONSE_ANSWER_ZERO = "0";
	String QUESTION_STARS_RESPONSE_ANSWER_ONE = "1";
	String QUESTION_STARS_RESPONSE_ANSWER_TWO = "2";
	String QUESTION_STARS_RESPONSE_ANSWER_THREE = "3";
	String QUESTION_STARS_RESPONSE_ANSWER_FOUR = "4";
	String QUESTION_STARS_RESPONSE_ANSWER_FIVE = "5";
	
	String GETOPTIONS_SETTINGS = "GetOptionsSettings";
	String	GETOPTIONS_TYPE = "Type";
	/**
	 * All here is the same literal as GETOPTIONS_ACTIVE_ALL and BARCODE_SYMBOLOGY_ALL.
	 */
	String GETOPTIONS_TYPE_ALL = "All";
	String GETOPTIONS_TYPE_CUSTOMER = "Customer";
	String GETOPTIONS_TYPE_OTHER = "Other";
	String GETOPTIONS_TYPE_MERCHANT = "Merchant";
	String	GETOPTIONS_ACTIVE = "Active";
	String GETOPTIONS_ACTIVE_ALL = "All";
	String GETOPTIONS_ACTIVE_YES = "Yes";
	String GETOPTIONS_ACTIVE_NO = "No";
	/**
	 * The only two int fields in the interface; the count paired with short descriptions, 20, is
	 * twice the count paired with long descriptions, 10. They are numbers compiled into callers,
	 * not member names like the NbOfOptions key below.
	 */
	int	GETOPTIONS_NB_OF_OPTIONS_SHORT_DESC = 20;
	int	GETOPTIONS_NB_OF_OPTIONS_LONG_DESC = 10;
	String	GETOPTIONS_FIRST_OPTION_INDEX = "FirstOptionIndex";
	String GETOPTIONS_NB_OF_OPTIONS = "NbOfOptions";
	String	GETOPTIONS_LONG_DESCRIPTION = "LongDescription";
	String GETOPTIONS_APP = "App";
	String GETOPTIONS_APP_ACP = "ACP";
	String GETOPTIONS_APP_ACE = "ACE";
	String	GETOPTIONS_GROUP = "Group";
	
	String GET_OPTIONS_RESPONSE_OPTIONS = "Options";
	/**
	 * Type, Active and Group in the response repeat the literals of the GetOptions settings keys
	 * GETOPTIONS_TYPE, GETOPTIONS_ACTIVE and GETOPTIONS_GROUP, so the same text names a setting
	 * and a field of each returned option.
	 */
	String GET_OPTIONS_RESPONSE_OPTIONS_TYPE = "Type";
	String GET_OPTIONS_RESPONSE_OPTIONS_ACTIVE = "Active";
	String GET_OPTIONS_RESPONSE_OPTIONS_END_DATE = "EndDate";
	String GET_OPTIONS_RESPONSE_OPTIONS_GROUP = "Group";
	String GET_OPTIONS_RESPONSE_OPTIONS_INDEX = "Index";
	String GET_OPTIONS_RESPONSE_OPTIONS_LABEL = "Label";
	String GET_OPTIONS_RESPONSE_OPTIONS_PROVISIONING_INDEX = "ProvisioningIndex";
	String GET_OPTIONS_RESPONSE_OPTIONS_START_DATE = "StartDate";
	
	//Battery Level
	String BATTERY_LEVEL_RESPONSE_LEVEL = "BatteryLevel";
	String BATTERY_LEVEL_RESPONSE_CHARGING = "BatteryCharging";
	
	//FILE
	String OPERATION_NAME_FILE = "File";
	String FILE_SETTINGS = "FileSettings";
	String FILE_SUBTYPE = "SubType";
	/**
	 * Six File subtypes are declared, each a capitalised verb that has to be sent and matched
	 * verbatim.
	 */
	String FILE_SUBTYPE_ACTIVATE = "Activate";
	String FILE_SUBTYPE_DELETE = "Delete";
	String FILE_SUBTYPE_LIST = "List";
	String FILE_SUBTYPE_READ = "Read";
	String FILE_SUBTYPE_SETUP = "Setup";
	String FILE_SUBTYPE_WRITE = "Write";
	String FILE_FILENAME = "FileName";
	String FILE_FILETYPE = "FileType";	
	String FILE_FILETYPE_SYSTEM = "System";
	String FILE_FILETYPE_PACKAGE = "Package";
	String FILE_FILETYPE_C3LOGGER = "C3Logger";
	String FILE_FILETYPE_HOST = "Host";
	String FILE_FILETYPE_LOGSYSTEM = "LogSystem";
	String FILE_FILESIZE = "FileSize";
	String FILE_FILECRC = "FileCrc";
	String FILE_MASK = "Mask";

	String FILE_FILEACTION = "FileAction";
	/**
	 * None is shared with BARCODE_SYMBOLOGY_NONE and BARCODE_ILLUMINATIONMODE_NONE; the enclosing
	 * key, not the text, tells these uses apart.
	 */
	String FILE_ACTION_NONE = "None";
	String FILE_ACTION_REBOOT = "Reboot";

	String FILE_OPTION = "Option";
	String FILE_OPTION_HEADER = "Header";
	String FILE_OPTION_CRC = "Crc";
	String FILE_OPTION_VERSION = "Version";
	
	String FILE_ENCODING = "Encoding";	
	/**
	 * gzip is lower-case, the same literal as SIGNBOX_ENCODING_GZIP.
	 */
	String FILE_ENCODING_GZIP = "gzip";	
	
	String FILE_RESPONSE_FILES = "Files";	
	String FILE_RESPONSE_FILES_FILENAME = "FileName";	
	String FILE_RESPONSE_FILES_FILESIZE = "FileSize";	
	String FILE_RESPONSE_FILES_FILEDATE = "FileDate";	
	
	String FILE_C3LOGGERCFG = "C3LoggerCfg";
	String FILE_C3LOGGERNBDAYS = "C3LoggerNbDays";

	String BARCODE_SYMBOLOGIES = "Symbologies";
	// Symbologie List
	String BARCODE_SYMBOLOGY_AZTEC = "Aztec";
	/**
	 * Symbology names mix case, digits and underscores exactly as written, such as GS1_DataBarOmni
	 * or Code39_Italian_CPI, so they must be sent and matched verbatim.
	 */
	String BARCODE_SYMBOLOGY_CODABAR = "Codabar";
	String BARCODE_SYMBOLOGY_CODABLOCKA = "CodaBlockA";
	String BARCODE_SYMBOLOGY_CODABLOCKF = "CodaBlockF";
	String BARCODE_SYMBOLOGY_CODE11 = "Code11";
	String BARCODE_SYMBOLOGY_CODE39 = "Code39";
	String BARCODE_SYMBOLOGY_CODE39_ITALIAN_CPI = "Code39_Italian_CPI";
	String BARCODE_SYMBOLOGY_CODE93 = "Code93";
	String BARCODE_SYMBOLOGY_CODE128 = "Code128";
	String BARCODE_SYMBOLOGY_DATAMATRIX = "DataMatrix";
	String BARCODE_SYMBOLOGY_EAN13 = "EAN13";
	String BARCODE_SYMBOLOGY_EAN13_5 = "EAN13_5";
	String BARCODE_SYMBOLOGY_EAN13_2 = "EAN13_2";
	String BARCODE_SYMBOLOGY_EAN8 = "EAN8";
	String BARCODE_SYMBOLOGY_EAN8_5 = "EAN8_5";
	String BARCODE_SYMBOLOGY_EAN8_2 = "EAN8_2";
	String BARCODE_SYMBOLOGY_GS1_128 = "GS1_128";
	String BARCODE_SYMBOLOGY_GS1_DATABAR_EXPANDED = "GS1_DataBarExpanded";
	String BARCODE_SYMBOLOGY_GS1_DATABAR_LIMITED = "GS1_DataBarLimited";
	String BARCODE_SYMBOLOGY_GS1_DATABAR_OMNI = "GS1_DataBarOmni";
	String BARCODE_SYMBOLOGY_INTERLEAVED_2_OF_5 = "Interleaved2of5";
	String BARCODE_SYMBOLOGY_ISBT128 = "ISBT128";
	String BARCODE_SYMBOLOGY_MATRIX_2_OF_5 = "Matrix2of5";
	String BARCODE_SYMBOLOGY_MAXICODE = "Maxicode";
	String BARCODE_SYMBOLOGY_MICROPDF = "MicroPDF";
	String BARCODE_SYMBOLOGY_MSI = "MSI";
	String BARCODE_SYMBOLOGY_PDF417 = "PDF417";
	String BARCODE_SYMBOLOGY_PLESSEY = "Plessey";
	String BARCODE_SYMBOLOGY_QRCODE = "QRCode";
	String BARCODE_SYMBOLOGY_STANDARD_2_OF_5 = "Standard2of5";
	String BARCODE_SYMBOLOGY_TELEPEN = "Telepen";
	String BARCODE_SYMBOLOGY_UPCA = "UPCA";
	String BARCODE_SYMBOLOGY_UPCA_5 = "UPCA_5";
	String BARCODE_SYMBOLOGY_UPCA_2 = "UPCA_2";
	String BARCODE_SYMBOLOGY_UPCE = "UPCE";
	String BARCODE_SYMBOLOGY_UPCE_5 = "UPCE_5";
	String BARCODE_SYMBOLOGY_UPCE_2 = "UPCE_2";
	String BARCODE_SYMBOLOGY_UPC_E1 = "UPC_E1";
	/**
	 * Constants with T3 in their names hold broader family names such as CodaBlock, EAN and UPC,
	 * which differ from specific values above like CodaBlockA, EAN13 and UPCA; a check against one
	 * set never matches a value from the other.
	 */
	String BARCODE_SYMBOLOGY_T3_CODABLOCK = "CodaBlock";
	String BARCODE_SYMBOLOGY_T3_COMPOSITE_CODE = "CompositeCode";
	String BARCODE_SYMBOLOGY_T3_EAN = "EAN";
	String BARCODE_SYMBOLOGY_T3_MSI_PLESSEY = "MSIPlessey";
	String BARCODE_SYMBOLOGY_T3_NEC_2_OF_5 = "NEC2of5";
	String BARCODE_SYMBOLOGY_T3_PHARMACODE = "Pharmacode";
	String BARCODE_SYMBOLOGY_T3_POSTAL = "Postal";
	String BARCODE_SYMBOLOGY_T3_REDUCED_SPACE_SYMBOLOGY = "ReducedSpaceSymbology";
	String BARCODE_SYMBOLOGY_T3_STRAIGHT_2_OF_5 = "Straight2of5";
	String BARCODE_SYMBOLOGY_T3_UPC = "UPC";
	String BARCODE_SYMBOLOGY_NONE = "None";
	String BARCODE_SYMBOLOGY_UNKNOWN = "Unknown";
	String BARCODE_SYMBOLOGY_ALL = "All";
		
	// BarcodeConfigure configuration
	String BARCODE_SCREENTITLE = "ScreenTitle";
	String BARCODE_SCREENLOGO = "ScreenLogo";
	String BARCODE_ENABLETRIGGER = "EnableTrigger";
	String BARCODE_OPENSCANBEEP = "OpenScanBeep";
	/**
	 * OneBeep and Disable are literals shared by the open-scan and good-scan keys; of the two
	 * keys, only good-scan declares TwoBeeps.
	 */
	String BARCODE_OPENSCANBEEP_ONEBEEP = "OneBeep";
	String BARCODE_OPENSCANBEEP_DISABLE = "Disable";
	String BARCODE_GOODSCANBEEP = "GoodScanBeep";	
	String BARCODE_GOODSCANBEEP_ONEBEEP = "OneBeep";
	String BARCODE_GOODSCANBEEP_TWOBEEPS = "TwoBeeps";
	String BARCODE_GOODSCANBEEP_DISABLE = "Disable";
	String BARCODE_BEEPFREQUENCY = "BeepFrequency";
	String BARCODE_BEEPDURATION = "BeepDuration";
	String BARCODE_SETTINGS = "BarcodeSettings";
	String BARCODE_SCANMODE = "ScanMode";
	String BARCODE_SCANMODE_SINGLESCAN = "SingleScan";
	String BARCODE_SCANMODE_MULTISCAN = "MultiScan";
	String BARCODE_LIGHTINGMODE = "LightingMode";
	String BARCODE_LIGHTINGMODE_APERTUREPRIORITY = "AperturePriority";
	String BARCODE_LIGHTINGMODE_ILLUMINATIONPRIORITY = "IlluminationPriority";
	String BARCODE_ILLUMINATIONMODE = "IlluminationMode";
	String BARCODE_ILLUMINATIONMODE_AIMERONLY = "AimerOnly";
	String BARCODE_ILLUMINATIONMODE_LEDSONLY = "LedsOnly";
	String BARCODE_ILLUMINATIONMODE_AIMERANDLEDS = "AimerAndLeds";
	String BARCODE_ILLUMINATIONMODE_NONE = "None";
	String BARCODE_IMAGERMODE = "ImagerMode";
	/**
	 * Imager mode values begin with a digit, for example 1D2DBright, so they are strings and not
	 * identifiers or numbers.
	 */
	String BARCODE_IMAGERMODE_1D = "1D";
	String BARCODE_IMAGERMODE_1D2D = "1D2D";
	String BARCODE_IMAGERMODE_1D2DBRIGHT = "1D2DBright";
	String BARCODE_IMAGERMODE_1D2DREFLECTIVE = "1D2DReflective";
	
	//Sign Box
	String OPERATION_NAME_SIGN_BOX = "SignBox";
	String SIGNBOX_FILEFORMAT = "FileFormat";
	/**
	 * The file format bmp is lower-case, while the LogoFileType constants use upper-case BMP;
	 * exact comparison treats bmp and BMP as different strings.
	 */
	String SIGNBOX_FILEFORMAT_BMP = "bmp";
	String SIGNBOX_SETTINGS = "SignBoxSettings";
	String SIGNBOX_TEXT = "Text";
	String SIGNBOX_ENCODING = "Encoding";	
	String SIGNBOX_ENCODING_GZIP = "gzip";	
	String SIGNBOX_CHECK = "Check";
	String SIGNBOX_SCREENTYPE = "ScreenType";
	String SIGNBOX_SCREENTYPE_DEFAULT = "default";
	String SIGNBOX_LANGUAGE = "Language";
	String SIGNBOX_LANGUAGE_FR = "fr";
	String SIGNBOX_LANGUAGE_EN = "en";
	String SIGNBOX_LANGUAGE_ES = "es";
		
	//Barcode Read
	String OPERATION_NAME_BARCODE_READ = "BarcodeRead";
	//Barcode Configure
	String OPERATION_NAME_BARCODE_CONFIGURE = "BarcodeConfigure";
	
	//CIIOnline
	String OPERATION_NAME_CIIONLINE = "CIIOnline";
	String CIIONLINE_SETTINGS = "CIIOnlineSettings";
	/**
	 * CIIOnline keys are camelCase with a lower-case first letter, unlike most capitalised keys in
	 * the file; DISCOUNT values are upper-case with underscores and MENU values are all
	 * lower-case, and each style must stay exactly as written.
	 */
	String CIIONLINE_AMOUNTCURRENCY = "amountCurrency";
	String CIIONLINE_PAYMENTAMOUNT = "paymentAmount";
	String CIIONLINE_PAYMENTID = "paymentId";
	String CIIONLINE_ONBOARDEDCONSUMER = "onboardedConsumer";
	
	//QRCodedisplay
	String OPERATION_NAME_QRCODE_DISPLAY = "QRCodeDisplay";
	String QRCODEDISPLAY_SETTINGS = "QRCodeDisplaySettings";
	String QRCODEDISPLAY_SUBTYPE = "SubType";
	String QRCODEDISPLAY_SUBTYPE_YESNO = "YesNo";
	/**
	 * YesNo and TimeOut are the same literals as the Question subtypes, so a subtype value alone
	 * does not show which operation it belongs to.
	 */
	String QRCODEDISPLAY_SUBTYPE_TIMEOUT = "TimeOut";
	String QRCODEDISPLAY_SCREENTYPE = "ScreenType";
	String QRCODEDISPLAY_SCREENTYPE_DEFAULT = "default";
	String QRCODEDISPLAY_FORMAT = "Format";	
	/**
	 * Display formats are mostly upper-case, such as AZTEC and CODE128, while the barcode
	 * symbology names are Aztec and Code128; only QRCode, EAN13, EAN8 and PDF417 match a symbology
	 * literal exactly, so the two sets cannot replace each other.
	 */
	String QRCODEDISPLAY_FORMAT_QRCODE = "QRCode";	
	String QRCODEDISPLAY_FORMAT_AZTEC = "AZTEC";	
	String QRCODEDISPLAY_FORMAT_CODE128 = "CODE128";	
	String QRCODEDISPLAY_FORMAT_EAN13 = "EAN13";	
	String QRCODEDISPLAY_FORMAT_EAN8 = "EAN8";	
	String QRCODEDISPLAY_FORMAT_CODE39 = "CODE39";	
	String QRCODEDISPLAY_FORMAT_CODE25 = "CODE25";	
	String QRCODEDISPLAY_FORMAT_PDF417 = "PDF417";	
	String QRCODEDISPLAY_DATA = "Data";	
	String QRCODEDISPLAY_POS_OPERATION_ID = "POSOperationId";
	String QRCODEDISPLAY_LOGOTARFILE = "LogoTarFile";
	String QRCODEDISPLAY_LOGOFILETYPE = "LogoFileType";
	String QRCODEDISPLAY_LOGOFILETYPE_PNG = "PNG";
	String QRCODEDISPLAY_TEXT = "Text";
	String QRCODEDISPLAY_LANGUAGE = "Language";
	/**
	 * ButtonsDisplay is declared among the language constants, but it is a key of its own and not
	 * a language value.
	 */
	String QRCODEDISPLAY_BUTTONS_DISPLAY = "ButtonsDisplay";	
	String QRCODEDISPLAY_LANGUAGE_FR = "fr";
	String QRCODEDISPLAY_LANGUAGE_EN = "en";
	String QRCODEDISPLAY_LANGUAGE_ES = "es";
	// QRCodedisplay Response
	String QRCODEDISPLAY_RESPONSE_POS_OPERATION_ID = "POSOperationId";
	String QRCODEDISPLAY_RESPONSE_SUBTYPE = "SubType";
	String QRCODEDISPLAY_RESPONSE_ANSWER = "Answer";
	
	//Read Badge
	String READBADGE_SETTINGS = "ReadBadgeSettings";
	String READBADGE_MULTIBADGE ="MultiBadge";
	String READBADGE_TYPEBADGE = "TypeBadge";
	/**
	 * Badge types are upper-case, and ISO1 and ISO2 are reused below as response keys under
	 * READBADGE_RESPONSE_ISO1 and READBADGE_RESPONSE_ISO2.
	 */
	String READBADGE_TYPEBADGE_ISO1 ="ISO1";
	String READBADGE_TYPEBADGE_ISO2 ="ISO2";
	String READBADGE_TYPEBADGE_MIFARE ="MIFARE";
	String READBADGE_TYPEBADGE_CALYPSO ="CALYPSO";
	// Read Badge  	General/Operation/Result
	String READBADGE_RESPONSE_ISO1 = "ISO1";
	String READBADGE_RESPONSE_ISO2 = "ISO2";
	/**
	 * DataBadge is the only response key in this group that is not also a TypeBadge value.
	 */
	String READBADGE_RESPONSE_DATABADGE = "DataBadge";
	 
	//Discount
	String  DISCOUNT_CARD_NUMBER = "CARD_NUMBER";
	String  DISCOUNT_EMPLOYEE_NUMBER ="EMPLOYEE_NUMBER";
	String  DISCOUNT_DISCOUNT_ALLOCATION ="DISCOUNT_ALLOCATION";
	String  DISCOUNT_DISCOUNT_PERCENTAGE ="DISCOUNT_PERCENTAGE";
	
	//Menu
	String MENU = "menu";
	/**
	 * Menu keys are entirely lower-case, so title or label written with an initial capital would
	 * be a different JSON name.
	 */
	String MENU_TITLE ="title";
	String MENU_OPTIONS ="options";
	String MENU_OPTIONS_ID ="id";
	String MENU_OPTIONS_LABEL ="label";
	
}
