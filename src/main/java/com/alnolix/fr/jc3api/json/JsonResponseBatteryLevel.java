/*
 * Battery-level response: its constructor names the operation BATTERY_LEVEL and builds the
 * matching result from the four arguments.
 */
package com.alnolix.fr.jc3api.json;

public class JsonResponseBatteryLevel extends JsonResponse {
	public JsonResponseBatteryLevel(JsonEnums.OperationStatuses status, String statusInfo, int batteryLevel, boolean batteryCharging) {
		super();
		setOperation(JsonOperation.getInstance(JsonEnums.Operations.BATTERY_LEVEL));
		setOperationResult(JsonOperationResultBatteryLevel.getInstance(status, statusInfo, batteryLevel, batteryCharging));
	}
}
