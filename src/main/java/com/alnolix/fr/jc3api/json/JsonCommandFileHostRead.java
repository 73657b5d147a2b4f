/*
 * Builds a file read command for host read settings. The parent rejects a missing file name, or
 * GZIP encoding on a ".ZIP" name.
 */
package com.alnolix.fr.jc3api.json;

/**
 * Class <j>JsonCommandFileHostRead</j>
 */
public class JsonCommandFileHostRead extends JsonCommandFileRead {
	
	/**
	 * Constructor
	 */
	public JsonCommandFileHostRead(boolean beepLed, JsonFileHostReadSettings fileHostReadSettings) {
		super(beepLed, fileHostReadSettings);
	}
}
