/*
 * Command that sends barcode settings with a plain operation named BARCODE_CONFIGURE. Unlike the
 * barcode read command, it sets no inactivity timeout.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public class JsonCommandBarcodeConfigure extends JsonCommand {
	@SerializedName("BarcodeSettings")
	private JsonBarcodeSettings barcodeSettings;

	public JsonBarcodeSettings getBarcodeSettings() {
		return barcodeSettings;
	}

	public void setBarcodeSettings(JsonBarcodeSettings barcodeSettings) {
		this.barcodeSettings = barcodeSettings;
	}

	public JsonCommandBarcodeConfigure(JsonBarcodeSettings barcodeSettings) {
		setOperation(JsonOperation.getInstance(JsonEnums.Operations.BARCODE_CONFIGURE));
		setBarcodeSettings(barcodeSettings);
	}
}
