package com.alnolix.fr.jc3api.json;

/** Kinds of JSON messages exchanged with the terminal. */
public enum JsonMessageTypes {
	COMMAND("command"),
	RESPONSE("response"),
	CALLBACK("callback");

	private final String label_;

	JsonMessageTypes(String label) {
		label_ = label;
	}

	public String getLabel() {
		return label_;
	}
}
