/*
 * Result for a battery-level query: adds an int level and a charging flag, serialized as
 * BatteryLevel and BatteryCharging, to the inherited status fields.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public class JsonOperationResultBatteryLevel extends JsonOperationResult {
	@SerializedName("BatteryLevel")
	private int batteryLevel;

	@SerializedName("BatteryCharging")
	private boolean batteryCharging;

	public int getBatteryLevel() {
		return batteryLevel;
	}

	public void setBatteryLevel(int batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	public boolean getBatteryCharging() {
		return batteryCharging;
	}

	public void setBatteryCharging(boolean batteryCharging) {
		this.batteryCharging = batteryCharging;
	}

	/**
	 * Sets the inherited status first, then the battery fields. The level is stored as given with
	 * no range check, and as primitives both fields hold 0 and false until set.
	 */
	public static JsonOperationResultBatteryLevel getInstance(JsonEnums.OperationStatuses status, String statusInfo, int batteryLevel, boolean batteryCharging) {
		JsonOperationResultBatteryLevel operationResult = new JsonOperationResultBatteryLevel();
		operationResult.setStatus(status);
		operationResult.setStatusInfo(statusInfo);
		operationResult.setBatteryLevel(batteryLevel);
		operationResult.setBatteryCharging(batteryCharging);
		return operationResult;
	}
}
