/*
 * Settings of an info check box command: screen type, language and mandatory condition. Unlike the
 * other settings classes shown, it has no POS operation ID, and every field stays null until it is
 * set.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public class JsonInfoCheckBoxSettings {
	@SerializedName("ScreenType")
	private JsonEnums.InfoCheckBoxScreenTypes screenType;

	@SerializedName("Language")
	private JsonEnums.InfoCheckBoxLanguages language;

	@SerializedName("MandatoryCondition")
	private JsonEnums.InfoCheckBoxMandatoryConditions mandatoryCondition;

	public JsonEnums.InfoCheckBoxScreenTypes getScreenType() {
		return screenType;
	}

	public void setScreenType(JsonEnums.InfoCheckBoxScreenTypes screenType) {
		this.screenType = screenType;
	}

	public JsonEnums.InfoCheckBoxLanguages getLanguage() {
		return language;
	}

	public void setLanguage(JsonEnums.InfoCheckBoxLanguages language) {
		this.language = language;
	}

	public JsonEnums.InfoCheckBoxMandatoryConditions getMandatoryCondition() {
		return mandatoryCondition;
	}

	public void setMandatoryCondition(JsonEnums.InfoCheckBoxMandatoryConditions mandatoryCondition) {
		this.mandatoryCondition = mandatoryCondition;
	}

}
