/*
 * Builds a file command that activates a package. The parent sets the file operation, and the
 * settings are then stored without checks.
 */
package com.alnolix.fr.jc3api.json;

/**
 * Class <j>JsonCommandFilePackageActivate</j>
 */
public class JsonCommandFilePackageActivate extends JsonCommandFile {

	/**
	 * Constructor
	 */
	public JsonCommandFilePackageActivate(boolean beepLed, JsonFilePackageActivateSettings filePackageActivateSettings) {
		super(beepLed);
		this.setFileSettings(filePackageActivateSettings);
	}
}
