/*
 * Digital-entry response built in one constructor call: operation DIGITAL_ENTRY and a result
 * holding all six arguments. The code and phone-number responses extend it.
 */
package com.alnolix.fr.jc3api.json;

public class JsonResponseDigitalEntry extends JsonResponse {
	public JsonResponseDigitalEntry(JsonEnums.OperationStatuses status, String statusInfo, String POSOperationId, JsonEnums.DigitalEntrySubTypes subType, boolean international, String answer) {
		super();
		setOperation(JsonOperation.getInstance(JsonEnums.Operations.DIGITAL_ENTRY));
		setOperationResult(JsonOperationResultDigitalEntry.getInstance(status, statusInfo, POSOperationId, subType, international, answer));
	}
}
