/*
 * Turns JSON text into Message objects for three kinds of traffic: commands (parseJsonCommand),
 * responses (parseJsonResponse) and callback responses (parseJsonCallbackResponse). Each parser
 * reads the top-level event with Gson and maps it to an Events value. It then picks a concrete
 * Body class for the body element from that event and, for some events, from fields found by a
 * first trial decoding. Command parsing also runs the unknown-element check, which compares each
 * JSON key with the fields or @SerializedName values of the expected class and its superclasses.
 * Strict mode is read from a JVM system property on every call and decides whether unknown
 * elements reject a command or are only logged. Failures return null, with a log entry when a
 * logger is given.
 */
package com.alnolix.fr.jsonc3api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.alnolix.fr.jsonc3api.Enums.Events;
import com.alnolix.fr.jsonc3api.Enums.PclOperations;
import com.alnolix.fr.jsonc3api.Enums.ProtocolVersions;
import com.alnolix.fr.jsonc3api.barcode.BarcodeCommandBody;
import com.alnolix.fr.jsonc3api.barcode.BarcodeEventClosedBody;
import com.alnolix.fr.jsonc3api.barcode.BarcodeEventDataBody;
import com.alnolix.fr.jsonc3api.barcode.BarcodeResponseBody;
import com.alnolix.fr.jsonc3api.callbacks.DisplayImageRqstBody;
import com.alnolix.fr.jsonc3api.callbacks.GetStringRqstBody;
import com.alnolix.fr.jsonc3api.callbacks.GetStringRspnBody;
import com.alnolix.fr.jsonc3api.callbacks.PosMessageRqstBody;
import com.alnolix.fr.jsonc3api.callbacks.PosMessageRspnBody;
import com.alnolix.fr.jsonc3api.callbacks.PrintTicketRqstBody;
import com.alnolix.fr.jsonc3api.callbacks.SalesConfirmationRspnBody;
import com.alnolix.fr.jsonc3api.callbacks.SecurityRspnBody;
import com.alnolix.fr.jsonc3api.command.C3CommandBody;
import com.alnolix.fr.jsonc3api.command.C3ResponseBody;
import com.alnolix.fr.jsonc3api.pclutils.PclUtilsCommandActivateDeviceBody;
import com.alnolix.fr.jsonc3api.pclutils.PclUtilsCommandBody;
import com.alnolix.fr.jsonc3api.pclutils.PclUtilsResponseBody;
import com.alnolix.fr.jsonc3api.pclutils.PclUtilsResponseGetActiveDeviceBody;
import com.alnolix.fr.jsonc3api.pclutils.PclUtilsResponseGetDevicesBody;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class Parser {

	/**
	 * Name of the system property holding the strict flag; its value goes through
	 * Boolean.parseBoolean, so only a case-insensitive "true" enables strict mode.
	 */
	public static final String  PROP_JSON_C3API_PARSER_STRICT                 = "JSON_C3API_PARSER_STRICT";
	public static final String  PROP_JSON_C3API_PARSER_STRICT_DEFAULT         = "false";

	
	/////////////////////////////////////////////////////////////////////////////////////////////

	public static boolean confGetStrict(){
		// Read on every call, so a later confSetStrict or System.setProperty affects the next
		// parse; an absent or non-"true" value means non-strict.
		return Boolean.parseBoolean(System.getProperty(PROP_JSON_C3API_PARSER_STRICT, PROP_JSON_C3API_PARSER_STRICT_DEFAULT));
	}

	/**
	 * Only switches strict mode on, and for the whole JVM, because the flag lives in the system
	 * properties.
	 */
	public static void confSetStrict(){
		System.setProperty(PROP_JSON_C3API_PARSER_STRICT,  Boolean.toString(true));
	}

	
	/////////////////////////////////////////////////////////////////////////////////////////////
	
	
	private static void logInvalidMessage(final String MEMBER, final String MESSAGE, final Logger LOGGER) {
		// Every rejection in the parsers goes through here; with a null logger the rejection is
		// silent and only the null return remains.
		if (LOGGER != null) {
			LOGGER.warn("Invalid message ! \"" + MEMBER + "\" " + MESSAGE);
		}
	}

	
	/////////////////////////////////////////////////////////////////////////////////////////////


	private static Field findFieldInClass(final Class<?> CLAZZ, final String ELEMENT, final Logger LOGGER) {
		// Scans only the fields declared on this exact class; inherited fields are found by the
		// caller walking up the superclass chain.
		for (Field field : CLAZZ.getDeclaredFields()) {
			SerializedName annotation = field.getAnnotation(SerializedName.class);
			// A @SerializedName value replaces the Java field name as the JSON key, so an
			// annotated field matches only its annotation value and not its own name.
			if (ELEMENT.equals(annotation != null ? annotation.value() : field.getName())) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Returns the keys of a JSON object that no field of CLAZZ or its superclasses can receive,
	 * and an empty list when either argument is null. The element must be a JSON object, otherwise
	 * getAsJsonObject throws IllegalStateException, which parseJsonCommandUnknownElements catches.
	 */
	public static List<String> getJsonUnknownElements(final JsonElement JSON_ELEMENT, final Class<?> CLAZZ, final Logger LOGGER) {

		final List<String> UNKNOWN_ELEMENTS = new ArrayList<String>();

		if ((JSON_ELEMENT != null) && (CLAZZ != null)) {

			// Only top-level keys are checked; nested objects such as extTags entries need their
			// own call.
			for (Map.Entry<String, JsonElement> el : JSON_ELEMENT.getAsJsonObject().entrySet()) {

				Field field = findFieldInClass(CLAZZ, el.getKey(), LOGGER);

				Class<?> clazz = CLAZZ;

				// The walk stops before Object, so Object itself is never searched.
				while ((field == null) && (clazz.getSuperclass() != null) && (clazz.getSuperclass() != Object.class)) {
					clazz = clazz.getSuperclass();
					field = findFieldInClass(clazz, el.getKey(), LOGGER);
				}

				if (field == null) {
					UNKNOWN_ELEMENTS.add(el.getKey());
					if (LOGGER != null) {
						LOGGER.warn("JSON element \"" + el.getKey() + "\" is unknown / unspecified (in class " + CLAZZ.getCanonicalName() + ")");
					}
				}

			}

		}

		return UNKNOWN_ELEMENTS;

	}

	/*
	 * Parse incoming JSON command to detect extra/unknown elements.
	 * Return the list of unknown elements encountered during parsing or null in case of error (message is either null, empty or not parsable).
	 */
	public static List<String> parseJsonCommandUnknownElements(final JsonObject JSON_OBJECT, final Logger LOGGER) {

		// A null result means the check could not be made, as opposed to an empty list, which
		// means nothing unknown was found.
		if (JSON_OBJECT == null) return null;

		JsonElement jsonEvent = JSON_OBJECT.get("event");
		JsonElement jsonBody = JSON_OBJECT.get("body");

		if ((jsonEvent == null) || (jsonBody == null)) return null;

		try {

			Gson gson = new Gson();
			// Gson yields null for an event string that matches no Events constant.
			Events event = gson.fromJson(jsonEvent, Events.class);

			if (event == null) return null;

			List<String> unknowns = new ArrayList<String>();
			
			// Check generic JSON fields

			unknowns.addAll(getJsonUnknownElements(JSON_OBJECT, Message.class, LOGGER));		

			// Only command events get a body check; any other event is checked only at the top
			// level and in parameters.
			if (event == Events.C3COMMAND) {
				unknowns.addAll(getJsonUnknownElements(jsonBody, C3CommandBody.class, LOGGER));
				// Check unknowns in extTags
				JsonArray jsonExtTag = jsonBody.getAsJsonObject().getAsJsonArray("extTags");
				if (jsonExtTag != null) {
					for (JsonElement tag : jsonExtTag) {
						unknowns.addAll(getJsonUnknownElements(tag, ExtTag.class, LOGGER));
					}
				}
			} else if (event == Events.BARCODE) {
				unknowns.addAll(getJsonUnknownElements(jsonBody, BarcodeCommandBody.class, LOGGER));
			} else if (event == Events.PCLUTILS) {
				// The operation picks the class the body is checked against. ACTIVATE_DEVICE uses
				// the subclass so its extra fields are not flagged, and any other operation skips
				// the body check.
				PclUtilsCommandBody body = gson.fromJson(jsonBody, PclUtilsCommandBody.class);
				if ((body.getOperation() == PclOperations.GET_DEVICES) || (body.getOperation() == PclOperations.GET_ACTIVE_DEVICE)) {
					unknowns.addAll(getJsonUnknownElements(jsonBody, PclUtilsCommandBody.class, LOGGER));
				} else if (body.getOperation() == PclOperations.ACTIVATE_DEVICE) {
					unknowns.addAll(getJsonUnknownElements(jsonBody, PclUtilsCommandActivateDeviceBody.class, LOGGER));
				}
			}

			// Check unknowns in parameters
			unknowns.addAll(getJsonUnknownElements(JSON_OBJECT.get("parameters"), Parameters.class, LOGGER));

			if (unknowns.size() > 0) {
				if (LOGGER != null) {
					LOGGER.warn("Found " + unknowns.size() + " unknown / unspecified JSON element(s) :");
					for (String e : unknowns) { LOGGER.warn(" > element \"" + e + "\""); }
				}
			}
			return unknowns;

		} catch (JsonSyntaxException e) {
			if (LOGGER != null) { LOGGER.error("JSON parsing failed : " + e); }
			return null;
		} catch (IllegalStateException e) {
			// Raised when the body, an extTags entry or parameters is not a JSON object.
			if (LOGGER != null) { LOGGER.error("JSON parsing failed : " + e); }
			return null;
		}

	}
	
	/*
	 * Parse incoming JSON command to detect extra/unknown elements.
	 * Return the list of unknown elements encountered during parsing or null in case of error (string is either null, empty or not parsable).
	 */
	public static List<String> parseJsonCommandUnknownElements(final String STRING, final Logger LOGGER) {

		if ((STRING == null) || (STRING.length() == 0)) return null;

		try {
			// Gson returns null for input such as whitespace only, and the object overload then
			// returns null.
			JsonObject obj = new Gson().fromJson(STRING, JsonObject.class);
			return parseJsonCommandUnknownElements(obj, LOGGER); // check with decoded object
		} catch (JsonSyntaxException e) {
			if (LOGGER != null) { LOGGER.error("JSON parsing failed : " + e); }
			return null;
		}

	}

	/**
	 * Checks run in this order: non-empty text; event present and known; protocol version present,
	 * known and in supportedVersions; body present and decodable for one of the three command
	 * events; then unknown elements. The first failing step returns null. Example: an object with
	 * a valid event and version but no body passes the first checks and fails with "body element
	 * is missing".
	 */
	public static Message parseJsonCommand(final String STRING, final Logger LOGGER) {
		
		if ((STRING == null) || (STRING.length() == 0)) return null;

		if (LOGGER != null) { LOGGER.debug("Parsing JSON message : " + STRING); }

		try {

			Gson gson = new Gson();
		
			Message     message  = null;
			JsonObject  object   = gson.fromJson(STRING, JsonObject.class);
			if (object == null) { logInvalidMessage("message", "is empty", LOGGER); return null; }
			JsonElement event    = object.get("event");
			JsonElement verProt  = object.get("protocolversion");
			JsonElement jsonBody = object.get("body");
			JsonElement reqId    = object.get("requestid");
			JsonElement params   = object.get("parameters");
	
			if (event == null) { logInvalidMessage("event", "element is missing", LOGGER); return null; }
			if (LOGGER != null) { LOGGER.info("Event : " + event.getAsString()); }
	
			Events resolvedEvent = gson.fromJson(event, Events.class);
			if (resolvedEvent == null) { logInvalidMessage("event", "is unknown", LOGGER); return null; }
	
			if (verProt == null) { logInvalidMessage("protocolversion", "element is missing", LOGGER); return null; }
			if (LOGGER != null) { LOGGER.info("Protocol version : " + verProt.getAsString()); }
	
			ProtocolVersions resolvedVerProt = gson.fromJson(verProt, ProtocolVersions.class);
			if (resolvedVerProt == null) { logInvalidMessage("protocolversion", "is unknown", LOGGER); return null; }
			// A version that parses but is not in supportedVersions gets its own rejection
			// message, distinct from an unknown version.
			if (!ProtocolVersions.supportedVersions().contains(resolvedVerProt)) { logInvalidMessage("protocolversion", "is not supported", LOGGER); return null; }
	
			if (jsonBody == null) { logInvalidMessage("body", "element is missing", LOGGER); return null; }
	
			Body body = null;
	
			// Try to decode body based on event

			if (resolvedEvent == Events.C3COMMAND) {
				body = gson.fromJson(jsonBody, C3CommandBody.class);
			} else if (resolvedEvent == Events.BARCODE) {
				BarcodeCommandBody cmdb = gson.fromJson(jsonBody, BarcodeCommandBody.class);
				// A barcode command whose body yields no action is rejected rather than passed on.
				if ((cmdb != null) && (cmdb.getAction() != null)) {
					body = cmdb;
				} else {
					logInvalidMessage("barcode", "unexpected", LOGGER); return null;
				}
			} else if (resolvedEvent == Events.PCLUTILS) {
				// The base class is decoded first only to read the operation. ACTIVATE_DEVICE is
				// then decoded again into the subclass so its extra fields are filled, and
				// GET_DEVICES, GET_ACTIVE_DEVICE, other or null operations keep the base body.
				PclUtilsCommandBody cmdb = gson.fromJson(jsonBody, PclUtilsCommandBody.class);
				if (cmdb == null) { logInvalidMessage("pclutils", "unexpected", LOGGER); return null; }
				if ((cmdb.getOperation() == PclOperations.GET_DEVICES) || (cmdb.getOperation() == PclOperations.GET_ACTIVE_DEVICE)) {
					body = cmdb;
				} else if (cmdb.getOperation() == PclOperations.ACTIVATE_DEVICE) {
					body = gson.fromJson(jsonBody, PclUtilsCommandActivateDeviceBody.class);
				} else {
					body = cmdb;
				}
			} else {
				// Events that parse as known Events values but are not command events are rejected
				// here.
				logInvalidMessage("event", "unexpected", LOGGER); return null;
			}
	
			// Check unknown elements if needed
			List<String> unknowns = parseJsonCommandUnknownElements(object, LOGGER);
			if ((unknowns != null) && (unknowns.size() > 0) && confGetStrict()) {
				if (LOGGER != null) { LOGGER.error("JSON parsing failed (unknown elements found / parser strict)"); }
				return null;
			}
	
			// Message
			message = new Message();
	
			message.setEvent(resolvedEvent);
			message.setProtocolVersion(resolvedVerProt);
	
			if (reqId != null) {
				message.setRequestId(reqId.getAsString());
			}
	
			if (params != null) {
				// Parameters are decoded as a whole, and unknown keys in them only matter through
				// the strict check above.
				message.setParameters(gson.fromJson(params, Parameters.class));
			}			
	
			message.setBody(body);
	
			return message;

		} catch (JsonSyntaxException e) {
			if (LOGGER != null) { LOGGER.error("JSON parsing failed : " + e); }
			return null;
		}
	}

	/**
	 * Unlike parseJsonCommand, the protocol version is optional and not checked against the
	 * supported versions, parameters are not read, and many more events are accepted.
	 */
	public static Message parseJsonResponse(final String STRING, final Logger LOGGER) {

		if ((STRING == null) || (STRING.length() == 0)) return null;

		if (LOGGER != null) { LOGGER.debug("Parsing JSON message : " + STRING); }

		try {

			Gson gson = new Gson();

			Message     message  = null;
			JsonObject  object   = gson.fromJson(STRING, JsonObject.class);
			if (object == null) { logInvalidMessage("message", "is empty", LOGGER); return null; }
			JsonElement event    = object.get("event");
			JsonElement verProt  = object.get("protocolversion");
			JsonElement jsonBody = object.get("body");
			JsonElement reqId    = object.get("requestid");

			if (event == null) { logInvalidMessage("event", "element is missing", LOGGER); return null; }
			if (LOGGER != null) { LOGGER.info("Event : " + event.getAsString()); }

			Events resolvedEvent = gson.fromJson(event, Events.class);
			if (resolvedEvent == null) { logInvalidMessage("event", "is unknown", LOGGER); return null; }

			// NB: Version check is performed when receiving a command from device

			ProtocolVersions resolvedVerProt = null;
			if (verProt != null) {
				resolvedVerProt = gson.fromJson(verProt, ProtocolVersions.class);
				if (resolvedVerProt == null) { logInvalidMessage("protocolversion", "is unknown", LOGGER); return null; }
			}

			// CLEARSCREEN, SECURITY and SALESCONFIRMATION may omit the body; for them the body
			// stays null through the branch further down.
			if ((jsonBody == null) && ((resolvedEvent != Events.CLEARSCREEN) && (resolvedEvent != Events.SECURITY) && (resolvedEvent != Events.SALESCONFIRMATION))) { logInvalidMessage("body", "element is missing", LOGGER); return null; }

			Body body = null;

			// Try to decode body based on event

			if (resolvedEvent == Events.C3COMMAND) {
				body = gson.fromJson(jsonBody, C3CommandBody.class);
			} else if (resolvedEvent == Events.C3RESPONSE) {
				body = gson.fromJson(jsonBody, C3ResponseBody.class);
			} else if (resolvedEvent == Events.BARCODE) {
				// The barcode body is probed in turn: an action makes it a response, otherwise a
				// status makes it a closed event, otherwise a barCode makes it a data event, and
				// otherwise the message keeps a null body.
				BarcodeResponseBody rspb = gson.fromJson(jsonBody, BarcodeResponseBody.class);
				if (rspb.getAction() != null) {
					body = rspb;
				} else {
					BarcodeEventClosedBody ebody = gson.fromJson(jsonBody, BarcodeEventClosedBody.class);
					if (ebody.getStatus() != null) {
						body = ebody;
					} else {
						BarcodeEventDataBody dbody = gson.fromJson(jsonBody, BarcodeEventDataBody.class);
						if (dbody.getBarCode() != null) {
							body = dbody;
						} else {
							// WITHOUT BODY
						}
					}
				}
			} else if (resolvedEvent == Events.PCLUTILS) {
				// The generic body is kept for ACTIVATE_DEVICE and for other operations, and is
				// replaced by a richer decoding only for GET_DEVICES and GET_ACTIVE_DEVICE.
				PclUtilsResponseBody pclBody = gson.fromJson(jsonBody, PclUtilsResponseBody.class);
				body = pclBody;
				if (pclBody.getOperation() == PclOperations.GET_DEVICES) {
					body = gson.fromJson(jsonBody, PclUtilsResponseGetDevicesBody.class);
				} else if (pclBody.getOperation() == PclOperations.GET_ACTIVE_DEVICE) {
					body = gson.fromJson(jsonBody, PclUtilsResponseGetActiveDeviceBody.class);
				} else if (pclBody.getOperation() == PclOperations.ACTIVATE_DEVICE) {
					// Nothing to do...
				}
			} else if (resolvedEvent == Events.POSMESSAGE) {
				body = gson.fromJson(jsonBody, PosMessageRqstBody.class);
			} else if (resolvedEvent == Events.GETSTRING) {
				body = gson.fromJson(jsonBody, GetStringRqstBody.class);
			} else if (resolvedEvent == Events.PRINTTICKET) {
				body = gson.fromJson(jsonBody, PrintTicketRqstBody.class);
			} else if (resolvedEvent == Events.DISPLAYIMAGE) {
				body = gson.fromJson(jsonBody, DisplayImageRqstBody.class);
			} else if ((resolvedEvent == Events.CLEARSCREEN) || (resolvedEvent == Events.SECURITY) || (resolvedEvent == Events.SALESCONFIRMATION)) {
				// NOTHING TO DO
			} else {
				logInvalidMessage("event", "unexpected", LOGGER); return null;
			}

			// Message
			message = new Message();

			message.setEvent(resolvedEvent);
			if (resolvedVerProt != null) {
				message.setProtocolVersion(resolvedVerProt);
			}

			if (reqId != null) {
				message.setRequestId(reqId.getAsString());
			}

			message.setBody(body);

			return message;

		} catch (JsonSyntaxException e) {
			if (LOGGER != null) { LOGGER.error("JSON parsing failed : " + e); }
			return null;
		}
	}

	/**
	 * Reads only event and body; any protocolversion, requestid or parameters in the JSON are left
	 * out of the returned Message.
	 */
	public static Message parseJsonCallbackResponse(final String STRING, final Logger LOGGER) {

		if ((STRING == null) || (STRING.length() == 0)) return null;

		if (LOGGER != null) { LOGGER.debug("Parsing JSON message : " + STRING); }

		try {

			Gson gson = new Gson();

			Message     message  = null;
			JsonObject  object   = gson.fromJson(STRING, JsonObject.class);
			if (object == null) { logInvalidMessage("message", "is empty", LOGGER); return null; }
			JsonElement event    = object.get("event");
			JsonElement jsonBody = object.get("body");

			if (event == null) { logInvalidMessage("event", "element is missing", LOGGER); return null; }
			if (LOGGER != null) { LOGGER.info("Event : " + event.getAsString()); }

			Events resolvedEvent = gson.fromJson(event, Events.class);
			if (resolvedEvent == null) { logInvalidMessage("event", "is unknown", LOGGER); return null; }

			// POSMESSAGE, PRINTTICKET, DISPLAYIMAGE and CLEARSCREEN may omit the body; every other
			// event needs one.
			if ((jsonBody == null) && ((resolvedEvent != Events.POSMESSAGE) && (resolvedEvent != Events.PRINTTICKET) && (resolvedEvent != Events.DISPLAYIMAGE) && (resolvedEvent != Events.CLEARSCREEN))) { logInvalidMessage("body", "element is missing", LOGGER); return null; }

			Body body = null;

			// Try to decode body based on event

			if (resolvedEvent == Events.POSMESSAGE) {
				// POSMESSAGE is the only optional-body event that is still decoded when a body is
				// present.
				body = (jsonBody != null) ? gson.fromJson(jsonBody, PosMessageRspnBody.class) : null;
			} else if (resolvedEvent == Events.GETSTRING) {
				body = gson.fromJson(jsonBody, GetStringRspnBody.class);
			} else if (resolvedEvent == Events.SECURITY) {
				body = gson.fromJson(jsonBody, SecurityRspnBody.class);
			} else if (resolvedEvent == Events.SALESCONFIRMATION) {
				body = gson.fromJson(jsonBody, SalesConfirmationRspnBody.class);
			} else if ((resolvedEvent == Events.PRINTTICKET) || (resolvedEvent == Events.DISPLAYIMAGE) || (resolvedEvent == Events.CLEARSCREEN)) {
				// NOTHING TO DO
			} else {
				// Events not handled above, such as C3COMMAND or BARCODE, are rejected here as
				// callback responses.
				logInvalidMessage("event", "unexpected", LOGGER); return null;
			}

			// Message
			message = new Message();

			message.setEvent(resolvedEvent);
			message.setBody(body);

			return message;

		} catch (JsonSyntaxException e) {
			if (LOGGER != null) { LOGGER.error("JSON parsing failed : " + e); }
			return null;
		}
	}

}
