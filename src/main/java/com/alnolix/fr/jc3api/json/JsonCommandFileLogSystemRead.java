/*
 * Builds a file read command for system log read settings. JsonCommandFileRead first validates the
 * file name and the encoding.
 */
package com.alnolix.fr.jc3api.json;

/**
 * Class <j>JsonCommandFileLogSystemRead</j>
 */
public class JsonCommandFileLogSystemRead extends JsonCommandFileRead {
	
	/**
	 * Constructor
	 */
	public JsonCommandFileLogSystemRead(boolean beepLed, JsonFileLogSystemReadSettings fileLogSystemReadSettings) {
		super(beepLed, fileLogSystemReadSettings);
	}
}
