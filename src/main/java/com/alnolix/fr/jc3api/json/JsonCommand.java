package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

/** A JSON command: its operation, then the settings its subclass adds. */
public class JsonCommand extends JsonMessage {
	@SerializedName("Operation")
	private JsonOperation operation;

	public JsonOperation getOperation() {
		return operation;
	}

	public void setOperation(JsonOperation operation) {
		this.operation = operation;
	}

	@Override
	public JsonMessageTypes getMessageType() {
		return JsonMessageTypes.COMMAND;
	}
}
