/*
 * Declares the fixed string vocabulary of the JSON message protocol. It covers event names, key
 * codes and wait options, protocol version numbers, and the JSON member names. It also covers
 * value sets for card entry, barcodes, card applications, transaction conditions, authentication,
 * media types, PCL operations and statuses, value-added services and folder types. Each value is
 * exact text, with its case and any inner spaces. Several groups reuse the same text, such as
 * "None", "Manual", "Magstripe", "Undefined", "failed" and "TopUp", so a value alone does not tell
 * which group it belongs to.
 */
package com.alnolix.fr.jsonc3api;

/**
 * Has no methods, and every field of an interface is implicitly public, static and final, so the
 * explicit final keyword adds nothing. A class can implement it to use the names unqualified, or
 * refer to them as Constants.NAME.
 */
public interface Constants {

	/**
	 * Event names are all lower case, with the words run together and no separators, e.g.
	 * "printticket".
	 */
	final String EVENT_PRINTTICKET = "printticket";
	final String EVENT_CLEARSCREEN = "clearscreen";
	final String EVENT_DISPLAYIMAGE = "displayimage";

	final String EVENT_GETSTRING = "getstring";
	final String EVENT_SECURITY = "security";
	final String EVENT_BARCODE = "barcode";
	final String EVENT_SALESCONFIRMATION = "salesconfirmation";
	final String EVENT_POSMESSAGE = "posmessage";
	final String EVENT_PCLUTILS = "pclutils";
	/**
	 * The text "c3command" also appears inside BARCODE_STATUS_CLOSED_BY_EVENT_C3COMMAND below.
	 */
	final String EVENT_C3COMMAND = "c3command";
	final String EVENT_C3RESPONSE = "c3response";
	

	/**
	 * Digit keys are "NUMERIC_" followed by the digit; the three other keys are named VAL, COR and
	 * ANN as they stand.
	 */
	final String KEYCODE_NUMERIC_0 = "NUMERIC_0";
	final String KEYCODE_NUMERIC_1 = "NUMERIC_1";
	final String KEYCODE_NUMERIC_2 = "NUMERIC_2";
	final String KEYCODE_NUMERIC_3 = "NUMERIC_3";
	final String KEYCODE_NUMERIC_4 = "NUMERIC_4";
	final String KEYCODE_NUMERIC_5 = "NUMERIC_5";
	final String KEYCODE_NUMERIC_6 = "NUMERIC_6";
	final String KEYCODE_NUMERIC_7 = "NUMERIC_7";
	final String KEYCODE_NUMERIC_8 = "NUMERIC_8";
	final String KEYCODE_NUMERIC_9 = "NUMERIC_9";
	final String KEYCODE_VAL = "VAL";
	final String KEYCODE_COR = "COR";
	final String KEYCODE_ANN = "ANN";

	/**
	 * The combined options join key names with underscores in a fixed order, e.g.
	 * "WAIT_VAL_ANN_COR" reuses the VAL, ANN and COR texts of the key codes; BREAKABLE is the one
	 * option without the WAIT_ prefix.
	 */
	final String OPTION_WAIT_KEY = "WAIT_KEY";
	final String OPTION_WAIT_VAL = "WAIT_VAL";
	final String OPTION_WAIT_VAL_ANN = "WAIT_VAL_ANN";
	final String OPTION_WAIT_VAL_ANN_COR = "WAIT_VAL_ANN_COR";
	final String OPTION_WAIT_NUM = "WAIT_NUM";
	final String OPTION_WAIT_ANN = "WAIT_ANN";
	final String OPTION_WAIT_COR = "WAIT_COR";
	final String OPTION_BREAKABLE = "BREAKABLE";

