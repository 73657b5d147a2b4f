/*
 * Sign box command whose operation carries the inactivity timeout in seconds and the
 * return-to-idle flag. The sign box settings go under the key SignBoxSettings.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public class JsonCommandSignBox extends JsonCommand {
	@SerializedName("SignBoxSettings")
	private JsonSignBoxSettings signBoxSettings;

	public JsonSignBoxSettings getSignBoxSettings() {
		return signBoxSettings;
	}

	public void setSignBoxSettings(JsonSignBoxSettings signBoxSettings) {
		this.signBoxSettings = signBoxSettings;
	}

	public JsonCommandSignBox(int timeoutSec, boolean returnToIdle, JsonSignBoxSettings signBoxSettings) {
		setOperation(JsonOperationSignBox.getInstance(timeoutSec, returnToIdle));
		setSignBoxSettings(signBoxSettings);
	}
}
