/*
 * Turns JSON text exchanged with a device into typed command, response and callback objects, and
 * offers a quick check that a string carries an Operation member. Each public method builds its
 * own Gson instance, parses the text into a JsonObject tree, and reads either the "Operation"
 * member or, for callbacks, a marker key. It then branches on that value to bind the matching
 * settings or result member to a concrete class. Only command parsing registers
 * JsonOperationDeserializer, which turns the Operation object into an operation subtype carrying
 * InactivityTimeout and ReturnToIdle, so the command branches can cast to those subtypes. No state
 * is kept between calls; the checked rejections are logged through the optional logger and yield
 * null or false.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

import org.apache.log4j.Logger;

/**
 * This class contains a static JSON parser. It will run GSon parser and analyze the result
 * in order to return the JSON representation of the command, response or callback.
 */
public class JsonParser {

    
    /**
     * Shared warning helper for rejected messages. The keyword names the JSON member at fault and
     * the message gives the reason, so keyword "Operation" with message "element is missing" logs
     * Invalid message ! "Operation" element is missing. A null logger makes the call do nothing,
     * which lets every parse method accept a null logger.
     */
    private static void logInvalidMessage(String keyword, String message, Logger theLogger) {
    	if (theLogger != null) {
			theLogger.warn("Invalid message ! \"" + keyword + "\" " + message);
		}
    }
    
    //---------------------------------------------------------------------------------------
    // Miscellaneous methods
    //---------------------------------------------------------------------------------------
    public static boolean checkJsonString(final String theJsonString, final Logger theLogger) {
    	// Starts false and becomes true only when the text is non-empty, parses as a JSON object
    	// and has an Operation member. The Operation value itself is not examined, so
    	// {"Operation":0} also passes. Null or zero-length input returns false without any log
    	// line.
    	boolean lIsValid = false;
		// Analyse JSON request
		if ((theJsonString != null) && (theJsonString.length() != 0)) {
			// The whole input text is logged at info level before parsing, so large payloads
			// appear in full in the log.
			if (theLogger != null) {
				theLogger.info("Checking JSON String : " + theJsonString);
			}
			try {
				// A plain Gson with no custom adapters is enough here, because only the tree form
				// is needed to test for the Operation key.
				GsonBuilder lGsonBuilder = new GsonBuilder();
				Gson lGson = lGsonBuilder.create();
				
				// Malformed text throws JsonSyntaxException, which the handler below catches. Text
				// made only of whitespace passes the length test, but fromJson returns null for
				// it, and the null test on the next line then reports a missing Operation.
				JsonObject lJsonObject = lGson.fromJson(theJsonString, JsonObject.class);
				
				// JsonObject.get returns null only when the key is absent; "Operation": null
				// yields a JsonNull element and still counts as present.
				JsonElement lOperationElement = (lJsonObject != null) ? lJsonObject.get("Operation") : null;
				if (lOperationElement == null) {
					logInvalidMessage("Operation", "element is missing",  theLogger);
				} else {
					lIsValid = true;
				}
			} catch (JsonSyntaxException ex) {
				// message is not JSON
				if (theLogger != null) {
					// Only JsonSyntaxException is caught, so other runtime exceptions from parsing
					// reach the caller. In the caught case the method falls through and returns
					// false.
					theLogger.error("JSON parsing failed : " + ex);
				}
			}
		}
    	return lIsValid;
    }
    
