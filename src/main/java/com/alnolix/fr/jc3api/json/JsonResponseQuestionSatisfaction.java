/*
 * Satisfaction question response: fixes the sub-type to SATISFACTION and sends the typed answer as
 * its serialized name.
 */
package com.alnolix.fr.jc3api.json;

public class JsonResponseQuestionSatisfaction extends JsonResponseQuestion {
	public JsonResponseQuestionSatisfaction(JsonEnums.OperationStatuses status, String statusInfo, String POSOperationId, JsonEnums.QuestionSatisfactionAnswers answer) {
		super(status, statusInfo, POSOperationId, JsonEnums.QuestionSubTypes.SATISFACTION, JsonUtils.getSerializedName(answer));
	}
}
