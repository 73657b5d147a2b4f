/*
 * Builds a file write command for system write settings. The parent requires both a file name and
 * a file type.
 */
package com.alnolix.fr.jc3api.json;

/**
 * Class <j>JsonCommandFileSystemWrite</j>
 */
public class JsonCommandFileSystemWrite extends JsonCommandFileWrite {
	
	/**
	 * Constructor
	 */
	public JsonCommandFileSystemWrite(boolean beepLed, JsonFileSystemWriteSettings fileSystemWriteSettings) {
		super(beepLed, fileSystemWriteSettings);
	}
}
