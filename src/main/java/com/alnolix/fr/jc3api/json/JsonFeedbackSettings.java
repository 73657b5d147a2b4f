/*
 * Settings of a feedback command: a POS operation ID, screen type, language and sub type, each
 * under its SerializedName key. Unlike the digital entry settings, this class is concrete and
 * presets no sub type, so the sub type stays null unless setSubType is called.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public class JsonFeedbackSettings {
	@SerializedName("POSOperationId")
	private String POSOperationId;

	@SerializedName("ScreenType")
	private JsonEnums.FeedbackScreenTypes screenType;

	@SerializedName("Language")
	private JsonEnums.FeedbackLanguages language;

	@SerializedName("SubType")
	private JsonEnums.FeedbackSubTypes subType;

	public String getPOSOperationId() {
		return POSOperationId;
	}

	public void setPOSOperationId(String POSOperationId) {
		this.POSOperationId = POSOperationId;
	}

	public JsonEnums.FeedbackScreenTypes getScreenType() {
		return screenType;
	}

	public void setScreenType(JsonEnums.FeedbackScreenTypes screenType) {
		this.screenType = screenType;
	}

	public JsonEnums.FeedbackLanguages getLanguage() {
		return language;
	}

	public void setLanguage(JsonEnums.FeedbackLanguages language) {
		this.language = language;
	}

	public JsonEnums.FeedbackSubTypes getSubType() {
		return subType;
	}

	public void setSubType(JsonEnums.FeedbackSubTypes subType) {
		this.subType = subType;
	}

}
