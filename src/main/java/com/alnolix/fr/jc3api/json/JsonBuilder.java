package com.alnolix.fr.jc3api.json;

import com.google.gson.GsonBuilder;
import com.alnolix.fr.jc3api.json.JsonEnums.FileActions;
import com.alnolix.fr.jc3api.json.JsonEnums.GetOptionsApps;
import com.alnolix.fr.jc3api.json.JsonEnums.OperationStatuses;
import com.alnolix.fr.jc3api.json.JsonEnums.QRCodeDisplaySubTypes;
import com.alnolix.fr.jc3api.json.JsonEnums.QuestionSatisfactionAnswers;
import com.alnolix.fr.jc3api.json.JsonEnums.QuestionStarsAnswers;
import com.alnolix.fr.jc3api.json.JsonEnums.QuestionYesNoAnswers;
import com.alnolix.fr.jc3api.json.JsonEnums.ReadBadgeTypeBadges;
import com.alnolix.fr.jc3api.json.JsonEnums.VendingStartAnswers;
import com.alnolix.fr.jc3api.json.JsonOperationResultFile.File;
import com.alnolix.fr.jc3api.json.JsonOperationResultGetOptions.Option;

import org.apache.log4j.Logger;

/**
 * Class <j>JsonBuilder</j> allows you to build JSON from command objects
 */
public class JsonBuilder {
	
	/**
	 * Logger
	 */
	protected Logger logger_;
	
	/**
	 * Constructor
	 * 
	 * @param logger Logger
	 */
	public JsonBuilder(Logger logger) {
		// A null logger is allowed and only turns off message logging in buildJsonMessage; nothing
		// else in this class reads it.
		logger_ = logger;
	}
	
	/**
	 * Build JSON message from object
	 * 
	 * @param message Message
	 * @return Returns JSON message
	 */
	public String buildJsonMessage(JsonMessage message) {
		// By default Gson escapes characters such as <, > and & as unicode escape sequences;
		// disabling that keeps them literal in the returned JSON and in the logged copy.
		GsonBuilder gsonBuilder = new GsonBuilder().disableHtmlEscaping();
		// The compact form is serialized first and is the value returned, so the pretty printing
		// below never changes the JSON that leaves this method.
		String json = gsonBuilder.create().toJson(message);
		
		if (logger_ != null) {
			// setPrettyPrinting changes this same builder, so it must stay after the compact
			// string is produced; moving it above that line would return indented JSON.
			gsonBuilder.setPrettyPrinting(); // For display
			// The message is serialized a second time only for the log, so every message costs two
			// serializations while a logger is set.
			String prettyJson = gsonBuilder.create().toJson(message);
			// The message type is read only on this logging path, and the whole message content,
			// whatever its fields hold, is written at info level.
			logger_.info("Built JSON " + message.getMessageType().getLabel() + " : " + prettyJson);			
		}
		
		return json;
	}
	
	// ******************
	// Commands
	// ******************
	
	/**
	 * Build Barcode Configure command
	 * 
	 * @param barcodeSettings Barcode Settings
	 * @return Returns Barcode Configure command JSON message
	 */
	public String buildJsonCommandBarcodeConfigure(JsonBarcodeSettings barcodeSettings) {
		// Every build method below wraps its arguments in one message object and serializes it
		// through buildJsonMessage, so all share the same escaping and logging behaviour.
		return buildJsonMessage(new JsonCommandBarcodeConfigure(barcodeSettings));
	}
		
	/**
	 * Build Barcode Read command
	 * 
	 * @param timeoutSec Timeout in seconds
	 * @param barcodeSettings Barcode Settings [optional]
	 * @return Returns Barcode Read command JSON message
	 */
	public String buildJsonCommandBarcodeRead(int timeoutSec, JsonBarcodeSettings barcodeSettings) {
		// Gson leaves out null fields unless serializeNulls is enabled, which it is not here, so a
		// null barcodeSettings is omitted from the JSON rather than written as null.
		return buildJsonMessage(new JsonCommandBarcodeRead(timeoutSec, barcodeSettings));
	}
	
	/**
	 * Build Battery Level command
	 * 
	 * @return Returns Battery Level command JSON message
	 */
	public String buildJsonCommandBatteryLevel() {
		return buildJsonMessage(new JsonCommandBatteryLevel());
	}
	
