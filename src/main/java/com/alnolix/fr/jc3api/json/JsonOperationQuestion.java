/*
 * Builds the QUESTION operation with an inactivity timeout and return-to-idle flag. All three
 * question commands get it through JsonCommandQuestion.
 */
package com.alnolix.fr.jc3api.json;

public class JsonOperationQuestion extends JsonOperationReturnToIdle {
	public static JsonOperationQuestion getInstance(int inactivityTimeout, boolean returnToIdle) {
		JsonOperationQuestion operation = new JsonOperationQuestion();
		operation.setName(JsonEnums.Operations.QUESTION);
		operation.setInactivityTimeout(inactivityTimeout);
		operation.setReturnToIdle(returnToIdle);
		return operation;
	}
}
