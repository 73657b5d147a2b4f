/*
 * Result of a question shown on the device: base status, the POS operation id, the question
 * sub-type and the answer as text. The yes/no, stars and satisfaction responses turn their typed
 * answers into this string before calling getInstance.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public class JsonOperationResultQuestion extends JsonOperationResult {
	@SerializedName("POSOperationId")
	private String POSOperationId;

	@SerializedName("SubType")
	private JsonEnums.QuestionSubTypes subType;

	/**
	 * A plain string for every sub-type, so only the sub-type field tells a reader how to
	 * interpret it.
	 */
	@SerializedName("Answer")
	private String answer;

	public String getPOSOperationId() {
		return POSOperationId;
	}

	public void setPOSOperationId(String POSOperationId) {
		this.POSOperationId = POSOperationId;
	}

	public JsonEnums.QuestionSubTypes getSubType() {
		return subType;
	}

	public void setSubType(JsonEnums.QuestionSubTypes subType) {
		this.subType = subType;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public static JsonOperationResultQuestion getInstance(JsonEnums.OperationStatuses status, String statusInfo, String POSOperationId, JsonEnums.QuestionSubTypes subType, String answer) {
		JsonOperationResultQuestion operationResult = new JsonOperationResultQuestion();
		operationResult.setStatus(status);
		operationResult.setStatusInfo(statusInfo);
		operationResult.setPOSOperationId(POSOperationId);
		operationResult.setSubType(subType);
		operationResult.setAnswer(answer);
		return operationResult;
	}
}
