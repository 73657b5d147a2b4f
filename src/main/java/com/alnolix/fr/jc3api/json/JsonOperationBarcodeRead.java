/*
 * Builds the BARCODE_READ operation with an inactivity timeout only. Unlike the digital entry,
 * feedback, info check box and question operations, it sets no return-to-idle flag.
 */
package com.alnolix.fr.jc3api.json;

public class JsonOperationBarcodeRead extends JsonOperationReturnToIdle {
	public static JsonOperationBarcodeRead getInstance(int inactivityTimeout) {
		JsonOperationBarcodeRead operation = new JsonOperationBarcodeRead();
		operation.setName(JsonEnums.Operations.BARCODE_READ);
		operation.setInactivityTimeout(inactivityTimeout);
		return operation;
	}
}