	/**
	 * Build Signature box command
	 * 
	 * @param zip Indicates that the signature response must be zipped
	 * @param signBoxSettings Signature box settings
	 * @return Returns Signature box command JSON message
	 */
	public String buildJsonCommandSignBox(int timeoutSec, boolean zip, JsonSignBoxSettings signBoxSettings) {
		// timeoutSec and zip are passed through unchanged; zip only sets a flag in the command and
		// nothing is compressed in this class.
		return buildJsonMessage(new JsonCommandSignBox(timeoutSec, zip, signBoxSettings));
	}
	
	/**
	 * Build InfoCheckBox command
	 * 
	 * @param zip Indicates that the signature response must be zipped
	 * @return Returns InfoCheckBox command JSON message
	 */
	public String buildJsonCommandInfoCheckBox(int timeoutSec, boolean zip, JsonInfoCheckBoxSettings infoCheckBoxSettings, JsonInfoCheckBoxDocument infoCheckBoxDocument) {
		// Settings and document are passed through as given; as with the signature box, zip is
		// only a flag and no compression happens here.
		return buildJsonMessage(new JsonCommandInfoCheckBox(timeoutSec, zip, infoCheckBoxSettings, infoCheckBoxDocument));
	}

	/**
	 * Build GetOptions command
	 * 
	 * @param getOptionsSettings GetOptions settings [optional]
	 * @return Returns GetOptions command JSON message
	 */
	public String buildJsonCommandGetOptions(JsonGetOptionsSettings getOptionsSettings) {
		// getOptionsSettings may be null, in which case the settings field is simply absent from
		// the serialized command.
		return buildJsonMessage(new JsonCommandGetOptions(getOptionsSettings));
	}
	
	/**
	 * Build Digital Entry command
	 * 
	 * @param timeoutSec Timeout in seconds
	 * @param beepLed Beep & LED [optional]
	 * @param digitalEntrySettings DigitalEntry settings
	 * @return Returns Digital Entry command JSON message
	 */
	public String buildJsonCommandDigitalEntry(int timeoutSec, boolean beepLed, JsonDigitalEntrySettings digitalEntrySettings) {
		// Dispatch is on the runtime settings type. instanceof is false for null, so a null or any
		// other subtype ends in IllegalArgumentException rather than a NullPointerException.
		if (digitalEntrySettings instanceof JsonDigitalEntryCodeSettings) 
			return buildJsonCommandDigitalEntryCode(timeoutSec, beepLed, (JsonDigitalEntryCodeSettings) digitalEntrySettings);
		else if (digitalEntrySettings instanceof JsonDigitalEntryPhoneNumberSettings)
			return buildJsonCommandDigitalEntryPhoneNumber(timeoutSec, beepLed, (JsonDigitalEntryPhoneNumberSettings) digitalEntrySettings);
		else
			throw new IllegalArgumentException("Cannot build DigitalEntry command with provided settings");
	}
	
	/**
	 * Build Digital Entry Code command
	 * 
	 * @param timeoutSec Timeout in seconds
	 * @param beepLed Beep & LED [optional]
	 * @param digitalEntryCodeSettings DigitalEntry Code settings
	 * @return Returns Digital Entry Code command JSON message
	 */
	public String buildJsonCommandDigitalEntryCode(int timeoutSec, boolean beepLed, JsonDigitalEntryCodeSettings digitalEntryCodeSettings) {
		return buildJsonMessage(new JsonCommandDigitalEntryCode(timeoutSec, beepLed, digitalEntryCodeSettings));
	}
	
	/**
	 * Build Digital Entry Phone Number command
	 * 
	 * @param timeoutSec Timeout in seconds
	 * @param beepLed Beep & LED [optional]
	 * @param digitalEntryPhoneNumberSettings DigitalEntry Phone Number settings
	 * @return Returns Digital Entry Phone Number command JSON message
	 */
	public String buildJsonCommandDigitalEntryPhoneNumber(int timeoutSec, boolean beepLed, JsonDigitalEntryPhoneNumberSettings digitalEntryPhoneNumberSettings) {
		return buildJsonMessage(new JsonCommandDigitalEntryPhoneNumber(timeoutSec, beepLed, digitalEntryPhoneNumberSettings));
	}
	
