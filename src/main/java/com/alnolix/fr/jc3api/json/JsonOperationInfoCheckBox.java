/*
 * Builds the INFO_CHECK_BOX operation with the inactivity timeout and return-to-idle flag given by
 * JsonCommandInfoCheckBox.
 */
package com.alnolix.fr.jc3api.json;

public class JsonOperationInfoCheckBox extends JsonOperationReturnToIdle {
	public static JsonOperationInfoCheckBox getInstance(int inactivityTimeout, boolean returnToIdle) {
		JsonOperationInfoCheckBox operation = new JsonOperationInfoCheckBox();
		operation.setName(JsonEnums.Operations.INFO_CHECK_BOX);
		operation.setInactivityTimeout(inactivityTimeout);
		operation.setReturnToIdle(returnToIdle);
		return operation;
	}
}
