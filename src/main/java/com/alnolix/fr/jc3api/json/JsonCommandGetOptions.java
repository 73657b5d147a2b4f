/*
 * Get options command: a plain operation named GET_OPTIONS with no timeout, plus settings naming
 * the app, the first option index, the option count and the description length.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public class JsonCommandGetOptions extends JsonCommand {
	@SerializedName("GetOptionsSettings")
	private JsonGetOptionsSettings getOptionsSettings;

	public JsonGetOptionsSettings getGetOptionsSettings() {
		return getOptionsSettings;
	}

	public void setGetOptionsSettings(JsonGetOptionsSettings getOptionsSettings) {
		this.getOptionsSettings = getOptionsSettings;
	}

	public JsonCommandGetOptions(JsonGetOptionsSettings getOptionsSettings) {
		setOperation(JsonOperation.getInstance(JsonEnums.Operations.GET_OPTIONS));
		setGetOptionsSettings(getOptionsSettings);
	}
}