	/**
	 * Build Feedback command
	 * 
	 * @param timeoutSec Timeout in seconds
	 * @param beepLed Beep & LED [optional]
	 * @param feedbackSettings Feedback settings
	 * @return Returns Feedback command JSON message
	 */
	public String buildJsonCommandFeedback(int timeoutSec, boolean beepLed, JsonFeedbackSettings feedbackSettings) {
		return buildJsonMessage(new JsonCommandFeedback(timeoutSec, beepLed, feedbackSettings));
	}
	
	/**
	 * Build Question command
	 * 
	 * @param timeoutSec Timeout in seconds
	 * @param beepLed Beep & LED [optional]
	 * @param questionSettings Question settings
	 * @return Returns Question command JSON message
	 */
	public String buildJsonCommandQuestion(int timeoutSec, boolean beepLed, JsonQuestionSettings questionSettings) {
		// Checks run in order and the first match wins, so if one listed settings type extends
		// another, the more specific check has to come first. Null or an unlisted type throws
		// IllegalArgumentException.
		if (questionSettings instanceof JsonQuestionYesNoSettings)
			return buildJsonCommandQuestionYesNo(timeoutSec, beepLed, (JsonQuestionYesNoSettings) questionSettings);
		else if (questionSettings instanceof JsonQuestionSatisfactionSettings)
			return buildJsonCommandQuestionSatisfaction(timeoutSec, beepLed, (JsonQuestionSatisfactionSettings) questionSettings);
		else if (questionSettings instanceof JsonQuestionStarsSettings)
			return buildJsonCommandQuestionStars(timeoutSec, beepLed, (JsonQuestionStarsSettings) questionSettings);
		else if (questionSettings instanceof JsonQuestionTimeOutSettings)
			return buildJsonCommandQuestionTimeOut(timeoutSec, beepLed, (JsonQuestionTimeOutSettings) questionSettings);
		else
			throw new IllegalArgumentException("Cannot build Question command with provided settings");
	}
	
	/**
	 * Build Question YesNo command
	 * 
	 * @param timeoutSec Timeout in seconds
	 * @param beepLed Beep & LED [optional]
	 * @param questionYesNoSettings Question YesNo settings
	 * @return Returns Question YesNo command JSON message
	 */
	public String buildJsonCommandQuestionYesNo(int timeoutSec, boolean beepLed, JsonQuestionYesNoSettings questionYesNoSettings) {
		return buildJsonMessage(new JsonCommandQuestionYesNo(timeoutSec, beepLed, questionYesNoSettings));
	}
	
	/**
	 * Build Question Satisfaction command
	 * 
	 * @param timeoutSec Timeout in seconds
	 * @param beepLed Beep & LED [optional]
	 * @param questionSatisfactionSettings Question Satisfaction settings
	 * @return Returns Question Satisfaction command JSON message
	 */
	public String buildJsonCommandQuestionSatisfaction(int timeoutSec, boolean beepLed, JsonQuestionSatisfactionSettings questionSatisfactionSettings) {
		return buildJsonMessage(new JsonCommandQuestionSatisfaction(timeoutSec, beepLed, questionSatisfactionSettings));
	}
	
	/**
	 * Build Question Stars command
	 * 
	 * @param timeoutSec Timeout in seconds
	 * @param beepLed Beep & LED [optional]
	 * @param questionStarsSettings Question Stars settings
	 * @return Returns Question Stars command JSON message
	 */
	public String buildJsonCommandQuestionStars(int timeoutSec, boolean beepLed, JsonQuestionStarsSettings questionStarsSettings) {
		return buildJsonMessage(new JsonCommandQuestionStars(timeoutSec, beepLed, questionStarsSettings));
	}
	
	/**
	 * Build Question Timeout command
	 * 
	 * @param timeoutSec Timeout in seconds
	 * @param beepLed Beep & LED [optional]
	 * @param questionTimeoutSettings Question Timeout settings
	 * @return Returns Question Timeout command JSON message
	 */
	public String buildJsonCommandQuestionTimeOut(int timeoutSec, boolean beepLed, JsonQuestionTimeOutSettings questionTimeoutSettings) {
		return buildJsonMessage(new JsonCommandQuestionTimeOut(timeoutSec, beepLed, questionTimeoutSettings));
	}
	
