/*
 * Abstract settings of a digital entry command: a POS operation ID, screen type, language and sub
 * type, each written under its SerializedName key. Instances come from subclasses such as the code
 * and phone number settings.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public abstract class JsonDigitalEntrySettings {
	@SerializedName("POSOperationId")
	private String POSOperationId;

	@SerializedName("ScreenType")
	private JsonEnums.DigitalEntryScreenTypes screenType;

	@SerializedName("Language")
	private JsonEnums.DigitalEntryLanguages language;

	/**
	 * The shown subclasses set this in their constructors, so it is non-null for them unless a
	 * caller resets it.
	 */
	@SerializedName("SubType")
	private JsonEnums.DigitalEntrySubTypes subType;

	public String getPOSOperationId() {
		return POSOperationId;
	}

	public void setPOSOperationId(String POSOperationId) {
		this.POSOperationId = POSOperationId;
	}

	public JsonEnums.DigitalEntryScreenTypes getScreenType() {
		return screenType;
	}

	public void setScreenType(JsonEnums.DigitalEntryScreenTypes screenType) {
		this.screenType = screenType;
	}

	public JsonEnums.DigitalEntryLanguages getLanguage() {
		return language;
	}

	public void setLanguage(JsonEnums.DigitalEntryLanguages language) {
		this.language = language;
	}

	public JsonEnums.DigitalEntrySubTypes getSubType() {
		return subType;
	}

	public void setSubType(JsonEnums.DigitalEntrySubTypes subType) {
		this.subType = subType;
	}

	/**
	 * Prefixes "DigitalEntry / " to the name JsonUtils gives for the sub type, producing a label
	 * for the operation.
	 */
	public String getOperationName() {
		return "DigitalEntry / " + JsonUtils.getSerializedName(getSubType());
	}
}
