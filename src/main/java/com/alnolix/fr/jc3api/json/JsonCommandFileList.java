/*
 * Abstract base for list commands. It sets the file operation through JsonCommandFile, then stores
 * the list settings without any checks.
 */
package com.alnolix.fr.jc3api.json;

/**
 * Class <j>JsonCommandFileList</j>
 */
public abstract class JsonCommandFileList extends JsonCommandFile {

	/**
	 * Constructor
	 */
	public JsonCommandFileList(boolean beepLed, JsonFileListSettings fileListSettings) {
		super(beepLed);
		this.setFileSettings(fileListSettings);
	}
}