	/**
	 * Build Vending command
	 * 
	 * @param timeoutSec Timeout in seconds
	 * @param beepLed Beep & LED [optional]
	 * @param vendingSettings Vending settings
	 * @return Returns Vending command JSON message
	 */
	public String buildJsonCommandVending(int timeoutSec, boolean beepLed, JsonVendingSettings vendingSettings) {
		// Only VendingStart settings are accepted; any other vending settings type, or null,
		// throws IllegalArgumentException.
		if (vendingSettings instanceof JsonVendingStartSettings)
			return buildJsonCommandVendingStart(timeoutSec, beepLed, (JsonVendingStartSettings) vendingSettings);
		else
			throw new IllegalArgumentException("Cannot build Vending command with provided settings");
	}
	
	/**
	 * Build VendingStart command
	 * 
	 * @param timeoutSec Timeout in seconds
	 * @param beepLed Beep & LED [optional]
	 * @param vendingStartSettings VendingStart settings
	 * @return Returns VendingStart command JSON message
	 */
	public String buildJsonCommandVendingStart(int timeoutSec, boolean beepLed, JsonVendingStartSettings vendingStartSettings) {
		return buildJsonMessage(new JsonCommandVendingStart(timeoutSec, beepLed, vendingStartSettings));
	}

	/**
	 * Build CIIonline command
	 * 
	 * @param beepLed Beep & LED [optional]
	 * @param ciiOnlineSettings CIIonline settings
	 * @return Returns CIIonline command JSON message
	 */
	public String buildJsonCommandCIIOnline(boolean beepLed, JsonCIIOnlineSettings ciiOnlineSettings) {
		// Unlike the other display commands, CIIOnline takes no timeout; only beepLed and the
		// settings reach the command.
		return buildJsonMessage(new JsonCommandCIIOnline(beepLed, ciiOnlineSettings));
	}

	/**
	 * Build QRCodeDisplay command
	 * 
	 * @param timeoutSec Timeout in seconds
	 * @param beepLed Beep & LED [optional]
	 * @param qrCodeDisplaySettings QRCodeDisplay settings
	 * @return Returns QRCodeDisplay command JSON message
	 */
	public String buildJsonCommandQRCodeDisplay(int timeoutSec, boolean beepLed, JsonQRCodeDisplaySettings qrCodeDisplaySettings) {
		// timeoutSec fills the first constructor argument, which JsonCommandQRCodeDisplay names
		// index and hands to its operation.
		return buildJsonMessage(new JsonCommandQRCodeDisplay(timeoutSec, beepLed, qrCodeDisplaySettings));
	}
	
	/**
	 * Build ReadBadge command
	 * 
	 * @param timeoutSec Timeout in seconds
	 * @param beepLed Beep & LED [optional]
	 * @param readBadgeSettings ReadBadge settings
	 * @return Returns ReadBadge command JSON message
	 */
	public String buildJsonCommandReadBadge(int timeoutSec, boolean beepLed, JsonReadBadgeSettings readBadgeSettings) {
		return buildJsonMessage(new JsonCommandReadBadge(timeoutSec, beepLed, readBadgeSettings));
	}
	
