package com.alnolix.fr.jc3api.json;

/** A JSON callback sent by the terminal during an operation. */
public abstract class JsonCallback extends JsonMessage {
	@Override
	public JsonMessageTypes getMessageType() {
		return JsonMessageTypes.CALLBACK;
	}
}
