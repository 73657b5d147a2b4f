/*
 * Sign-box settings mapped to the JSON keys ScreenType, FileFormat, Encoding and Language. Each is
 * a JsonEnums type with plain accessors and no default, so an unset field stays null.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public class JsonSignBoxSettings {
	/**
	 * Gson reads a value that matches no constant of its enum as null, so an unknown screen type,
	 * format, encoding or language arrives as null.
	 */
	@SerializedName("ScreenType")
	private JsonEnums.SignBoxScreenTypes screenType;

	@SerializedName("FileFormat")
	private JsonEnums.SignBoxFileFormats fileFormat;

	@SerializedName("Encoding")
	private JsonEnums.SignBoxEncodings encoding;

	@SerializedName("Language")
	private JsonEnums.SignBoxLanguages language;

	public JsonEnums.SignBoxScreenTypes getScreenType() {
		return screenType;
	}

	public void setScreenType(JsonEnums.SignBoxScreenTypes screenType) {
		this.screenType = screenType;
	}

	public JsonEnums.SignBoxFileFormats getFileFormat() {
		return fileFormat;
	}

	public void setFileFormat(JsonEnums.SignBoxFileFormats fileFormat) {
		this.fileFormat = fileFormat;
	}

	public JsonEnums.SignBoxEncodings getEncoding() {
		return encoding;
	}

	public void setEncoding(JsonEnums.SignBoxEncodings encoding) {
		this.encoding = encoding;
	}

	public JsonEnums.SignBoxLanguages getLanguage() {
		return language;
	}

	public void setLanguage(JsonEnums.SignBoxLanguages language) {
		this.language = language;
	}

}