	/**
	 * Build File command
	 * 
	 * @param beepLed Beep & LED [optional]
	 * @param fileSettings FileSettings
	 * @return Returns File command JSON message
	 */
	public String buildJsonCommandFile(boolean beepLed, JsonFileSettings fileSettings) {
		// Ten settings types are recognised and each maps to exactly one command class. Null or an
		// unlisted type throws IllegalArgumentException, so a new file settings type needs its own
		// branch here.
		if (fileSettings instanceof JsonFileHostListSettings)
			return buildJsonCommandFileHostList(beepLed, (JsonFileHostListSettings) fileSettings);
		else if (fileSettings instanceof JsonFileHostReadSettings)
			return buildJsonCommandFileHostRead(beepLed, (JsonFileHostReadSettings) fileSettings);
		else if (fileSettings instanceof JsonFileHostWriteSettings)
			return buildJsonCommandFileHostWrite(beepLed, (JsonFileHostWriteSettings) fileSettings);
		else if (fileSettings instanceof JsonFileSystemWriteSettings)
			return buildJsonCommandFileSystemWrite(beepLed, (JsonFileSystemWriteSettings) fileSettings);
		else if (fileSettings instanceof JsonFilePackageActivateSettings)
			return buildJsonCommandFilePackageActivate(beepLed, (JsonFilePackageActivateSettings) fileSettings);
		else if (fileSettings instanceof JsonFileLogSystemListSettings)
			return buildJsonCommandFileLogSystemList(beepLed, (JsonFileLogSystemListSettings) fileSettings);
		else if (fileSettings instanceof JsonFileLogSystemReadSettings)
			return buildJsonCommandFileLogSystemRead(beepLed, (JsonFileLogSystemReadSettings) fileSettings);
		else if (fileSettings instanceof JsonFileC3LoggerListSettings)
			return buildJsonCommandFileC3LoggerList(beepLed, (JsonFileC3LoggerListSettings) fileSettings);
		else if (fileSettings instanceof JsonFileC3LoggerReadSettings)
			return buildJsonCommandFileC3LoggerRead(beepLed, (JsonFileC3LoggerReadSettings) fileSettings);
		else if (fileSettings instanceof JsonFileC3LoggerSetupSettings)
			return buildJsonCommandFileC3LoggerSetup(beepLed, (JsonFileC3LoggerSetupSettings) fileSettings);
		else 
			throw new IllegalArgumentException("Cannot build File command with provided settings");
	}
	
	/**
	 * Build FileHostList command
	 * 
	 * @param fileHostListSettings FileHostList settings
	 * @return Returns FileHostList command JSON message
	 */
	public String buildJsonCommandFileHostList(boolean beepLed, JsonFileHostListSettings fileHostListSettings) {
		// List settings are attached without any validation by the list command classes.
		return buildJsonMessage(new JsonCommandFileHostList(beepLed, fileHostListSettings));
	}
	
	/**
	 * Build FileHostRead command
	 * 
	 * @param fileHostReadSettings FileHostRead settings
	 * @return Returns FileHostRead command JSON message
	 */
	public String buildJsonCommandFileHostRead(boolean beepLed, JsonFileHostReadSettings fileHostReadSettings) {
		// The read command throws IllegalArgumentException when the file name is null, or when
		// GZIP encoding is requested for a name ending in .zip in any letter case; null settings
		// throw NullPointerException.
		return buildJsonMessage(new JsonCommandFileHostRead(beepLed, fileHostReadSettings));
	}
	
	/**
	 * Build FileHostWrite command
	 * 
	 * @param fileHostWriteSettings FileHostWrite settings
	 * @return Returns FileHostWrite command JSON message
	 */
	public String buildJsonCommandFileHostWrite(boolean beepLed, JsonFileHostWriteSettings fileHostWriteSettings) {
		// The write command throws IllegalArgumentException when the file name or the file type is
		// null, checking the name first.
		return buildJsonMessage(new JsonCommandFileHostWrite(beepLed, fileHostWriteSettings));
	}
	
	/**
	 * Build FileSystemWrite command
	 * 
	 * @param fileSystemWriteSettings FileSystemWrite settings
	 * @return Returns FileSystemWrite command JSON message
	 */
	public String buildJsonCommandFileSystemWrite(boolean beepLed, JsonFileSystemWriteSettings fileSystemWriteSettings) {
		// Same checks as host write: the file name, then the file type, must be non-null.
		return buildJsonMessage(new JsonCommandFileSystemWrite(beepLed, fileSystemWriteSettings));
	}
	
	/**
	 * Build FilePackageActivate command
	 * 
	 * @param filePackageActivateSettings FilePackageActivate settings
	 * @return Returns FilePackageActivate command JSON message
	 */
	public String buildJsonCommandFilePackageActivate(boolean beepLed, JsonFilePackageActivateSettings filePackageActivateSettings) {
		// Activation settings go through without the name and type checks applied to read and
		// write commands.
		return buildJsonMessage(new JsonCommandFilePackageActivate(beepLed, filePackageActivateSettings));
	}
	
	/**
	 * Build FileLogSystemList command
	 * 
	 * @param fileLogSystemListSettings FileLogSystemList settings
	 * @return Returns FileLogSystemList command JSON message
	 */
	public String buildJsonCommandFileLogSystemList(boolean beepLed, JsonFileLogSystemListSettings fileLogSystemListSettings) {
		return buildJsonMessage(new JsonCommandFileLogSystemList(beepLed, fileLogSystemListSettings));
	}
	