	//---------------------------------------------------------------------------------------
	// Parsing command
	//---------------------------------------------------------------------------------------
	/**
	 * This method calls the JSON parser in order to parse the JSON string in parameter and to return the corresponding JSON command instance.
	 * @param theJsonString The JSON string to parse.
	 * @param theLogger Application logger
	 * @return The parsed JSON command.
	 */
	public static JsonCommand parseJsonCommand(final String theJsonString, final Logger theLogger) {
		// This variable is never reassigned. Every recognised operation returns from inside its
		// own branch, so reaching the final return means the input was empty or malformed, or the
		// operation name has no branch below (ERROR, for example).
		JsonCommand lJsonRetVal = null;
		// Analyse JSON request
		if ((theJsonString != null) && (theJsonString.length() != 0)) {
			if (theLogger != null) {
				theLogger.info("Parsing JSON " + JsonMessageTypes.COMMAND.getLabel() + " : " + theJsonString);
			}
			try {
				GsonBuilder lGsonBuilder = new GsonBuilder();
				
				// The deserializer must be registered before create(). It is what makes
				// fromJson(..., JsonOperation.class) below return the subtypes that later branches
				// cast to, such as JsonOperationSignBox for SIGN_BOX.
				lGsonBuilder.registerTypeAdapter(JsonOperation.class, new JsonOperationDeserializer());
				
				Gson lGson = lGsonBuilder.create();
				
				// Whitespace-only text gives a null object here, which the null-safe lookup on the
				// next line turns into a missing Operation.
				JsonObject lJsonObject = lGson.fromJson(theJsonString, JsonObject.class);
				
				// Operation sits at the top level; every settings member read below
				// (BarcodeSettings, FileSettings and so on) is a sibling of it in the same object.
				JsonElement lJsonOperationElement = (lJsonObject != null) ? lJsonObject.get("Operation") : null;
				if (lJsonOperationElement == null) {
					logInvalidMessage("Operation", "element is missing",  theLogger);
					return null;
				}
				
				// Runs JsonOperationDeserializer on the Operation object. It yields null when Name
				// is absent or not matched by findOperation, and that null is reported as an
				// unknown operation.
				JsonOperation lJsonOperation = lGson.fromJson(lJsonOperationElement, JsonOperation.class);
				if (lJsonOperation == null) {
					logInvalidMessage("Operation", "is unknown", theLogger);
					return null;
				}
				
				// Dispatch compares enum constants by identity. Each branch fetches its named
				// settings member, binds it to the branch's settings class, and wraps it with the
				// timeout and ReturnToIdle values carried by the operation subtype.
				if (lJsonOperation.getName() == JsonEnums.Operations.BATTERY_LEVEL) {
					// Battery level needs no settings member; the operation name alone defines the
					// command, so extra members in the message are ignored.
					return new JsonCommandBatteryLevel();
				} else if (lJsonOperation.getName() == JsonEnums.Operations.BARCODE_CONFIGURE) {
					// For configure, BarcodeSettings is mandatory, whereas the read branch below
					// treats the same key as optional.
					JsonElement lJsonBarcodeConfigureSettingsElement = lJsonObject.get("BarcodeSettings");
					if (lJsonBarcodeConfigureSettingsElement == null) {
						logInvalidMessage("BarcodeSettings", "element is missing", theLogger);
						return null;
					}
					JsonBarcodeSettings lBarcodeSettings = lGson.fromJson(lJsonBarcodeConfigureSettingsElement, JsonBarcodeSettings.class);
					return new JsonCommandBarcodeConfigure(lBarcodeSettings);
				} else if (lJsonOperation.getName() == JsonEnums.Operations.BARCODE_READ) {
					// For barcode read, BarcodeSettings may be absent; the command is then built
					// with null settings and only the timeout.
					JsonElement lJsonBarcodeReadSettingsElement = lJsonObject.get("BarcodeSettings");
					JsonBarcodeSettings lBarcodeSettings = null;
					if (lJsonBarcodeReadSettingsElement != null) {
						lBarcodeSettings = lGson.fromJson(lJsonBarcodeReadSettingsElement, JsonBarcodeSettings.class);
					}
					// The cast holds because the deserializer builds BARCODE_READ operations
					// through JsonOperationBarcodeRead.getInstance. The timeout is -1 when the
					// Operation object had no InactivityTimeout.
					int lTimeout = ((JsonOperationBarcodeRead) lJsonOperation).getInactivityTimeout();
					return new JsonCommandBarcodeRead(lTimeout, lBarcodeSettings);
				} else if (lJsonOperation.getName() == JsonEnums.Operations.SIGN_BOX) {
					JsonElement lJsonSignBoxSettingsElement = lJsonObject.get("SignBoxSettings");
					if (lJsonSignBoxSettingsElement == null) {
						logInvalidMessage("SignBoxSettings", "element is missing", theLogger);
						return null;
					}
					// Safe to cast because the deserializer routes SIGN_BOX through
					// JsonOperationSignBox.getInstance, together with its timeout and
					// ReturnToIdle.
					JsonOperationSignBox lJsonSignBoxOperation = (JsonOperationSignBox) lJsonOperation;
					JsonSignBoxSettings lSignBoxSettings = lGson.fromJson(lJsonSignBoxSettingsElement, JsonSignBoxSettings.class);
					return new JsonCommandSignBox(lJsonSignBoxOperation.getInactivityTimeout(), lJsonSignBoxOperation.getReturnToIdle(), lSignBoxSettings);
				} else if (lJsonOperation.getName() == JsonEnums.Operations.INFO_CHECK_BOX) {
					// Both InfoCheckBoxSettings and Document are required. They are checked in
					// this order, so when both are missing only InfoCheckBoxSettings is logged.
					JsonElement lJsonInfoCheckBoxSettingsElement = lJsonObject.get("InfoCheckBoxSettings");
					if (lJsonInfoCheckBoxSettingsElement == null) {
						logInvalidMessage("InfoCheckBoxSettings", "element is missing", theLogger);
						return null;
					}
					JsonElement lJsonDocumentElement = lJsonObject.get("Document");
					if (lJsonDocumentElement == null) {
						logInvalidMessage("Document", "element is missing", theLogger);
						return null;
					}
					JsonOperationInfoCheckBox lJsonInfoCheckBoxOperation = (JsonOperationInfoCheckBox) lJsonOperation;
					JsonInfoCheckBoxSettings lInfoCheckBoxSettings = lGson.fromJson(lJsonInfoCheckBoxSettingsElement, JsonInfoCheckBoxSettings.class);
					// Document is bound separately from the settings, and both objects are passed
					// to the command along with timeout and ReturnToIdle.
					JsonInfoCheckBoxDocument lInfoCheckBoxDocument = lGson.fromJson(lJsonDocumentElement, JsonInfoCheckBoxDocument.class);
					return new JsonCommandInfoCheckBox(lJsonInfoCheckBoxOperation.getInactivityTimeout(), lJsonInfoCheckBoxOperation.getReturnToIdle(), lInfoCheckBoxSettings, lInfoCheckBoxDocument);
				} else if (lJsonOperation.getName() == JsonEnums.Operations.GET_OPTIONS) {
					JsonElement lJsonGetOptionsSettingsElement = lJsonObject.get("GetOptionsSettings");
					if (lJsonGetOptionsSettingsElement == null) {
						logInvalidMessage("GetOptionsSettings", "element is missing", theLogger);
						return null;
					}
					JsonGetOptionsSettings lGetOptionsSettings = lGson.fromJson(lJsonGetOptionsSettingsElement, JsonGetOptionsSettings.class);
					return new JsonCommandGetOptions(lGetOptionsSettings);
				} else if (lJsonOperation.getName() == JsonEnums.Operations.DIGITAL_ENTRY) {
					JsonElement lJsonDigitalEntrySettingsElement = lJsonObject.get("DigitalEntrySettings");
					if (lJsonDigitalEntrySettingsElement == null) {
						logInvalidMessage("DigitalEntrySettings", "element is missing", theLogger);
						return null;
					}
					// getAsJsonObject throws IllegalStateException when the member is not a JSON
					// object, for example a string. That exception is not a JsonSyntaxException,
					// so it leaves this method uncaught.
					JsonObject lJsonDigitalEntrySettings = lJsonDigitalEntrySettingsElement.getAsJsonObject();
					// SubType is read from inside the settings object before binding, because it
					// decides which settings class the whole object is bound to.
					JsonElement lJsonSubTypeElement = lJsonDigitalEntrySettings.get("SubType");
					if (lJsonSubTypeElement == null) {
						logInvalidMessage("SubType", "element is missing", theLogger);
						return null;
					}
					// findDigitalEntrySubType maps the text to an enum constant and returns null
					// when nothing matches; a missing key and an unmatched value are logged
					// differently.
					JsonEnums.DigitalEntrySubTypes lSubType = JsonEnums.DigitalEntrySubTypes.findDigitalEntrySubType(lJsonSubTypeElement.getAsString());
					if (lSubType == null) {
						logInvalidMessage("SubType", "value is unknown", theLogger);
						return null;
					}
					JsonOperationDigitalEntry lJsonDigitalEntryOperation = (JsonOperationDigitalEntry) lJsonOperation;
					
					// Two subtypes are handled. The final else catches any further constant the
					// enum may define, logging it as an unknown value.
					if (lSubType == JsonEnums.DigitalEntrySubTypes.PHONENUMBER) {
						// The whole settings object, SubType included, is bound to the subtype
						// class, not just the remaining fields.
						JsonDigitalEntryPhoneNumberSettings lDigitalEntrySettings = lGson.fromJson(lJsonDigitalEntrySettingsElement, JsonDigitalEntryPhoneNumberSettings.class);
						return new JsonCommandDigitalEntryPhoneNumber(lJsonDigitalEntryOperation.getInactivityTimeout(), lJsonDigitalEntryOperation.getReturnToIdle(), lDigitalEntrySettings);
					} else if (lSubType == JsonEnums.DigitalEntrySubTypes.CODE) {
						JsonDigitalEntryCodeSettings lDigitalEntrySettings = lGson.fromJson(lJsonDigitalEntrySettingsElement, JsonDigitalEntryCodeSettings.class);
						return new JsonCommandDigitalEntryCode(lJsonDigitalEntryOperation.getInactivityTimeout(), lJsonDigitalEntryOperation.getReturnToIdle(), lDigitalEntrySettings);
					} else {
						logInvalidMessage("SubType", "value is unknown", theLogger);
						return null;
					}
				} else if (lJsonOperation.getName() == JsonEnums.Operations.FEEDBACK) {
					// FeedbackSettings is mandatory; its command takes timeout and ReturnToIdle
					// from the JsonOperationFeedback subtype.
					JsonElement lJsonFeedbackSettingsElement = lJsonObject.get("FeedbackSettings");
					if (lJsonFeedbackSettingsElement == null) {
						logInvalidMessage("FeedbackSettings", "element is missing", theLogger);
						return null;
					}
					JsonOperationFeedback lJsonFeedbackOperation = (JsonOperationFeedback) lJsonOperation;
					JsonFeedbackSettings lFeedbackSettings = lGson.fromJson(lJsonFeedbackSettingsElement, JsonFeedbackSettings.class);
					return new JsonCommandFeedback(lJsonFeedbackOperation.getInactivityTimeout(), lJsonFeedbackOperation.getReturnToIdle(), lFeedbackSettings);
				} else if (lJsonOperation.getName() == JsonEnums.Operations.QUESTION) {
					JsonElement lJsonQuestionSettingsElement = lJsonObject.get("QuestionSettings");
					if (lJsonQuestionSettingsElement == null) {
						logInvalidMessage("QuestionSettings", "element is missing", theLogger);
						return null;
					}
					// Same two-step pattern as digital entry: the member must be a JSON object,
					// and its SubType selects the binding class.
					JsonObject lJsonQuestionSettings = lJsonQuestionSettingsElement.getAsJsonObject();
					JsonElement lJsonSubTypeElement = lJsonQuestionSettings.get("SubType");
					if (lJsonSubTypeElement == null) {
						logInvalidMessage("SubType", "element is missing", theLogger);
						return null;
					}
					JsonEnums.QuestionSubTypes lSubType = JsonEnums.QuestionSubTypes.findQuestionSubType(lJsonSubTypeElement.getAsString());
					if (lSubType == null) {
						logInvalidMessage("SubType", "value is unknown", theLogger);
						return null;
					}
					JsonOperationQuestion lJsonQuestionOperation = (JsonOperationQuestion) lJsonOperation;
					
					// Each of the four question subtypes maps one to one to a settings class and a
					// command class; any other constant falls to the final else.
					if (lSubType == JsonEnums.QuestionSubTypes.YESNO) {
						JsonQuestionYesNoSettings lQuestionSettings = lGson.fromJson(lJsonQuestionSettingsElement, JsonQuestionYesNoSettings.class);
						return new JsonCommandQuestionYesNo(lJsonQuestionOperation.getInactivityTimeout(), lJsonQuestionOperation.getReturnToIdle(), lQuestionSettings);
					} else if (lSubType == JsonEnums.QuestionSubTypes.SATISFACTION) {
						JsonQuestionSatisfactionSettings lQuestionSettings = lGson.fromJson(lJsonQuestionSettingsElement, JsonQuestionSatisfactionSettings.class);
						return new JsonCommandQuestionSatisfaction(lJsonQuestionOperation.getInactivityTimeout(), lJsonQuestionOperation.getReturnToIdle(), lQuestionSettings);
					} else if (lSubType == JsonEnums.QuestionSubTypes.STARS) {
						JsonQuestionStarsSettings lQuestionSettings = lGson.fromJson(lJsonQuestionSettingsElement, JsonQuestionStarsSettings.class);
						return new JsonCommandQuestionStars(lJsonQuestionOperation.getInactivityTimeout(), lJsonQuestionOperation.getReturnToIdle(), lQuestionSettings);
					} else if (lSubType == JsonEnums.QuestionSubTypes.TIMEOUT) {
						JsonQuestionTimeOutSettings lQuestionSettings = lGson.fromJson(lJsonQuestionSettingsElement, JsonQuestionTimeOutSettings.class);
						return new JsonCommandQuestionTimeOut(lJsonQuestionOperation.getInactivityTimeout(), lJsonQuestionOperation.getReturnToIdle(), lQuestionSettings);
					} else {
						logInvalidMessage("SubType", "value is unknown", theLogger);
						return null;
					}
				} else if (lJsonOperation.getName() == JsonEnums.Operations.VENDING) {
					JsonElement lJsonVendingSettingsElement = lJsonObject.get("VendingSettings");
					if (lJsonVendingSettingsElement == null) {
						logInvalidMessage("VendingSettings", "element is missing", theLogger);
						return null;
					}
					JsonObject lJsonVendingSettings = lJsonVendingSettingsElement.getAsJsonObject();
					JsonElement lJsonSubTypeElement = lJsonVendingSettings.get("SubType");
					if (lJsonSubTypeElement == null) {
						logInvalidMessage("SubType", "element is missing", theLogger);
						return null;
					}
					JsonEnums.VendingSubTypes lSubType = JsonEnums.VendingSubTypes.findVendingSubType(lJsonSubTypeElement.getAsString());
					if (lSubType == null) {
						logInvalidMessage("SubType", "value is unknown", theLogger);
						return null;
					}
					JsonOperationVending lJsonVendingOperation = (JsonOperationVending) lJsonOperation;
					
					// Only START is accepted for vending; any other constant that
					// findVendingSubType returns is logged as unknown and gives null.
					if (lSubType == JsonEnums.VendingSubTypes.START) {
						JsonVendingStartSettings lVendingSettings = lGson.fromJson(lJsonVendingSettingsElement, JsonVendingStartSettings.class);
						return new JsonCommandVendingStart(lJsonVendingOperation.getInactivityTimeout(), lJsonVendingOperation.getReturnToIdle(), lVendingSettings);
					} else {
						logInvalidMessage("SubType", "value is unknown", theLogger);
						return null;
					}
				} else if (lJsonOperation.getName() == JsonEnums.Operations.CIIONLINE) {
					// The CIIOnline command takes only ReturnToIdle, matching the deserializer,
					// which reads no InactivityTimeout for this operation name.
					JsonElement lJsonCIIOnlineSettingsElement = lJsonObject.get("CIIOnlineSettings");
					if (lJsonCIIOnlineSettingsElement == null) {
						logInvalidMessage("CIIOnlineSettings", "element is missing", theLogger);
						return null;
					}
					JsonOperationCIIOnline lJsonCIIOnlineOperation = (JsonOperationCIIOnline) lJsonOperation;
					JsonCIIOnlineSettings lCIIOnlineSettings = lGson.fromJson(lJsonCIIOnlineSettingsElement, JsonCIIOnlineSettings.class);
					return new JsonCommandCIIOnline(lJsonCIIOnlineOperation.getReturnToIdle(), lCIIOnlineSettings);
				} else if (lJsonOperation.getName() == JsonEnums.Operations.QRCODE_DISPLAY) {
					// QRCodeDisplaySettings is mandatory; the command takes timeout and
					// ReturnToIdle from the JsonOperationQRCodeDisplay subtype.
					JsonElement lJsonQRCodeDisplaySettingsElement = lJsonObject.get("QRCodeDisplaySettings");
					if (lJsonQRCodeDisplaySettingsElement == null) {
						logInvalidMessage("QRCodeDisplaySettings", "element is missing", theLogger);
						return null;
					}
					JsonOperationQRCodeDisplay lJsonQRCodeDisplayOperation = (JsonOperationQRCodeDisplay) lJsonOperation;
					JsonQRCodeDisplaySettings lQRCodeDisplaySettings = lGson.fromJson(lJsonQRCodeDisplaySettingsElement, JsonQRCodeDisplaySettings.class);
					return new JsonCommandQRCodeDisplay(lJsonQRCodeDisplayOperation.getInactivityTimeout(), lJsonQRCodeDisplayOperation.getReturnToIdle(), lQRCodeDisplaySettings);
				} else if (lJsonOperation.getName() == JsonEnums.Operations.READ_BADGE) {
					// ReadBadgeSettings is mandatory; the command takes timeout and ReturnToIdle
					// from the JsonOperationReadBadge subtype.
					JsonElement lJsonReadBadgeSettingsElement = lJsonObject.get("ReadBadgeSettings");
					if (lJsonReadBadgeSettingsElement == null) {
						logInvalidMessage("ReadBadgeSettings", "element is missing", theLogger);
						return null;
					}
					JsonOperationReadBadge lJsonReadBadgeOperation = (JsonOperationReadBadge) lJsonOperation;
					JsonReadBadgeSettings lReadBadgeSettings = lGson.fromJson(lJsonReadBadgeSettingsElement, JsonReadBadgeSettings.class);
					return new JsonCommandReadBadge(lJsonReadBadgeOperation.getInactivityTimeout(), lJsonReadBadgeOperation.getReturnToIdle(), lReadBadgeSettings);
				} else if (lJsonOperation.getName() == JsonEnums.Operations.FILE) {
					JsonElement lJsonFileSettingsElement = lJsonObject.get("FileSettings");
					if (lJsonFileSettingsElement == null) {
						logInvalidMessage("FileSettings", "element is missing", theLogger);
						return null;
					}
					// File settings carry two selector keys inside the object: FileType picks the
					// target and SubType picks the action. Both are checked for presence and for a
					// known value before the cast.
					JsonObject lJsonFileSettings = lJsonFileSettingsElement.getAsJsonObject();
					JsonElement lJsonFileTypeElement = lJsonFileSettings.get("FileType");
					if (lJsonFileTypeElement == null) {
						logInvalidMessage("FileType", "element is missing", theLogger);
						return null;
					}
					JsonEnums.FileFileTypes lFileType = JsonEnums.FileFileTypes.findFileFileType(lJsonFileTypeElement.getAsString());
					if (lFileType == null) {
						logInvalidMessage("FileType", "value is unknown", theLogger);
						return null;
					}
					JsonElement lJsonSubTypeElement = lJsonFileSettings.get("SubType");
					if (lJsonSubTypeElement == null) {
						logInvalidMessage("SubType", "element is missing", theLogger);
						return null;
					}
					JsonEnums.FileSubTypes lSubType = JsonEnums.FileSubTypes.findFileSubType(lJsonSubTypeElement.getAsString());
					if (lSubType == null) {
						logInvalidMessage("SubType", "value is unknown", theLogger);
						return null;
					}
					JsonOperationFile lJsonFileOperation = (JsonOperationFile) lJsonOperation;
					
					// Nested dispatch, with FileType first and SubType second. Not every pair is
					// accepted: SYSTEM accepts only WRITE and PACKAGE only ACTIVATE. So SYSTEM
					// with LIST logs "SubType value is unknown" and returns null.
					if (lFileType == JsonEnums.FileFileTypes.C3LOGGER) {
	
						if (lSubType == JsonEnums.FileSubTypes.LIST) {
							// File commands take only ReturnToIdle, because the deserializer
							// builds JsonOperationFile without a timeout.
							JsonFileC3LoggerListSettings lFileSettings = lGson.fromJson(lJsonFileSettingsElement, JsonFileC3LoggerListSettings.class);
							return new JsonCommandFileC3LoggerList(lJsonFileOperation.getReturnToIdle(), lFileSettings);
						} else if (lSubType == JsonEnums.FileSubTypes.READ) {
							JsonFileC3LoggerReadSettings lFileSettings = lGson.fromJson(lJsonFileSettingsElement, JsonFileC3LoggerReadSettings.class);
							return new JsonCommandFileC3LoggerRead(lJsonFileOperation.getReturnToIdle(), lFileSettings);
						} else if (lSubType == JsonEnums.FileSubTypes.SETUP) {
							JsonFileC3LoggerSetupSettings lFileSettings = lGson.fromJson(lJsonFileSettingsElement, JsonFileC3LoggerSetupSettings.class);
							return new JsonCommandFileC3LoggerSetup(lJsonFileOperation.getReturnToIdle(), lFileSettings);
						} else {
							logInvalidMessage("SubType", "value is unknown", theLogger);
							return null;
						}
	
					} else if (lFileType == JsonEnums.FileFileTypes.HOST) {
	
						if (lSubType == JsonEnums.FileSubTypes.LIST) {
							JsonFileHostListSettings lFileSettings = lGson.fromJson(lJsonFileSettingsElement, JsonFileHostListSettings.class);
							return new JsonCommandFileHostList(lJsonFileOperation.getReturnToIdle(), lFileSettings);
						} else if (lSubType == JsonEnums.FileSubTypes.READ) {
							JsonFileHostReadSettings lFileSettings = lGson.fromJson(lJsonFileSettingsElement, JsonFileHostReadSettings.class);
							return new JsonCommandFileHostRead(lJsonFileOperation.getReturnToIdle(), lFileSettings);
						} else if (lSubType == JsonEnums.FileSubTypes.WRITE) {
							JsonFileHostWriteSettings lFileSettings = lGson.fromJson(lJsonFileSettingsElement, JsonFileHostWriteSettings.class);
							return new JsonCommandFileHostWrite(lJsonFileOperation.getReturnToIdle(), lFileSettings);
						} else {
							logInvalidMessage("SubType", "value is unknown", theLogger);
							return null;
						}
	
					} else if (lFileType == JsonEnums.FileFileTypes.SYSTEM) {
	
						if (lSubType == JsonEnums.FileSubTypes.WRITE) {
							JsonFileSystemWriteSettings lFileSettings = lGson.fromJson(lJsonFileSettingsElement, JsonFileSystemWriteSettings.class);
							return new JsonCommandFileSystemWrite(lJsonFileOperation.getReturnToIdle(), lFileSettings);
						} else {
							logInvalidMessage("SubType", "value is unknown", theLogger);
							return null;
						}
	
					} else if (lFileType == JsonEnums.FileFileTypes.PACKAGE) {
	
						if (lSubType == JsonEnums.FileSubTypes.ACTIVATE) {
							JsonFilePackageActivateSettings lFileSettings = lGson.fromJson(lJsonFileSettingsElement, JsonFilePackageActivateSettings.class);
							return new JsonCommandFilePackageActivate(lJsonFileOperation.getReturnToIdle(), lFileSettings);
						} else {
							logInvalidMessage("SubType", "value is unknown", theLogger);
							return null;
						}
	
					} else if (lFileType == JsonEnums.FileFileTypes.LOGSYSTEM) {
	
						if (lSubType == JsonEnums.FileSubTypes.LIST) {
							JsonFileLogSystemListSettings lFileSettings = lGson.fromJson(lJsonFileSettingsElement, JsonFileLogSystemListSettings.class);
							return new JsonCommandFileLogSystemList(lJsonFileOperation.getReturnToIdle(), lFileSettings);
						} else if (lSubType == JsonEnums.FileSubTypes.READ) {
							JsonFileLogSystemReadSettings lFileSettings = lGson.fromJson(lJsonFileSettingsElement, JsonFileLogSystemReadSettings.class);
							return new JsonCommandFileLogSystemRead(lJsonFileOperation.getReturnToIdle(), lFileSettings);
						} else {
							logInvalidMessage("SubType", "value is unknown", theLogger);
							return null;
						}
	
					} else {
						logInvalidMessage("FileType", "value is unknown", theLogger);
						return null;
					}
				} else if (lJsonOperation.getName() == JsonEnums.Operations.RUNNING_LIST) {
					// Running list reads its settings from the member named FileSettings, the same
					// key that file operations use, and binds it to JsonRunningListSettings.
					JsonElement lJsonRunningListSettingsElement = lJsonObject.get("FileSettings");
					if (lJsonRunningListSettingsElement == null) {
						logInvalidMessage("FileSettings", "element is missing", theLogger);
						return null;
					}
					JsonOperationRunningList lJsonRunningListOperation = (JsonOperationRunningList) lJsonOperation;
					JsonRunningListSettings lRunningListSettings = lGson.fromJson(lJsonRunningListSettingsElement, JsonRunningListSettings.class);
					return new JsonCommandRunningList(lJsonRunningListOperation.getReturnToIdle(), lRunningListSettings);
				}
			} catch (JsonSyntaxException ex) {
				// message is not JSON
				if (theLogger != null) {
					// Logs the syntax error and falls through to return null; a member of the
					// wrong JSON kind inside a settings object may also surface here as a
					// JsonSyntaxException from Gson binding.
					theLogger.error("JSON parsing failed : " + ex);
				}
			}
		}
		// Always null at this point, since every successful branch returned earlier.
		return lJsonRetVal;
	}
	
