/*
 * Response message pairing an operation with its result; each response subclass fills both in its
 * constructor.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

/** A JSON response: the operation and its result. */
public class JsonResponse extends JsonMessage {
	@SerializedName("Operation")
	private JsonOperation operation;

	/**
	 * Declared as the base result type, so when Gson reads a response into this class, the
	 * result's subclass fields are not kept.
	 */
	@SerializedName("OperationResult")
	private JsonOperationResult operationResult;

	public JsonOperation getOperation() {
		return operation;
	}

	public void setOperation(JsonOperation operation) {
		this.operation = operation;
	}

	public JsonOperationResult getOperationResult() {
		return operationResult;
	}

	public void setOperationResult(JsonOperationResult operationResult) {
		this.operationResult = operationResult;
	}

	@Override
	public JsonMessageTypes getMessageType() {
		return JsonMessageTypes.RESPONSE;
	}
}
