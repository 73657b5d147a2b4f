/*
 * Result of a digital entry. Besides status, it carries the POS operation id, the sub-type, an
 * international flag and the entered answer. The code and phone-number responses further down
 * build it through getInstance, each with a fixed sub-type.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public class JsonOperationResultDigitalEntry extends JsonOperationResult {
	@SerializedName("POSOperationId")
	private String POSOperationId;

	@SerializedName("SubType")
	private JsonEnums.DigitalEntrySubTypes subType;

	/**
	 * A primitive, so it is always present and defaults to false; the code-entry response always
	 * passes false here.
	 */
	@SerializedName("International")
	private boolean international;

	@SerializedName("Answer")
	private String answer;

	public String getPOSOperationId() {
		return POSOperationId;
	}

	public void setPOSOperationId(String POSOperationId) {
		this.POSOperationId = POSOperationId;
	}

	public JsonEnums.DigitalEntrySubTypes getSubType() {
		return subType;
	}

	public void setSubType(JsonEnums.DigitalEntrySubTypes subType) {
		this.subType = subType;
	}

	public boolean isInternational() {
		return international;
	}

	public void setInternational(boolean international) {
		this.international = international;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	/**
	 * Copies every argument into its field as given; null strings or a null sub-type are stored
	 * unchanged.
	 */
	public static JsonOperationResultDigitalEntry getInstance(JsonEnums.OperationStatuses status, String statusInfo, String POSOperationId, JsonEnums.DigitalEntrySubTypes subType, boolean international, String answer) {
		JsonOperationResultDigitalEntry operationResult = new JsonOperationResultDigitalEntry();
		operationResult.setStatus(status);
		operationResult.setStatusInfo(statusInfo);
		operationResult.setPOSOperationId(POSOperationId);
		operationResult.setSubType(subType);
		operationResult.setInternational(international);
		operationResult.setAnswer(answer);
		return operationResult;
	}
}
