/*
 * Digital entry command for a code, taking code settings whose sub type is already CODE.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public class JsonCommandDigitalEntryCode extends JsonCommandDigitalEntry {
	public JsonCommandDigitalEntryCode(int timeoutSec, boolean returnToIdle, JsonDigitalEntryCodeSettings settings) {
		super(timeoutSec, returnToIdle);
		setDigitalEntrySettings(settings);
	}
}
