/*
 * Abstract base for setup commands. It sets the file operation through JsonCommandFile, then
 * stores the setup settings with no checks.
 */
package com.alnolix.fr.jc3api.json;

/**
 * Class <j>JsonCommandFileSetup</j>
 */
public abstract class JsonCommandFileSetup extends JsonCommandFile {

	/**
	 * Constructor
	 */
	public JsonCommandFileSetup(boolean beepLed, JsonFileSetupSettings fileSetupSettings) {
		super(beepLed);
		this.setFileSettings(fileSetupSettings);
	}
}