	/**
	 * Version numbers as "major.minor" text, five values from "0.1" to "1.0"; Message holds its
	 * protocol version as Enums.ProtocolVersions, not as these strings.
	 */
	final String PROTOCOL_VERSION_0_1 = "0.1";
	final String PROTOCOL_VERSION_0_2 = "0.2";
	final String PROTOCOL_VERSION_0_3 = "0.3";
	final String PROTOCOL_VERSION_0_4 = "0.4";
	final String PROTOCOL_VERSION_1_0 = "1.0";
	
	/**
	 * Capture entry values are CamelCase; "None" and "Manual" equal the DATA_CAPTURE_ENTRY texts,
	 * and "Magstripe" equals CARD_READER_MAGSTRIPE.
	 */
	final String CAPTURE_ENTRY_NONE = "None";
	final String CAPTURE_ENTRY_MAGSTRIPE = "Magstripe";
	final String CAPTURE_ENTRY_MANUAL = "Manual";
	final String CAPTURE_ENTRY_CHIP = "Chip";
	final String CAPTURE_ENTRY_CHIP_CONTACTLESS = "ChipContactless";
	final String CAPTURE_ENTRY_MAGSTRIPE_CONTACTLESS = "MagstripeContactless";
	final String CAPTURE_ENTRY_FALLBACK = "Fallback";

	/**
	 * Status texts are lower case and some contain spaces, e.g. "not open"; the two close-by-event
	 * statuses differ only by the trailing " c3command".
	 */
	final String BARCODE_STATUS_OPENED = "opened";
	final String BARCODE_STATUS_NOT_OPEN = "not open";
	final String BARCODE_STATUS_CLOSED = "closed";
	final String BARCODE_STATUS_CLOSED_BY_EVENT_C3COMMAND = "closed by event c3command";
	final String BARCODE_STATUS_CLOSED_BY_EVENT = "closed by event";
	final String BARCODE_STATUS_FAILED = "failed";

	/**
	 * The action "close" differs by one letter from the status "closed", so the two groups must
	 * not be mixed.
	 */
	final String BARCODE_ACTION_OPEN = "open";
	final String BARCODE_ACTION_CLOSE = "close";

	/**
	 * Symbology names mix spaces ("Interleaved 2 of 5"), hyphens ("GS1-128", "UPC-E1") and
	 * underscores ("GS1_DataBarOmni"), so each must be copied character for character. Add-on
	 * variants append " add-on 2" or " add-on 5" to the base name.
	 */
	final String BARCODE_SYMBOLOGY_AZTEC = "Aztec";
	final String BARCODE_SYMBOLOGY_CODABAR = "CodaBar";
	final String BARCODE_SYMBOLOGY_CODABLOCKA = "CodaBlockA";
	final String BARCODE_SYMBOLOGY_CODABLOCKF = "CodaBlockF";
	final String BARCODE_SYMBOLOGY_CODE11 = "Code11";
	final String BARCODE_SYMBOLOGY_CODE128 = "Code128";
	final String BARCODE_SYMBOLOGY_CODE39 = "Code39";
	final String BARCODE_SYMBOLOGY_CODE39_ITALIAN_CPI = "Code39 ItalianCPI";
	final String BARCODE_SYMBOLOGY_CODE93 = "Code93";
	final String BARCODE_SYMBOLOGY_DATAMATRIX = "DataMatrix";
	final String BARCODE_SYMBOLOGY_GS1_128 = "GS1-128";
	final String BARCODE_SYMBOLOGY_EAN13 = "EAN13";
	final String BARCODE_SYMBOLOGY_EAN13_2 = "EAN13 add-on 2";
	final String BARCODE_SYMBOLOGY_EAN13_5 = "EAN13 add-on 5";
	final String BARCODE_SYMBOLOGY_EAN8 = "EAN8";
	final String BARCODE_SYMBOLOGY_EAN8_2 = "EAN8 add-on 2";
	final String BARCODE_SYMBOLOGY_EAN8_5 = "EAN8 add-on 5";
	final String BARCODE_SYMBOLOGY_GS1_DATABAR_EXPANDED = "GS1_DataBarExpanded";
	final String BARCODE_SYMBOLOGY_GS1_DATABAR_LIMITED = "GS1_DataBarLimited";
	final String BARCODE_SYMBOLOGY_GS1_DATABAR_OMNI = "GS1_DataBarOmni";
	final String BARCODE_SYMBOLOGY_INTERLEAVED_2_OF_5 = "Interleaved 2 of 5";
	final String BARCODE_SYMBOLOGY_ISBT128 = "ISBT128";
	final String BARCODE_SYMBOLOGY_MATRIX_2_OF_5 = "Matrix 2 of 5";
	final String BARCODE_SYMBOLOGY_MAXICODE = "Maxicode";
	final String BARCODE_SYMBOLOGY_MICROPDF = "MicroPDF";
	final String BARCODE_SYMBOLOGY_MSI = "MSI";
	final String BARCODE_SYMBOLOGY_PDF417 = "PDF417";
	final String BARCODE_SYMBOLOGY_PLESSEY = "Plessey";
	final String BARCODE_SYMBOLOGY_QRCODE = "QRCode";
	final String BARCODE_SYMBOLOGY_STANDARD_2_OF_5 = "Standard 2 of 5";
	final String BARCODE_SYMBOLOGY_TELEPEN = "Telepen";
	final String BARCODE_SYMBOLOGY_UPCA = "UPCA";
	final String BARCODE_SYMBOLOGY_UPCA_2 = "UPCA add-on 2";
	final String BARCODE_SYMBOLOGY_UPCA_5 = "UPCA add-on 5";
	final String BARCODE_SYMBOLOGY_UPCE = "UPCE";
	final String BARCODE_SYMBOLOGY_UPCE_2 = "UPCE add-on 2";
	final String BARCODE_SYMBOLOGY_UPCE_5 = "UPCE add-on 5";
	final String BARCODE_SYMBOLOGY_UPC_E1 = "UPC-E1";
	final String BARCODE_SYMBOLOGY_UNKNOWN = "Unknown";

