/*
 * Error response: operation ERROR with status FAILED and the error message as the status text.
 */
package com.alnolix.fr.jc3api.json;

public class JsonResponseError extends JsonResponse {
	public JsonResponseError(String errorMessage) {
		super();
		setOperation(JsonOperation.getInstance(JsonEnums.Operations.ERROR));
		setOperationResult(JsonOperationResult.getInstance(JsonEnums.OperationStatuses.FAILED, errorMessage));
	}
}
