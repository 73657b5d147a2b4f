/*
 * Stars question response: fixes the sub-type to STARS and sends the typed answer as its
 * serialized name.
 */
package com.alnolix.fr.jc3api.json;

public class JsonResponseQuestionStars extends JsonResponseQuestion {
	public JsonResponseQuestionStars(JsonEnums.OperationStatuses status, String statusInfo, String POSOperationId, JsonEnums.QuestionStarsAnswers answer) {
		super(status, statusInfo, POSOperationId, JsonEnums.QuestionSubTypes.STARS, JsonUtils.getSerializedName(answer));
	}
}
