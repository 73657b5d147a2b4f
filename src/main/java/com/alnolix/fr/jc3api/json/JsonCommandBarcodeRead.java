/*
 * Barcode read command whose timeoutSec becomes the operation's inactivity timeout, with the
 * barcode settings alongside. No return-to-idle flag is set here.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public class JsonCommandBarcodeRead extends JsonCommand {
	@SerializedName("BarcodeSettings")
	private JsonBarcodeSettings barcodeSettings;

	public JsonBarcodeSettings getBarcodeSettings() {
		return barcodeSettings;
	}

	public void setBarcodeSettings(JsonBarcodeSettings barcodeSettings) {
		this.barcodeSettings = barcodeSettings;
	}

	public JsonCommandBarcodeRead(int timeoutSec, JsonBarcodeSettings barcodeSettings) {
		setOperation(JsonOperationBarcodeRead.getInstance(timeoutSec));
		setBarcodeSettings(barcodeSettings);
	}
}
