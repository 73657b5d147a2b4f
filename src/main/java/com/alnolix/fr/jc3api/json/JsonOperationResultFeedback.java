/*
 * Result of a feedback operation: the base status and text plus one POSOperationId string, filled
 * together by getInstance and wrapped by the feedback response.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public class JsonOperationResultFeedback extends JsonOperationResult {
	@SerializedName("POSOperationId")
	private String POSOperationId;

	public String getPOSOperationId() {
		return POSOperationId;
	}

	public void setPOSOperationId(String POSOperationId) {
		this.POSOperationId = POSOperationId;
	}

	/**
	 * The id is stored as passed, null included.
	 */
	public static JsonOperationResultFeedback getInstance(JsonEnums.OperationStatuses status, String statusInfo, String POSOperationId) {
		JsonOperationResultFeedback operationResult = new JsonOperationResultFeedback();
		operationResult.setStatus(status);
		operationResult.setStatusInfo(statusInfo);
		operationResult.setPOSOperationId(POSOperationId);
		return operationResult;
	}
}
