/*
 * Digital-entry response for phone numbers: fixes the sub-type to PHONENUMBER and passes the
 * caller's international flag through.
 */
package com.alnolix.fr.jc3api.json;

public class JsonResponseDigitalEntryPhoneNumber extends JsonResponseDigitalEntry {
	public JsonResponseDigitalEntryPhoneNumber(JsonEnums.OperationStatuses status, String statusInfo, String POSOperationId, boolean international, String answer) {
		super(status, statusInfo, POSOperationId, JsonEnums.DigitalEntrySubTypes.PHONENUMBER, international, answer);
	}
}