	/**
	 * Build FileLogSystemRead command
	 * 
	 * @param fileLogSystemReadSettings FileLogSystemRead settings
	 * @return Returns FileLogSystemRead command JSON message
	 */
	public String buildJsonCommandFileLogSystemRead(boolean beepLed, JsonFileLogSystemReadSettings fileLogSystemReadSettings) {
		// The read checks described for host read apply here too, so this call can throw
		// IllegalArgumentException.
		return buildJsonMessage(new JsonCommandFileLogSystemRead(beepLed, fileLogSystemReadSettings));
	}
	
	/**
	 * Build FileC3LoggerList command
	 * 
	 * @param fileC3LoggerListSettings FileC3LoggerList settings
	 * @return Returns FileC3LoggerList command JSON message
	 */
	public String buildJsonCommandFileC3LoggerList(boolean beepLed, JsonFileC3LoggerListSettings fileC3LoggerListSettings) {
		return buildJsonMessage(new JsonCommandFileC3LoggerList(beepLed, fileC3LoggerListSettings));
	}
	
	/**
	 * Build FileC3LoggerRead command
	 * 
	 * @param fileC3LoggerReadSettings FileC3LoggerRead settings
	 * @return Returns FileC3LoggerRead command JSON message
	 */
	public String buildJsonCommandFileC3LoggerRead(boolean beepLed, JsonFileC3LoggerReadSettings fileC3LoggerReadSettings) {
		// The read checks described for host read apply here too, so this call can throw
		// IllegalArgumentException.
		return buildJsonMessage(new JsonCommandFileC3LoggerRead(beepLed, fileC3LoggerReadSettings));
	}
	
	/**
	 * Build FileC3LoggerSetup command
	 * 
	 * @param fileC3LoggerSetupSettings FileC3LoggerSetup settings
	 * @return Returns FileC3LoggerSetup command JSON message
	 */
	public String buildJsonCommandFileC3LoggerSetup(boolean beepLed, JsonFileC3LoggerSetupSettings fileC3LoggerSetupSettings) {
		// The setup command constructor calls methods on the settings, so null settings throw
		// NullPointerException.
		return buildJsonMessage(new JsonCommandFileC3LoggerSetup(beepLed, fileC3LoggerSetupSettings));
	}

	/**
	 * Build RunningList command
	 * 
	 * @param runningListSettings RunningList settings [optional]
	 * @return Returns RunningList command JSON message
	 */
	public String buildJsonCommandRunningList(boolean beepLed, JsonRunningListSettings runningListSettings) {
		// runningListSettings may be null; the settings field is then left out of the JSON.
		return buildJsonMessage(new JsonCommandRunningList(beepLed, runningListSettings));
	}
	
	// ******************
	// Responses
	// ******************

	/**
	 * Build Error response
	 * 
	 * @param errorMessage Error
	 * @return Returns Error response JSON message
	 */
	public String buildJsonResponseError(String errorMessage) {
		// Only the error text is passed; this response takes no OperationStatuses value.
		return buildJsonMessage(new JsonResponseError(errorMessage));
	}
		
	/**
	 * Build BatteryLevel response
	 * 
	 * @param status Status not OK
	 * @param message Message
	 * @param level Battery level [0,100]
	 * @param charging Is charging
	 * @return Returns BatteryLevel response JSON message
	 */
	public String buildJsonResponseBatteryLevel(OperationStatuses status, String message, int level, boolean charging) {
		// level is passed through as given; nothing here clamps it to the documented 0 to 100
		// range, so callers have to keep it within that range.
		return buildJsonMessage(new JsonResponseBatteryLevel(status, message, level, charging));
	}

	/**
	 * Build InfoCheckBox response
	 * 
	 * @param status Status not OK
	 * @param message Message
	 * @param checked Is checked
	 * @param confirmed Is confirmed
	 * @return Returns InfoCheckBox response JSON message
	 */
	public String buildJsonResponseInfoCheckBox(OperationStatuses status, String message, boolean checked, boolean confirmed) {
		return buildJsonMessage(new JsonResponseInfoCheckBox(status, message, checked, confirmed));
	}
	
