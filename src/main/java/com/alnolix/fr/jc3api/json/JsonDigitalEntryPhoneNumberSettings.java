/*
 * Digital entry settings preset with sub type PHONENUMBER, with the other fields left unset.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public class JsonDigitalEntryPhoneNumberSettings extends JsonDigitalEntrySettings {
	public JsonDigitalEntryPhoneNumberSettings() {
		super();
		setSubType(JsonEnums.DigitalEntrySubTypes.PHONENUMBER);
	}
}