	// JSON deserializer for JsonOperation class
    static class JsonOperationDeserializer implements JsonDeserializer<JsonOperation> {

    	/**
    	 * Gson calls this for every JsonOperation target in parseJsonCommand. It reads Name,
    	 * resolves it with findOperation, and picks a factory by group: barcode read gets a
    	 * timeout only; file, running list and CIIOnline get ReturnToIdle only; eight interactive
    	 * operations get both; every other known name gets the base JsonOperation. The returned
    	 * subtype is what the command branches cast to.
    	 */
    	@Override 
        public JsonOperation deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) 
        		throws JsonParseException {
    		
            // Stays null when Name is absent or unknown; Gson hands that null back to the caller,
            // which reports the operation as unknown.
            JsonOperation rJsonOperation = null;
            // Throws IllegalStateException when Operation is not a JSON object, for example
            // "Operation":"x"; parseJsonCommand does not catch it.
            JsonObject lJsonOperationObj = json.getAsJsonObject();
            JsonElement lJsonNameElement = lJsonOperationObj.get("Name");
            if (lJsonNameElement != null) {
            	// getAsString reads the text of a primitive Name, and findOperation returns null
            	// when no constant matches it.
            	JsonEnums.Operations lName = JsonEnums.Operations.findOperation(lJsonNameElement.getAsString());
            	if (lName != null) {
	            	if (lName == JsonEnums.Operations.BARCODE_READ) {
	            		JsonElement lJsonInactivityTimeoutElement = lJsonOperationObj.get("InactivityTimeout");
	            		// -1 stands for a timeout that is absent from the message; a value of 30
	            		// in the JSON is passed through unchanged.
	            		int lTimeout = -1;
				    	if (lJsonInactivityTimeoutElement != null) {
				    		// getAsInt parses string primitives too, so "30" gives 30, but
				    		// non-numeric text throws NumberFormatException.
				    		lTimeout = lJsonInactivityTimeoutElement.getAsInt();
				    	}
				    	rJsonOperation = JsonOperationBarcodeRead.getInstance(lTimeout);
	            	} else if ((lName == JsonEnums.Operations.FILE) || 
		            		   (lName == JsonEnums.Operations.RUNNING_LIST) || 
		            		   (lName == JsonEnums.Operations.CIIONLINE)) {
	            		JsonElement lJsonReturnToIdleElement = lJsonOperationObj.get("ReturnToIdle");
	            		// Defaults to false when ReturnToIdle is absent. getAsBoolean on a string
	            		// primitive accepts "true" ignoring case, and any other text yields false.
	            		boolean lReturnToIdle = false;
				    	if (lJsonReturnToIdleElement != null) {
				    		lReturnToIdle = lJsonReturnToIdleElement.getAsBoolean();
				    	}
				    	// Picks the factory within the ReturnToIdle-only group; CIIONLINE is the
				    	// remaining case of the three names tested above.
				    	if (lName == JsonEnums.Operations.FILE) {
				    		rJsonOperation = JsonOperationFile.getInstance(lReturnToIdle);
				    	} else if (lName == JsonEnums.Operations.RUNNING_LIST) {
				    		rJsonOperation = JsonOperationRunningList.getInstance(lReturnToIdle);
				    	} else {
				    		rJsonOperation = JsonOperationCIIOnline.getInstance(lReturnToIdle);
				    	}
	            	} else if ((lName == JsonEnums.Operations.SIGN_BOX)	||
		            		   (lName == JsonEnums.Operations.INFO_CHECK_BOX) ||
		            	       (lName == JsonEnums.Operations.DIGITAL_ENTRY) ||
		            	       (lName == JsonEnums.Operations.FEEDBACK) ||
		            	       (lName == JsonEnums.Operations.QUESTION) ||
		            	       (lName == JsonEnums.Operations.VENDING) ||
		            	       (lName == JsonEnums.Operations.QRCODE_DISPLAY) ||
		            	       (lName == JsonEnums.Operations.READ_BADGE)) {
	            		// Both members are optional and default independently: a missing
	            		// InactivityTimeout gives -1, and a missing ReturnToIdle gives false.
	            		JsonElement lJsonInactivityTimeoutElement = lJsonOperationObj.get("InactivityTimeout");
	            		JsonElement lJsonReturnToIdleElement = lJsonOperationObj.get("ReturnToIdle");
	            		int lTimeout = -1;
				    	if (lJsonInactivityTimeoutElement != null) {
				    		lTimeout = lJsonInactivityTimeoutElement.getAsInt();
				    	}
				    	boolean lReturnToIdle = false;
				    	if (lJsonReturnToIdleElement != null) {
				    		lReturnToIdle = lJsonReturnToIdleElement.getAsBoolean();
				    	}
				    	// Each of the eight names in this group maps to its own subtype factory
				    	// with the same two arguments.
				    	if (lName == JsonEnums.Operations.SIGN_BOX) {
				    		rJsonOperation = JsonOperationSignBox.getInstance(lTimeout, lReturnToIdle);
				    	} else if (lName == JsonEnums.Operations.INFO_CHECK_BOX) {
				    		rJsonOperation = JsonOperationInfoCheckBox.getInstance(lTimeout, lReturnToIdle);
				    	} else if (lName == JsonEnums.Operations.DIGITAL_ENTRY) {
				    		rJsonOperation = JsonOperationDigitalEntry.getInstance(lTimeout, lReturnToIdle);
				    	} else if (lName == JsonEnums.Operations.FEEDBACK) {
				    		rJsonOperation = JsonOperationFeedback.getInstance(lTimeout, lReturnToIdle);
				    	} else if (lName == JsonEnums.Operations.QUESTION) {
				    		rJsonOperation = JsonOperationQuestion.getInstance(lTimeout, lReturnToIdle);
				    	} else if (lName == JsonEnums.Operations.VENDING) {
				    		rJsonOperation = JsonOperationVending.getInstance(lTimeout, lReturnToIdle);
				    	} else if (lName == JsonEnums.Operations.QRCODE_DISPLAY) {
				    		rJsonOperation = JsonOperationQRCodeDisplay.getInstance(lTimeout, lReturnToIdle);
				    	} else if (lName == JsonEnums.Operations.READ_BADGE) {
				    		rJsonOperation = JsonOperationReadBadge.getInstance(lTimeout, lReturnToIdle);
				    	}
				    } else if (lName == JsonEnums.Operations.GET_OPTIONS) {
	            		// Names outside every group above, such as GET_OPTIONS or BATTERY_LEVEL,
	            		// get the base JsonOperation from getInstance(lName), which carries no
	            		// timeout or ReturnToIdle.
	            		rJsonOperation = JsonOperation.getInstance(lName);
				    } else {
	            		rJsonOperation = JsonOperation.getInstance(lName);
					}
            	}
            }
            // Null here means the Name was missing or unknown; otherwise it is the subtype or base
            // instance chosen above.
            return rJsonOperation;
        }
    }

	//---------------------------------------------------------------------------------------
	// Parsing response
	//---------------------------------------------------------------------------------------
	/**
	 * This method calls the JSON parser in order to parse the JSON string in parameter and to return the corresponding JSON response instance.
	 * @param theJsonString The JSON string to parse.
	 * @param theLogger Application logger
	 * @return The parsed JSON response.
	 */
	public static JsonResponse parseJsonResponse(final String theJsonString, final Logger theLogger) {
		// Follows the same skeleton as command parsing, but also requires OperationResult. Each
		// branch binds that member to a per-operation result class and copies its getters into the
		// response constructor, assigning the result rather than returning from the branch.
		JsonResponse lJsonRetVal = null;
		// Analyse JSON response
		if ((theJsonString != null) && (theJsonString.length() != 0)) {
			if (theLogger != null) {
				theLogger.info("Parsing JSON " + JsonMessageTypes.RESPONSE.getLabel() + " : " + theJsonString);
			}
			try {
				// No JsonOperationDeserializer is registered on this Gson, unlike in
				// parseJsonCommand, so Operation is read by whatever binding Gson applies to
				// JsonOperation; only getName is used afterwards.
				GsonBuilder lGsonBuilder = new GsonBuilder();
				Gson lGson = lGsonBuilder.create();
				
				JsonObject lJsonObject = lGson.fromJson(theJsonString, JsonObject.class);
				
				JsonElement lJsonOperationElement = (lJsonObject != null) ? lJsonObject.get("Operation") : null;
				if (lJsonOperationElement == null) {
					logInvalidMessage("Operation", "element is missing", theLogger);
					return null;
				}
				
				// A null result here, for example from "Operation": null, is reported as an
				// unknown operation.
				JsonOperation lJsonOperation = lGson.fromJson(lJsonOperationElement, JsonOperation.class);
				if (lJsonOperation == null) {
					logInvalidMessage("Operation", "is unknown", theLogger);
					return null;
				}
				
				// OperationResult is required for every operation, ERROR included, and is checked
				// once before dispatch instead of inside each branch.
				JsonElement lJsonOperationResultElement = lJsonObject.get("OperationResult");
				if (lJsonOperationResultElement == null) {
					logInvalidMessage("OperationResult", "element is missing", theLogger);
					return null;
				}
				
				// Each branch follows the same three steps: bind OperationResult to its class,
				// reject a null binding, then pass the extracted fields to the matching response
				// constructor.
				if (lJsonOperation.getName() == JsonEnums.Operations.BATTERY_LEVEL) {
					JsonOperationResultBatteryLevel lOperationResultBatteryLevel = lGson.fromJson(lJsonOperationResultElement, JsonOperationResultBatteryLevel.class);
					// fromJson returns null when OperationResult is JSON null, as in
					// "OperationResult": null, which is logged as a parsing failure.
					if (lOperationResultBatteryLevel == null) {
						logInvalidMessage("OperationResult", "parsing failed", theLogger);
						return null;
					}
					JsonEnums.OperationStatuses lStatus = lOperationResultBatteryLevel.getStatus();
					String lStatusInfo = lOperationResultBatteryLevel.getStatusInfo();
					int lBatteryLevel = lOperationResultBatteryLevel.getBatteryLevel();
					boolean lBatteryCharging = lOperationResultBatteryLevel.getBatteryCharging();
					lJsonRetVal = new JsonResponseBatteryLevel(lStatus, lStatusInfo, lBatteryLevel, lBatteryCharging);
				} else if (lJsonOperation.getName() == JsonEnums.Operations.INFO_CHECK_BOX) {
					JsonOperationResultInfoCheckBox lOperationResultInfoCheckBox = lGson.fromJson(lJsonOperationResultElement, JsonOperationResultInfoCheckBox.class);
					if (lOperationResultInfoCheckBox == null) {
						logInvalidMessage("OperationResult", "parsing failed", theLogger);
						return null;
					}
					JsonEnums.OperationStatuses lStatus = lOperationResultInfoCheckBox.getStatus();
					String lStatusInfo = lOperationResultInfoCheckBox.getStatusInfo();
					boolean lMainCondition = lOperationResultInfoCheckBox.getMainCondition();
					boolean lSecondaryCondition = lOperationResultInfoCheckBox.getSecondaryCondition();
					lJsonRetVal = new JsonResponseInfoCheckBox(lStatus, lStatusInfo, lMainCondition, lSecondaryCondition);
				} else if (lJsonOperation.getName() == JsonEnums.Operations.GET_OPTIONS) {
					JsonOperationResultGetOptions lOperationResultGetOptions = lGson.fromJson(lJsonOperationResultElement, JsonOperationResultGetOptions.class);
					if (lOperationResultGetOptions == null) {
						logInvalidMessage("OperationResult", "parsing failed", theLogger);
						return null;
					}
					JsonEnums.OperationStatuses lStatus = lOperationResultGetOptions.getStatus();
					String lStatusInfo = lOperationResultGetOptions.getStatusInfo();
					JsonEnums.GetOptionsApps lApp = lOperationResultGetOptions.getApp();
					// The options array is handed to the response as returned by the result
					// object, with no copying or filtering here.
					JsonOperationResultGetOptions.Option[] lOptions = lOperationResultGetOptions.getOptions();
					lJsonRetVal = new JsonResponseGetOptions(lStatus, lStatusInfo, lApp, lOptions);
				} else if (lJsonOperation.getName() == JsonEnums.Operations.DIGITAL_ENTRY) {
					JsonOperationResultDigitalEntry lOperationResultDigitalEntry = lGson.fromJson(lJsonOperationResultElement, JsonOperationResultDigitalEntry.class);
					if (lOperationResultDigitalEntry == null) {
						logInvalidMessage("OperationResult", "parsing failed", theLogger);
						return null;
					}
					JsonEnums.OperationStatuses lStatus = lOperationResultDigitalEntry.getStatus();
					String lStatusInfo = lOperationResultDigitalEntry.getStatusInfo();
					// The POS operation id, the subtype, the international flag and the answer are
					// all copied from the result object; an absent member arrives as whatever
					// default the result class holds.
					String lOpId = lOperationResultDigitalEntry.getPOSOperationId();
					JsonEnums.DigitalEntrySubTypes lSubType = lOperationResultDigitalEntry.getSubType();
					boolean lInternational = lOperationResultDigitalEntry.isInternational();
					String lAnswer = lOperationResultDigitalEntry.getAnswer();
					lJsonRetVal = new JsonResponseDigitalEntry(lStatus, lStatusInfo, lOpId, lSubType, lInternational, lAnswer);
				} else if (lJsonOperation.getName() == JsonEnums.Operations.FEEDBACK) {
					JsonOperationResultFeedback lOperationResultFeedback = lGson.fromJson(lJsonOperationResultElement, JsonOperationResultFeedback.class);
					if (lOperationResultFeedback == null) {
						logInvalidMessage("OperationResult", "parsing failed", theLogger);
						return null;
					}
					JsonEnums.OperationStatuses lStatus = lOperationResultFeedback.getStatus();
					String lStatusInfo = lOperationResultFeedback.getStatusInfo();
					String lOpId = lOperationResultFeedback.getPOSOperationId();
					lJsonRetVal = new JsonResponseFeedback(lStatus, lStatusInfo, lOpId);
				} else if (lJsonOperation.getName() == JsonEnums.Operations.QUESTION) {
					// Unlike the command side, the question response is built from one result
					// class for all subtypes, with the subtype passed along as a field.
					JsonOperationResultQuestion lOperationResultQuestion = lGson.fromJson(lJsonOperationResultElement, JsonOperationResultQuestion.class);
					if (lOperationResultQuestion == null) {
						logInvalidMessage("OperationResult", "parsing failed", theLogger);
						return null;
					}
					JsonEnums.OperationStatuses lStatus = lOperationResultQuestion.getStatus();
					String lStatusInfo = lOperationResultQuestion.getStatusInfo();
					String lOpId = lOperationResultQuestion.getPOSOperationId();
					JsonEnums.QuestionSubTypes lSubType = lOperationResultQuestion.getSubType();
					String lAnswer = lOperationResultQuestion.getAnswer();
					lJsonRetVal = new JsonResponseQuestion(lStatus, lStatusInfo, lOpId, lSubType, lAnswer);
				} else if (lJsonOperation.getName() == JsonEnums.Operations.VENDING) {
					JsonOperationResultVending lOperationResultVending = lGson.fromJson(lJsonOperationResultElement, JsonOperationResultVending.class);
					if (lOperationResultVending == null) {
						logInvalidMessage("OperationResult", "parsing failed", theLogger);
						return null;
					}
					JsonEnums.OperationStatuses lStatus = lOperationResultVending.getStatus();
					String lStatusInfo = lOperationResultVending.getStatusInfo();
					String lOpId = lOperationResultVending.getPOSOperationId();
					JsonEnums.VendingSubTypes lSubType = lOperationResultVending.getSubType();
					String lAnswer = lOperationResultVending.getAnswer();
					lJsonRetVal = new JsonResponseVending(lStatus, lStatusInfo, lOpId, lSubType, lAnswer);
				} else if (lJsonOperation.getName() == JsonEnums.Operations.CIIONLINE) {
					JsonOperationResultCIIOnline lOperationResultCIIOnline = lGson.fromJson(lJsonOperationResultElement, JsonOperationResultCIIOnline.class);
					if (lOperationResultCIIOnline == null) {
						logInvalidMessage("OperationResult", "parsing failed", theLogger);
						return null;
					}
					JsonEnums.OperationStatuses lStatus = lOperationResultCIIOnline.getStatus();
					String lStatusInfo = lOperationResultCIIOnline.getStatusInfo();
					lJsonRetVal = new JsonResponseCIIOnline(lStatus, lStatusInfo);
				} else if (lJsonOperation.getName() == JsonEnums.Operations.QRCODE_DISPLAY) {
					JsonOperationResultQRCodeDisplay lOperationResultQRCodeDisplay = lGson.fromJson(lJsonOperationResultElement, JsonOperationResultQRCodeDisplay.class);
					if (lOperationResultQRCodeDisplay == null) {
						logInvalidMessage("OperationResult", "parsing failed", theLogger);
						return null;
					}
					JsonEnums.OperationStatuses lStatus = lOperationResultQRCodeDisplay.getStatus();
					String lStatusInfo = lOperationResultQRCodeDisplay.getStatusInfo();
					String lOpId = lOperationResultQRCodeDisplay.getPOSOperationId();
					// The QR code display response carries its own subtype enum, read from the
					// result rather than from a settings object.
					JsonEnums.QRCodeDisplaySubTypes lSubType = lOperationResultQRCodeDisplay.getSubType();
					String lAnswer = lOperationResultQRCodeDisplay.getAnswer();
					lJsonRetVal = new JsonResponseQRCodeDisplay(lStatus, lStatusInfo, lOpId, lSubType, lAnswer);
				} else if (lJsonOperation.getName() == JsonEnums.Operations.READ_BADGE) {
					JsonOperationResultReadBadge lOperationResultReadBadge = lGson.fromJson(lJsonOperationResultElement, JsonOperationResultReadBadge.class);
					if (lOperationResultReadBadge == null) {
						logInvalidMessage("OperationResult", "parsing failed", theLogger);
						return null;
					}
					JsonEnums.OperationStatuses lStatus = lOperationResultReadBadge.getStatus();
					String lStatusInfo = lOperationResultReadBadge.getStatusInfo();
					String lIso1 = lOperationResultReadBadge.getIso1();
					String lIso2 = lOperationResultReadBadge.getIso2();
					JsonEnums.ReadBadgeTypeBadges lTypeBadge = lOperationResultReadBadge.getTypeBadge();
					String lDataBadge = lOperationResultReadBadge.getDataBadge();
					lJsonRetVal = new JsonResponseReadBadge(lStatus, lStatusInfo, lIso1, lIso2, lTypeBadge, lDataBadge);
				} else if (lJsonOperation.getName() == JsonEnums.Operations.FILE) {
					JsonOperationResultFile lOperationResultFile = lGson.fromJson(lJsonOperationResultElement, JsonOperationResultFile.class);
					if (lOperationResultFile == null) {
						logInvalidMessage("OperationResult", "parsing failed", theLogger);
						return null;
					}
					JsonEnums.OperationStatuses lStatus = lOperationResultFile.getStatus();
					String lStatusInfo = lOperationResultFile.getStatusInfo();
					// The files array and the file action are passed through together; the action
					// is read from the result, not from the request's SubType.
					JsonOperationResultFile.File[] lFiles = lOperationResultFile.getFiles();
					JsonEnums.FileActions lFileAction = lOperationResultFile.getFileAction();
					lJsonRetVal = new JsonResponseFile(lStatus, lStatusInfo, lFiles, lFileAction);
				} else if (lJsonOperation.getName() == JsonEnums.Operations.RUNNING_LIST) {
					JsonOperationResultRunningList lOperationResultRunningList = lGson.fromJson(lJsonOperationResultElement, JsonOperationResultRunningList.class);
					if (lOperationResultRunningList == null) {
						logInvalidMessage("OperationResult", "parsing failed", theLogger);
						return null;
					}
					JsonEnums.OperationStatuses lStatus = lOperationResultRunningList.getStatus();
					String lStatusInfo = lOperationResultRunningList.getStatusInfo();
					lJsonRetVal = new JsonResponseRunningList(lStatus, lStatusInfo);
				} else if (lJsonOperation.getName() == JsonEnums.Operations.ERROR) {
					// ERROR is bound to the base JsonOperationResult, and only StatusInfo reaches
					// JsonResponseError; the status value is not used.
					JsonOperationResult lOperationResult = lGson.fromJson(lJsonOperationResultElement, JsonOperationResult.class);
					if (lOperationResult == null) {
						logInvalidMessage("OperationResult", "parsing failed", theLogger);
						return null;
					}
					String lStatusInfo = lOperationResult.getStatusInfo();
					lJsonRetVal = new JsonResponseError(lStatusInfo);
				} else if (theLogger != null) {
					// Known operations with no response branch, such as BARCODE_READ or SIGN_BOX,
					// only log this warning, so the method returns null. A null name prints as
					// UNKNOWN.
					theLogger.warn("JSON parser not yet ready for operation " + ((lJsonOperation.getName() != null) ? lJsonOperation.getName() : "UNKNOWN"));
				}
				
			} catch (JsonSyntaxException ex) {
				// message is not JSON
				if (theLogger != null) {
					// A caught syntax error leaves lJsonRetVal null, so the caller sees the same
					// null as for any other rejected response.
					theLogger.error("JSON parsing failed : " + ex);
				}
			}
		}
		// Holds the response built by whichever branch matched, or null in every other case.
		return lJsonRetVal;
	}
	
	//---------------------------------------------------------------------------------------
	// Parsing callback
	//---------------------------------------------------------------------------------------
	/**
	 * This method calls the JSON parser in order to parse the JSON string in parameter and to return the corresponding JSON callback instance.
	 * @param theJsonString The JSON string to parse.
	 * @param theLogger Application logger
	 * @return The parsed JSON callback.
	 */
	public static JsonCallback parseJsonCallback(final String theJsonString, final Logger theLogger) {
		// Callbacks carry no Operation member; their type is chosen by a marker key at the top
		// level. "menu" is tested first, so an object holding both "menu" and
		// "DISCOUNT_ALLOCATION" becomes a JsonCallbackMenu.
		JsonCallback lJsonRetVal = null;
		// Analyse JSON callback
		if ((theJsonString != null) && (theJsonString.length() != 0)) {
			if (theLogger != null) {
				theLogger.info("Parsing JSON " + JsonMessageTypes.CALLBACK.getLabel() + " : " + theJsonString);
			}
			try {
				GsonBuilder lGsonBuilder = new GsonBuilder();
				Gson lGson = lGsonBuilder.create();
				
				// Parsed into a tree only to test for the marker keys; the chosen class is then
				// bound from the original text.
				JsonObject lJsonObject = lGson.fromJson(theJsonString, JsonObject.class);
				JsonElement lJsonMenu = (lJsonObject != null) ? lJsonObject.get("menu") : null;
				if (lJsonMenu != null) {
					// The full original text, not just the menu member, is bound to
					// JsonCallbackMenu, so that class maps the top-level object; the string is
					// parsed a second time here.
					lJsonRetVal = lGson.fromJson(theJsonString, JsonCallbackMenu.class);
				} else {
					JsonElement lJsonDiscount = (lJsonObject != null) ? lJsonObject.get("DISCOUNT_ALLOCATION") : null;
					if (lJsonDiscount != null) {
						// Likewise binds the entire message to JsonCallbackDiscount once
						// DISCOUNT_ALLOCATION is present.
						lJsonRetVal = lGson.fromJson(theJsonString, JsonCallbackDiscount.class);
					} else if (theLogger != null) {
						// With neither marker key present, only a warning is logged and null is
						// returned.
						theLogger.warn("Unknown JSON callback !");
					}
				}
				
			} catch (JsonSyntaxException ex) {
				// message is not JSON
				if (theLogger != null) {
					// Any syntax error, in the first tree parse or in the second binding pass,
					// ends here and leaves the result null.
					theLogger.error("JSON parsing failed : " + ex);
				}
			}
		}
		// Null for empty input, malformed JSON or an unrecognised callback; otherwise the menu or
		// discount callback.
		return lJsonRetVal;
	}
}
