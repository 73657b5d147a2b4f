/*
 * Yes/no question response: fixes the sub-type to YESNO and sends the typed answer as its
 * serialized name.
 */
package com.alnolix.fr.jc3api.json;

public class JsonResponseQuestionYesNo extends JsonResponseQuestion {
	public JsonResponseQuestionYesNo(JsonEnums.OperationStatuses status, String statusInfo, String POSOperationId, JsonEnums.QuestionYesNoAnswers answer) {
		super(status, statusInfo, POSOperationId, JsonEnums.QuestionSubTypes.YESNO, JsonUtils.getSerializedName(answer));
	}
}
