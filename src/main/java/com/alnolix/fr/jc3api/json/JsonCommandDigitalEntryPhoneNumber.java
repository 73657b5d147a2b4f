/*
 * Digital entry command for a phone number, taking settings whose sub type is already PHONENUMBER.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public class JsonCommandDigitalEntryPhoneNumber extends JsonCommandDigitalEntry {
	public JsonCommandDigitalEntryPhoneNumber(int timeoutSec, boolean returnToIdle, JsonDigitalEntryPhoneNumberSettings settings) {
		super(timeoutSec, returnToIdle);
		setDigitalEntrySettings(settings);
	}
}
