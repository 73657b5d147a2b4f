/*
 * Sign-box operation whose getInstance fixes the name to SIGN_BOX and sets the inherited timeout
 * and return-to-idle flag in one call.
 */
package com.alnolix.fr.jc3api.json;

public class JsonOperationSignBox extends JsonOperationReturnToIdle {
	public static JsonOperationSignBox getInstance(int inactivityTimeout, boolean returnToIdle) {
		JsonOperationSignBox operation = new JsonOperationSignBox();
		operation.setName(JsonEnums.Operations.SIGN_BOX);
		operation.setInactivityTimeout(inactivityTimeout);
		operation.setReturnToIdle(returnToIdle);
		return operation;
	}
}
