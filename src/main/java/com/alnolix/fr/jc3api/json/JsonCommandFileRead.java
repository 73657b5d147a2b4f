/*
 * Abstract base for read commands. After the file operation is set, the settings are checked and
 * stored only if they pass, so bad input throws IllegalArgumentException.
 */
package com.alnolix.fr.jc3api.json;

/**
 * Class <j>JsonCommandFileRead</j>
 */
public abstract class JsonCommandFileRead extends JsonCommandFile {

	/**
	 * Constructor
	 */
	public JsonCommandFileRead(boolean beepLed, JsonFileReadSettings fileReadSettings) {
		super(beepLed);
		
		// Check FileReadSettings
		if (fileReadSettings.getFileName() == null) {
			throw new IllegalArgumentException("FileName is missing");
		}
		else if ((fileReadSettings.getEncoding() == JsonEnums.FileEncodings.GZIP) && fileReadSettings.getFileName().toUpperCase().endsWith(".ZIP")) {
			throw new IllegalArgumentException("Cannot request GZIP encoding for .ZIP Filename");
		}
		
		this.setFileSettings(fileReadSettings);
	}
}
