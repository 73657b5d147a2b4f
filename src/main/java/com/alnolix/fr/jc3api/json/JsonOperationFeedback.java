/*
 * Builds the FEEDBACK operation with the inactivity timeout and return-to-idle flag that
 * JsonCommandFeedback passes in.
 */
package com.alnolix.fr.jc3api.json;

public class JsonOperationFeedback extends JsonOperationReturnToIdle {
	public static JsonOperationFeedback getInstance(int inactivityTimeout, boolean returnToIdle) {
		JsonOperationFeedback operation = new JsonOperationFeedback();
		operation.setName(JsonEnums.Operations.FEEDBACK);
		operation.setInactivityTimeout(inactivityTimeout);
		operation.setReturnToIdle(returnToIdle);
		return operation;
	}
}
