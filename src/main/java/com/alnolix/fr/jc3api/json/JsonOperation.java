/*
 * Holds an operation name, and getInstance builds one with just that name. Subclasses built on
 * JsonOperationReturnToIdle also set an inactivity timeout.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

/** The "Operation" element of a JSON command or response. */
public class JsonOperation {
	@SerializedName("Name")
	private JsonEnums.Operations name;

	public JsonEnums.Operations getName() {
		return name;
	}

	public void setName(JsonEnums.Operations name) {
		this.name = name;
	}

	public static JsonOperation getInstance(JsonEnums.Operations name) {
		JsonOperation operation = new JsonOperation();
		operation.setName(name);
		return operation;
	}
}
