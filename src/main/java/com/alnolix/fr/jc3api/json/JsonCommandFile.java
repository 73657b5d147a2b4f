/*
 * Abstract base for every file command. Its constructor sets the file operation from the beep/LED
 * flag, and each subclass then stores its own settings, which Gson writes under "FileSettings".
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

/**
 * Class <j>JsonCommandFile</j>
 */
public abstract class JsonCommandFile extends JsonCommand {

	/**
	 * FileSettings
	 */
	@SerializedName("FileSettings")
	private JsonFileSettings fileSettings;
	public JsonFileSettings getFileSettings() {
		return fileSettings;
	}
	public void setFileSettings(JsonFileSettings fileSettings) {
		this.fileSettings = fileSettings;
	}
	
	/**
	 * Constructor
	 */
	public JsonCommandFile(boolean beepLed) {
		setOperation(JsonOperationFile.getInstance(beepLed));
	}
}
