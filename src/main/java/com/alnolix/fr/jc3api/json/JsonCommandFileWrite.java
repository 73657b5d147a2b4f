/*
 * Abstract base for write commands. After the file operation is set, the file name is checked,
 * then the file type, and the settings are stored only when both are non-null.
 */
package com.alnolix.fr.jc3api.json;

/**
 * Class <j>JsonCommandFileWrite</j>
 */
public abstract class JsonCommandFileWrite extends JsonCommandFile {

	/**
	 * Constructor
	 */
	public JsonCommandFileWrite(boolean beepLed, JsonFileWriteSettings fileWriteSettings) {
		super(beepLed);
		
		// Check FileWriteSettings
		if (fileWriteSettings.getFileName() == null) {
			throw new IllegalArgumentException("FileName is missing");
		}
		else if (fileWriteSettings.getFileType() == null) {
			throw new IllegalArgumentException("FileType is missing");
		}
						
		this.setFileSettings(fileWriteSettings);
	}
}
