/*
 * Wraps QR code display settings in a command that Gson writes under "QRCodeDisplaySettings". The
 * operation is set before the settings are stored.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

/**
 * Class <j>JsonCommandQRCodeDisplay</j>
 */
public class JsonCommandQRCodeDisplay extends JsonCommand {
	
	/**
	 * QRCodeDisplay Settings
	 */
	@SerializedName("QRCodeDisplaySettings")
	private JsonQRCodeDisplaySettings QRCodeDisplaySettings;
	public JsonQRCodeDisplaySettings getQRCodeDisplaySettings() {
		return QRCodeDisplaySettings;
	}
	public void setQRCodeDisplaySettings(JsonQRCodeDisplaySettings QRCodeDisplaySettings) {
		this.QRCodeDisplaySettings = QRCodeDisplaySettings;
	}
	
	/**
	 * Constructor
	 */
	public JsonCommandQRCodeDisplay(int index, boolean beepLed, JsonQRCodeDisplaySettings QRCodeDisplaySettings) {
		// JsonBuilder.buildJsonCommandQRCodeDisplay passes the timeout in seconds as index, and it
		// goes to the operation along with the beep/LED flag.
		super.setOperation(JsonOperationQRCodeDisplay.getInstance(index, beepLed));
		this.setQRCodeDisplaySettings(QRCodeDisplaySettings);
	}
}