	/**
	 * Build GetOptions response
	 * 
	 * @param status Status not OK
	 * @param message Message
	 * @param app Application (always GetOptions)
	 * @param options Options
	 * @return Returns GetOptions response JSON message
	 */
	public String buildJsonResponseGetOptions(OperationStatuses status, String message, GetOptionsApps app, Option[] options) {
		// app is serialized exactly as passed; the documented fixed value is up to the caller, not
		// set by this builder.
		return buildJsonMessage(new JsonResponseGetOptions(status, message, app, options));
	}

	/**
	 * Build DigitalEntry Code response
	 * 
	 * @param status Status not OK
	 * @param message Message
	 * @param result Result (always DigitalEntry)
	 * @param data Data
	 * @return Returns DigitalEntry Code response JSON message
	 */
	public String buildJsonResponseDigitalEntryCode(OperationStatuses status, String message, String result, 
			String data) {
		// As in the other responses, the documented fixed result value is not filled in here; the
		// caller supplies it.
		return buildJsonMessage(new JsonResponseDigitalEntryCode(status, message, result, data));
	}

	/**
	 * Build DigitalEntry Phone Number response
	 * 
	 * @param status Status not OK
	 * @param message Message
	 * @param result Result (always DigitalEntry)
	 * @param address Indicates if response contains phone address. If false, only phone number available.
	 * @param data Data
	 * @return Returns DigitalEntry Phone Number response JSON message
	 */
	public String buildJsonResponseDigitalEntryPhoneNumber(OperationStatuses status, String message, String result, 
			boolean address, String data) {
		// address is serialized as a plain flag alongside data; the builder does not inspect data
		// to match it.
		return buildJsonMessage(new JsonResponseDigitalEntryPhoneNumber(status, message, result, address, data));
	}

	/**
	 * Build Feedback response
	 * 
	 * @param status Status not OK
	 * @param message Message
	 * @param result Result (always Feedback)
	 * @return Returns Feedback response JSON message
	 */
	public String buildJsonResponseFeedback(OperationStatuses status, String message, String result) {
		return buildJsonMessage(new JsonResponseFeedback(status, message, result));
	}
	
	/**
	 * Build Question YesNo response
	 * 
	 * @param status Status not OK
	 * @param message Message
	 * @param result Result (always Question)
	 * @param answer Answer
	 * @return Returns Question YesNo response JSON message
	 */
	public String buildJsonResponseQuestionYesNo(OperationStatuses status, String message, String result, 
			QuestionYesNoAnswers answer) {
		return buildJsonMessage(new JsonResponseQuestionYesNo(status, message, result, answer));
	}
	
	/**
	 * Build Question Satisfaction response
	 * 
	 * @param status Status not OK
	 * @param message Message
	 * @param result Result (always Question)
	 * @param answer Answer
	 * @return Returns Question Satisfaction response JSON message
	 */
	public String buildJsonResponseQuestionSatisfaction(OperationStatuses status, String message, String result, 
			QuestionSatisfactionAnswers answer) {
		return buildJsonMessage(new JsonResponseQuestionSatisfaction(status, message, result, answer));
	}
		
	/**
	 * Build Question Stars response
	 * 
	 * @param status Status not OK
	 * @param message Message
	 * @param result Result (always Question)
	 * @param answer Answer
	 * @return Returns Question Stars response JSON message
	 */
	public String buildJsonResponseQuestionStars(OperationStatuses status, String message, String result, 
			QuestionStarsAnswers answer) {
		return buildJsonMessage(new JsonResponseQuestionStars(status, message, result, answer));
	}
			
	/**
	 * Build Question TimeOut response
	 * 
	 * @param status Status not OK
	 * @param message Message
	 * @param result Result (always Question)
	 * @return Returns Question TimeOut response JSON message
	 */
	public String buildJsonResponseQuestionTimeOut(OperationStatuses status, String message, String result) {
		return buildJsonMessage(new JsonResponseQuestionTimeOut(status, message, result));
	}
		
	/**
	 * Build VendingStart response
	 * 
	 * @param status Status not OK
	 * @param message Message
	 * @param result Result (always Vending)
	 * @param answer Answer
	 * @return Returns VendingStart response JSON message
	 */
	public String buildJsonResponseVendingstart(OperationStatuses status, String message, String result, 
			VendingStartAnswers answer) {
		return buildJsonMessage(new JsonResponseVendingStart(status, message, result, answer));
	}
	
