/*
 * Base result payload that Gson reads and writes under the keys Status and StatusInfo. Every
 * result subclass here extends it and reuses these setters in its own static getInstance factory.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

/** The "OperationResult" element of a JSON response: status and status information. */
public class JsonOperationResult {
	@SerializedName("Status")
	private JsonEnums.OperationStatuses status;

	@SerializedName("StatusInfo")
	private String statusInfo;

	public JsonEnums.OperationStatuses getStatus() {
		return status;
	}

	public void setStatus(JsonEnums.OperationStatuses status) {
		this.status = status;
	}

	public String getStatusInfo() {
		return statusInfo;
	}

	public void setStatusInfo(String statusInfo) {
		this.statusInfo = statusInfo;
	}

	/**
	 * A call through a subclass name with only these two arguments still resolves to this method,
	 * and it returns a base instance without the subclass fields.
	 */
	public static JsonOperationResult getInstance(JsonEnums.OperationStatuses status, String statusInfo) {
		JsonOperationResult operationResult = new JsonOperationResult();
		operationResult.setStatus(status);
		operationResult.setStatusInfo(statusInfo);
		return operationResult;
	}
}
