/*
 * Info-check-box response: operation INFO_CHECK_BOX and a result with status, text and the main
 * and secondary conditions.
 */
package com.alnolix.fr.jc3api.json;

public class JsonResponseInfoCheckBox extends JsonResponse {
	public JsonResponseInfoCheckBox(JsonEnums.OperationStatuses status, String statusInfo, boolean mainCondition, boolean secondaryCondition) {
		super();
		setOperation(JsonOperation.getInstance(JsonEnums.Operations.INFO_CHECK_BOX));
		setOperationResult(JsonOperationResultInfoCheckBox.getInstance(status, statusInfo, mainCondition, secondaryCondition));
	}
}
