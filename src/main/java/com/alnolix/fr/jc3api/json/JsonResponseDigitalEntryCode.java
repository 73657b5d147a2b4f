/*
 * Digital-entry response for codes: fixes the sub-type to CODE and the international flag to
 * false.
 */
package com.alnolix.fr.jc3api.json;

public class JsonResponseDigitalEntryCode extends JsonResponseDigitalEntry {
	public JsonResponseDigitalEntryCode(JsonEnums.OperationStatuses status, String statusInfo, String POSOperationId, String answer) {
		super(status, statusInfo, POSOperationId, JsonEnums.DigitalEntrySubTypes.CODE, false, answer);
	}
}
