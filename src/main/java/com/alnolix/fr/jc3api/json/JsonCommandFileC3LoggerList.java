/*
 * Builds a file list command for C3 logger list settings. The JsonCommandFileList parent sets the
 * operation and stores the settings.
 */
package com.alnolix.fr.jc3api.json;

/**
 * Class <j>JsonCommandFileC3LoggerList</j>
 */
public class JsonCommandFileC3LoggerList extends JsonCommandFileList {
	
	/**
	 * Constructor
	 */
	public JsonCommandFileC3LoggerList(boolean beepLed, JsonFileC3LoggerListSettings fileC3LoggerListSettings) {
		super(beepLed, fileC3LoggerListSettings);
	}
}
