/*
 * Builds a file list command for system log list settings, which JsonCommandFileList stores
 * without validation.
 */
package com.alnolix.fr.jc3api.json;

/**
 * Class <j>JsonCommandFileLogSystemList</j>
 */
public class JsonCommandFileLogSystemList extends JsonCommandFileList {
	
	/**
	 * Constructor
	 */
	public JsonCommandFileLogSystemList(boolean beepLed, JsonFileLogSystemListSettings fileLogSystemListSettings) {
		super(beepLed, fileLogSystemListSettings);
	}
}