	/**
	 * Every application code is three upper-case letters except UNDEFINED, whose text "Undefined"
	 * is mixed case and also equals TRANSACTION_CONDITION_UNDEFINED.
	 */
	final String CARD_APPLICATION_AMS = "AMS";
	final String CARD_APPLICATION_AME = "AME";
	final String CARD_APPLICATION_CHQ = "CHQ";
	final String CARD_APPLICATION_EMV = "EMV";
	final String CARD_APPLICATION_ADM = "ADM";
	final String CARD_APPLICATION_COF = "COF";
	final String CARD_APPLICATION_CDM = "CDM";
	final String CARD_APPLICATION_ACP = "ACP";
	final String CARD_APPLICATION_ACE = "ACE";
	final String CARD_APPLICATION_CFE = "CFE";
	final String CARD_APPLICATION_FNF = "FNF";
	final String CARD_APPLICATION_CPA = "CPA";
	final String CARD_APPLICATION_CTD = "CTD";
	final String CARD_APPLICATION_SSC = "SSC";
	final String CARD_APPLICATION_ELF = "ELF";
	final String CARD_APPLICATION_FXO = "FXO";
	final String CARD_APPLICATION_CNS = "CNS";
	final String CARD_APPLICATION_CNX = "CNX";
	final String CARD_APPLICATION_PAS = "PAS";
	final String CARD_APPLICATION_RTC = "RTC";
	final String CARD_APPLICATION_LBS = "LBS";
	final String CARD_APPLICATION_VAD = "VAD";
	final String CARD_APPLICATION_VAS = "VAS";
	final String CARD_APPLICATION_UNDEFINED = "Undefined";

	/**
	 * "None" and "Manual" here are the same strings as in the CAPTURE_ENTRY group.
	 */
	final String DATA_CAPTURE_ENTRY_NONE = "None";
	final String DATA_CAPTURE_ENTRY_MANUAL = "Manual";
	final String DATA_CAPTURE_ENTRY_EAN_OR_PRODUCT_CODE = "EanOrProductCode";
	final String DATA_CAPTURE_ENTRY_USER_DATA = "UserData";
	final String DATA_CAPTURE_ENTRY_EXTERNAL = "External";

