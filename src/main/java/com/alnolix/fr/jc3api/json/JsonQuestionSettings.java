/*
 * Abstract base of the question settings: POS operation id, screen type, language and sub-type,
 * each mapped to a JSON key. Each concrete subclass presets the sub-type in its constructor, and
 * getOperationName builds a label from it.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public abstract class JsonQuestionSettings {
	@SerializedName("POSOperationId")
	private String POSOperationId;

	@SerializedName("ScreenType")
	private JsonEnums.QuestionScreenTypes screenType;

	@SerializedName("Language")
	private JsonEnums.QuestionLanguages language;

	@SerializedName("SubType")
	private JsonEnums.QuestionSubTypes subType;

	public String getPOSOperationId() {
		return POSOperationId;
	}

	public void setPOSOperationId(String POSOperationId) {
		this.POSOperationId = POSOperationId;
	}

	public JsonEnums.QuestionScreenTypes getScreenType() {
		return screenType;
	}

	public void setScreenType(JsonEnums.QuestionScreenTypes screenType) {
		this.screenType = screenType;
	}

	public JsonEnums.QuestionLanguages getLanguage() {
		return language;
	}

	public void setLanguage(JsonEnums.QuestionLanguages language) {
		this.language = language;
	}

	public JsonEnums.QuestionSubTypes getSubType() {
		return subType;
	}

	public void setSubType(JsonEnums.QuestionSubTypes subType) {
		this.subType = subType;
	}

	/**
	 * Reads getSubType on each call, so the label always reflects the sub-type last set, e.g.
	 * "Question / " followed by what JsonUtils.getSerializedName returns for STARS.
	 */
	public String getOperationName() {
		return "Question / " + JsonUtils.getSerializedName(getSubType());
	}
}
