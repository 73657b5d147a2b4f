/*
 * Builds a file write command for host write settings. The parent rejects a missing file name or
 * file type.
 */
package com.alnolix.fr.jc3api.json;

/**
 * Class <j>JsonCommandFileHostWrite</j>
 */
public class JsonCommandFileHostWrite extends JsonCommandFileWrite {
	
	/**
	 * Constructor
	 */
	public JsonCommandFileHostWrite(boolean beepLed, JsonFileHostWriteSettings fileHostWriteSettings) {
		super(beepLed, fileHostWriteSettings);
	}
}
