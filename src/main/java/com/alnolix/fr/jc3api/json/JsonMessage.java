package com.alnolix.fr.jc3api.json;

/** A JSON message (serialized by JsonBuilder with Gson). */
public abstract class JsonMessage {
	public abstract JsonMessageTypes getMessageType();
}
