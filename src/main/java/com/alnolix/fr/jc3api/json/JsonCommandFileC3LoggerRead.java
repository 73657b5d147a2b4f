/*
 * Builds a file read command for C3 logger read settings. JsonCommandFileRead checks the file name
 * and encoding before it stores them.
 */
package com.alnolix.fr.jc3api.json;

/**
 * Class <j>JsonCommandFileC3LoggerRead</j>
 */
public class JsonCommandFileC3LoggerRead extends JsonCommandFileRead {
	
	/**
	 * Constructor
	 */
	public JsonCommandFileC3LoggerRead(boolean beepLed, JsonFileC3LoggerReadSettings fileC3LoggerReadSettings) {
		super(beepLed, fileC3LoggerReadSettings);
	}
}
