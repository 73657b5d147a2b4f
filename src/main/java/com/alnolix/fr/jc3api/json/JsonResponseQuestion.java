/*
 * Question response: operation QUESTION and a result with any sub-type and a free-text answer. The
 * typed question responses extend it.
 */
package com.alnolix.fr.jc3api.json;

public class JsonResponseQuestion extends JsonResponse {
	public JsonResponseQuestion(JsonEnums.OperationStatuses status, String statusInfo, String POSOperationId, JsonEnums.QuestionSubTypes subType, String answer) {
		super();
		setOperation(JsonOperation.getInstance(JsonEnums.Operations.QUESTION));
		setOperationResult(JsonOperationResultQuestion.getInstance(status, statusInfo, POSOperationId, subType, answer));
	}
}
