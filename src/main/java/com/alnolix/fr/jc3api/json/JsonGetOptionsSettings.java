/*
 * Settings of a get options command: the app, the index of the first option, the number of
 * options, and whether long descriptions are wanted.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public class JsonGetOptionsSettings {
	@SerializedName("App")
	private JsonEnums.GetOptionsApps app;

	/**
	 * Primitive fields can't be null, so their values are always present when serialized:
	 * FirstOptionIndex 0, NbOfOptions 0 and LongDescription false when never set.
	 */
	@SerializedName("FirstOptionIndex")
	private int firstOptionIndex;

	@SerializedName("LongDescription")
	private boolean longDescription;

	@SerializedName("NbOfOptions")
	private int nbOfOptions;

	public JsonEnums.GetOptionsApps getApp() {
		return app;
	}

	public void setApp(JsonEnums.GetOptionsApps app) {
		this.app = app;
	}

	public int getFirstOptionIndex() {
		return firstOptionIndex;
	}

	public void setFirstOptionIndex(int firstOptionIndex) {
		this.firstOptionIndex = firstOptionIndex;
	}

	public int getNbOfOptions() {
		return nbOfOptions;
	}

	public void setNbOfOptions(int nbOfOptions) {
		this.nbOfOptions = nbOfOptions;
	}

	public boolean isLongDescription() {
		return longDescription;
	}

	public void setLongDescription(boolean longDescription) {
		this.longDescription = longDescription;
	}
}
