/*
 * Settings element holding only the POS operation ID, which Gson writes under the key
 * POSOperationId.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public class JsonCIIOnlineSettings {
	@SerializedName("POSOperationId")
	private String POSOperationId;

	public String getPOSOperationId() {
		return POSOperationId;
	}

	public void setPOSOperationId(String POSOperationId) {
		this.POSOperationId = POSOperationId;
	}

}
