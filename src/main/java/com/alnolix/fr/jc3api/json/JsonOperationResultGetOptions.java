/*
 * Result of a get-options query: App names the application and Options lists its options, each an
 * Option with index, type, active state and description. getInstance sets status and text first,
 * then the app and the array; the get-options response builds its result through it.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

/** Result of a get-options operation: the application and its options. */
public class JsonOperationResultGetOptions extends JsonOperationResult {

	/** An option of the application. */
	public static class Option {
		/**
		 * Position of the option as given by the sender; nothing here checks it against the array
		 * order.
		 */
		@SerializedName("Index")
		private int index;

		@SerializedName("Type")
		private JsonEnums.GetOptionsTypes type;

		/**
		 * Gson reads a JSON value that matches no constant of this enum as null.
		 */
		@SerializedName("Active")
		private JsonEnums.GetOptionsActives active;

		@SerializedName("Description")
		private String description;

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public JsonEnums.GetOptionsTypes getType() {
			return type;
		}

		public void setType(JsonEnums.GetOptionsTypes type) {
			this.type = type;
		}

		public JsonEnums.GetOptionsActives getActive() {
			return active;
		}

		public void setActive(JsonEnums.GetOptionsActives active) {
			this.active = active;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

	}

	@SerializedName("App")
	private JsonEnums.GetOptionsApps app;

	@SerializedName("Options")
	private Option[] options;

	public JsonEnums.GetOptionsApps getApp() {
		return app;
	}

	public void setApp(JsonEnums.GetOptionsApps app) {
		this.app = app;
	}

	public Option[] getOptions() {
		return options;
	}

	/**
	 * The caller's array is stored, not copied, and null is accepted.
	 */
	public void setOptions(Option[] options) {
		this.options = options;
	}

	public static JsonOperationResultGetOptions getInstance(JsonEnums.OperationStatuses status, String statusInfo, JsonEnums.GetOptionsApps app, Option[] options) {
		JsonOperationResultGetOptions operationResult = new JsonOperationResultGetOptions();
		operationResult.setStatus(status);
		operationResult.setStatusInfo(statusInfo);
		operationResult.setApp(app);
		operationResult.setOptions(options);
		return operationResult;
	}
}