	final String TRANSACTION_CONDITION_NONE = "None";
	final String TRANSACTION_CONDITION_NOT_FORCED = "NotForced";
	final String TRANSACTION_CONDITION_FORCED_BEFORE_BANK_CALL = "ForcedBeforeBankCall";
	final String TRANSACTION_CONDITION_FORCED_AFTER_BANK_CALL = "ForcedAfterBankCall";
	final String TRANSACTION_CONDITION_VOICE_REFERRALS = "VoiceReferrals";
	final String TRANSACTION_CONDITION_UNDEFINED = "Undefined";

	final String PROTOCOL_VERSION = "protocolversion";
	final String EVENT = "event";
	final String REQUEST_ID = "requestid";
	final String BODY = "body";
	final String PARAMETERS = "parameters";

	/**
	 * "None" here is the same text as in the entry and transaction-condition groups.
	 */
	final String AUTHENTICATION_NONE = "None";
	final String AUTHENTICATION_PIN_CODE = "PinCode";
	final String AUTHENTICATION_PIN_SIGNATURE = "PinSignature";
	final String AUTHENTICATION_SIGNATURE = "Signature";
	final String AUTHENTICATION_NOT_AUTHENTIFIED = "NotAuthentified";

	/**
	 * Lower-case media names; they differ from the "USB", "BT" and "IP" strings that
	 * Parameters.fromC3Parameters compares against.
	 */
	final String MEDIATYPE_USB = "usb";
	final String MEDIATYPE_BLUETOOTH = "bluetooth";
	final String MEDIATYPE_WIFI = "wifi";
	
	/**
	 * Operation names are camelCase, unlike the lower-case event names.
	 */
	final String PCL_OPERATION_GET_DEVICES = "getDevices";
	final String PCL_OPERATION_GET_ACTIVE_DEVICE = "getActiveDevice";
	final String PCL_OPERATION_ACTIVATE_DEVICE = "activateDevice";

	/**
	 * "failed" here is the same string as BARCODE_STATUS_FAILED.
	 */
	final String PCL_STATUS_SUCCESS = "success";
	final String PCL_STATUS_FAILED = "failed";

	/**
	 * "TopUp" here is the same string as FOLDER_TYPE_TOPUP.
	 */
	final String VAS_SERVICE_CASHBACK = "CashBack";
	final String VAS_SERVICE_CHARITY = "Charity";
	final String VAS_SERVICE_COUPONING = "Couponing";
	final String VAS_SERVICE_GENERIC = "Generic";
	final String VAS_SERVICE_GIFTCARD = "GiftCard";
	final String VAS_SERVICE_GIFTCHEQUE = "GiftCheque";
	final String VAS_SERVICE_LOYALTY = "Loyalty";
	final String VAS_SERVICE_TOPUP = "TopUp";
	final String VAS_SERVICE_QRCODE_WALLET = "QRCodeWallet";

	/**
	 * The only card reader value defined.
	 */
	final String CARD_READER_MAGSTRIPE = "Magstripe";

	/**
	 * The only token algorithm label defined; the text contains spaces and a hyphen.
	 */
	final String TOKEN_OFFLINE_ALGORITHM_INGENICO_HMAC_SHA224 = "Ingenico HMAC-SHA224";

	/**
	 * Folder types are single capitalised words.
	 */
	final String FOLDER_TYPE_OPEN = "Open";
	final String FOLDER_TYPE_CLOSE = "Close";
	final String FOLDER_TYPE_QUERY = "Query";
	final String FOLDER_TYPE_RECORDING = "Recording";
	final String FOLDER_TYPE_TRANSACTION = "Transaction";
	final String FOLDER_TYPE_TOPUP = "TopUp";
	final String FOLDER_TYPE_UPDATE = "Update";
}
