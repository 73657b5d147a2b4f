/*
 * Feedback response: operation FEEDBACK and a feedback result holding the status, status text and
 * POS operation id.
 */
package com.alnolix.fr.jc3api.json;

public class JsonResponseFeedback extends JsonResponse {
	public JsonResponseFeedback(JsonEnums.OperationStatuses status, String statusInfo, String POSOperationId) {
		super();
		setOperation(JsonOperation.getInstance(JsonEnums.Operations.FEEDBACK));
		setOperationResult(JsonOperationResultFeedback.getInstance(status, statusInfo, POSOperationId));
	}
}
