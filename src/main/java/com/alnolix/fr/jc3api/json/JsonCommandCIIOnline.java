/*
 * Wraps CIIonline settings in a command that JsonBuilder.buildJsonCommandCIIOnline serializes,
 * with the settings under the key "CIIOnlineSettings". The constructor sets the operation from
 * JsonOperationCIIOnline for the beep/LED flag first, then stores the settings.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

/**
 * Class <j>JsonCommandCIIOnline</j>
 */
public class JsonCommandCIIOnline extends JsonCommand {
	
	/**
	 * CIIonline Settings
	 */
	@SerializedName("CIIOnlineSettings")
	private JsonCIIOnlineSettings CIIOnlineSettings;
	public JsonCIIOnlineSettings getCIIOnlineSettings() {
		return CIIOnlineSettings;
	}
	public void setCIIOnlineSettings(JsonCIIOnlineSettings CIIOnlineSettings) {
		this.CIIOnlineSettings = CIIOnlineSettings;
	}
	
	/**
	 * Constructor
	 */
	public JsonCommandCIIOnline(boolean beepLed, JsonCIIOnlineSettings CIIOnlineSettings) {
		super.setOperation(JsonOperationCIIOnline.getInstance(beepLed));
		this.setCIIOnlineSettings(CIIOnlineSettings);
	}
}
