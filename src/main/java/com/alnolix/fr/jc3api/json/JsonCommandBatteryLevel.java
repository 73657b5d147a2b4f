/*
 * Battery level command: an operation named BATTERY_LEVEL and no settings element.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public class JsonCommandBatteryLevel extends JsonCommand {
	public JsonCommandBatteryLevel() {
		setOperation(JsonOperation.getInstance(JsonEnums.Operations.BATTERY_LEVEL));
	}
}
