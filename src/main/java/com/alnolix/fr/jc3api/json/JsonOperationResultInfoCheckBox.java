/*
 * Result of an info check box: the base status plus two booleans, MainCondition and
 * SecondaryCondition, set together by getInstance and wrapped by the info-check-box response.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public class JsonOperationResultInfoCheckBox extends JsonOperationResult {
	/**
	 * Primitive booleans, so both are always written, and both read as false when their key is
	 * absent.
	 */
	@SerializedName("MainCondition")
	private boolean mainCondition;

	@SerializedName("SecondaryCondition")
	private boolean secondaryCondition;

	public boolean getMainCondition() {
		return mainCondition;
	}

	public void setMainCondition(boolean mainCondition) {
		this.mainCondition = mainCondition;
	}

	public boolean getSecondaryCondition() {
		return secondaryCondition;
	}

	public void setSecondaryCondition(boolean secondaryCondition) {
		this.secondaryCondition = secondaryCondition;
	}

	/**
	 * The boolean arguments follow the field order: main first, then secondary.
	 */
	public static JsonOperationResultInfoCheckBox getInstance(JsonEnums.OperationStatuses status, String statusInfo, boolean mainCondition, boolean secondaryCondition) {
		JsonOperationResultInfoCheckBox operationResult = new JsonOperationResultInfoCheckBox();
		operationResult.setStatus(status);
		operationResult.setStatusInfo(statusInfo);
		operationResult.setMainCondition(mainCondition);
		operationResult.setSecondaryCondition(secondaryCondition);
		return operationResult;
	}
}
