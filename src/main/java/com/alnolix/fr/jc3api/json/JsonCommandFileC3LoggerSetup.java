package com.alnolix.fr.jc3api.json;

/**
 * Class <j>JsonCommandFileC3LoggerSetup</j>
 */
public class JsonCommandFileC3LoggerSetup extends JsonCommandFileSetup {
	
	/**
	 * Constructor
	 */
	public JsonCommandFileC3LoggerSetup(boolean beepLed, JsonFileC3LoggerSetupSettings fileC3LoggerSetupSettings) {
		// The setup superclass sets the File operation and attaches these settings unchecked.
		super(beepLed, fileC3LoggerSetupSettings);
		if (fileC3LoggerSetupSettings.getC3LoggerCfg() == null) {
			// A negative number of days is the "not set" marker.
			if (fileC3LoggerSetupSettings.getC3LoggerNbDays() < 0) {
				throw new IllegalArgumentException("C3 logger setup settings need a logger configuration or a number of days");
			}
		}
	}
}
