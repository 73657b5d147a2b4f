/*
 * Builds a file list command for host list settings and passes them unchanged to
 * JsonCommandFileList.
 */
package com.alnolix.fr.jc3api.json;

/**
 * Class <j>JsonCommandFileHostList</j>
 */
public class JsonCommandFileHostList extends JsonCommandFileList {
	
	/**
	 * Constructor
	 */
	public JsonCommandFileHostList(boolean beepLed, JsonFileHostListSettings fileHostListSettings) {
		super(beepLed, fileHostListSettings);
	}
}
