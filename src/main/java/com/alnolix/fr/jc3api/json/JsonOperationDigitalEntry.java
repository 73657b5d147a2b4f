/*
 * Builds the DIGITAL_ENTRY operation from an inactivity timeout and a return-to-idle flag, as
 * JsonCommandDigitalEntry passes them.
 */
package com.alnolix.fr.jc3api.json;

public class JsonOperationDigitalEntry extends JsonOperationReturnToIdle {
	public static JsonOperationDigitalEntry getInstance(int inactivityTimeout, boolean returnToIdle) {
		JsonOperationDigitalEntry operation = new JsonOperationDigitalEntry();
		operation.setName(JsonEnums.Operations.DIGITAL_ENTRY);
		operation.setInactivityTimeout(inactivityTimeout);
		operation.setReturnToIdle(returnToIdle);
		return operation;
	}
}
