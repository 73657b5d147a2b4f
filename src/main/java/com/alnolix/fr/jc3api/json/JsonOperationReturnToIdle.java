/*
 * Operation with an InactivityTimeout and a ReturnToIdle flag; the sign-box operation extends it
 * and sets both fields through these setters.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

/** An operation with an inactivity timeout (omitted when negative) and a return-to-idle flag. */
public class JsonOperationReturnToIdle extends JsonOperation {
	@SerializedName("InactivityTimeout")
	@JsonAdapter(JsonAdapterSkipNegativeInt.class)
	private int inactivityTimeout = -1;

	@SerializedName("ReturnToIdle")
	private boolean returnToIdle;

	public int getInactivityTimeout() {
		return inactivityTimeout;
	}

	public void setInactivityTimeout(int inactivityTimeout) {
		this.inactivityTimeout = inactivityTimeout;
	}

	public boolean getReturnToIdle() {
		return returnToIdle;
	}

	public void setReturnToIdle(boolean returnToIdle) {
		this.returnToIdle = returnToIdle;
	}
}
