/*
 * Base of the digital entry commands. The constructor sets only the operation with its timeout and
 * return-to-idle flag, so DigitalEntrySettings stays null until a subclass or caller sets it.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public class JsonCommandDigitalEntry extends JsonCommand {
	@SerializedName("DigitalEntrySettings")
	private JsonDigitalEntrySettings digitalEntrySettings;

	public JsonDigitalEntrySettings getDigitalEntrySettings() {
		return digitalEntrySettings;
	}

	public void setDigitalEntrySettings(JsonDigitalEntrySettings digitalEntrySettings) {
		this.digitalEntrySettings = digitalEntrySettings;
	}

	public JsonCommandDigitalEntry(int timeoutSec, boolean returnToIdle) {
		setOperation(JsonOperationDigitalEntry.getInstance(timeoutSec, returnToIdle));
	}
}