	/**
	 * Build CIIOnline response
	 * 
	 * @param status Status not OK
	 * @param message Message
	 * @return Returns CIIOnline response JSON message
	 */
	public String buildJsonResponseCIIOnline(OperationStatuses status, String message) {
		return buildJsonMessage(new JsonResponseCIIOnline(status, message));
	}
	
	/**
	 * Build QRCodeDisplay response
	 * 
	 * @param status Status not OK
	 * @param message Message
	 * @param subType SubType
	 * @param data Data
	 * @return Returns QRCodeDisplay response JSON message
	 */
	public String buildJsonResponseQRCodeDisplay(OperationStatuses status, String message, String result, 
			QRCodeDisplaySubTypes subType, String data) {
		return buildJsonMessage(new JsonResponseQRCodeDisplay(status, message, result, subType, data));
	}
	
	/**
	 * Build ReadBadge response
	 * 
	 * @param status Status not OK
	 * @param message Message
	 * @param result Result (always ReadBadge)
	 * @param badge Badge
	 * @param type Badge type
	 * @param infos Infos
	 * @return Returns ReadBadge response JSON message
	 */
	public String buildJsonResponseReadBadge(OperationStatuses status, String message, String result, 
			String badge, ReadBadgeTypeBadges type, String infos) {
		return buildJsonMessage(new JsonResponseReadBadge(status, message, result, badge, type, infos));
	}
	
	/**
	 * Build FileList response
	 * 
	 * @param status Status not OK
	 * @param message Message
	 * @param files Files
	 * @return Returns FileList response JSON message
	 */
	public String buildJsonResponseFileList(OperationStatuses status, String message, File[] files) {
		// A null files array is omitted from the JSON, since null fields are not serialized, while
		// an empty array is written as [].
		return buildJsonMessage(new JsonResponseFileList(status, message, files));
	}

	/**
	 * Build FileRead response
	 * 
	 * @param status Status not OK
	 * @param message Message
	 * @return Returns FileRead response JSON message
	 */
	public String buildJsonResponseFileRead(OperationStatuses status, String message) {
		return buildJsonMessage(new JsonResponseFileRead(status, message));
	}
	
	/**
	 * Build FileWrite response
	 * 
	 * @param status Status not OK
	 * @param message Message
	 * @param actions File actions performed
	 * @return Returns FileWrite response JSON message
	 */
	public String buildJsonResponseFileWrite(OperationStatuses status, String message, FileActions actions) {
		return buildJsonMessage(new JsonResponseFileWrite(status, message, actions));
	}
		
	/**
	 * Build FilePackageActivate response
	 * 
	 * @param status Status not OK
	 * @param message Message
	 * @return Returns FilePackageActivate response JSON message
	 */
	public String buildJsonResponseFilePackageActivate(OperationStatuses status, String message) {
		return buildJsonMessage(new JsonResponseFilePackageActivate(status, message));
	}
	
	/**
	 * Build FileSetup response
	 * 
	 * @param status Status not OK
	 * @param message Message
	 * @return Returns FileSetup response JSON message
	 */
	public String buildJsonResponseFileSetup(OperationStatuses status, String message) {
		return buildJsonMessage(new JsonResponseFileSetup(status, message));
	}
	
	/**
	 * Build RunningList response
	 * 
	 * @param status Status not OK
	 * @param message Message
	 * @return Returns RunningList response JSON message
	 */
	public String buildJsonResponseRunningList(OperationStatuses status, String message) {
		return buildJsonMessage(new JsonResponseRunningList(status, message));
	}

	// ******************
	// Callbacks
	// ******************

	/**
	 * Build Menu response
	 * 
	 * @return Returns Menu response JSON message
	 */
	public String buildJsonCallbackMenu(String usage, String entryId, JsonCallbackMenuOption[] options) {
		// options are serialized in array order; a null array is omitted rather than written as
		// null.
		return buildJsonMessage(new JsonCallbackMenu(usage, entryId, options));
	}
	
	/**
	 * Build Discount response
	 * 
	 * @return Returns Discount response JSON message
	 */
	public String buildJsonCallbackDiscountResponse(String discountPrice) {
		// discountPrice is a String, so it is written as a JSON string, not a number, exactly as
		// the caller formatted it.
		return buildJsonMessage(new JsonCallbackResponseDiscount(discountPrice));
	}
}
