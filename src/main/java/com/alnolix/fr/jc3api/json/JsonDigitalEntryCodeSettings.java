/*
 * Digital entry settings preset with sub type CODE, with the other fields left unset.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public class JsonDigitalEntryCodeSettings extends JsonDigitalEntrySettings {
	public JsonDigitalEntryCodeSettings() {
		super();
		setSubType(JsonEnums.DigitalEntrySubTypes.CODE);
	}
}
