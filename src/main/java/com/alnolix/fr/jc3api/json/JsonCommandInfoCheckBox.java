/*
 * Info check box command whose operation holds the inactivity timeout and return-to-idle flag. The
 * settings give the screen type, language and mandatory condition, and the Document element gives
 * a title and a text. The constructor sets all three in that order, and either of the last two may
 * be passed as null.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public class JsonCommandInfoCheckBox extends JsonCommand {
	@SerializedName("InfoCheckBoxSettings")
	private JsonInfoCheckBoxSettings infoCheckBoxSettings;

	@SerializedName("Document")
	private JsonInfoCheckBoxDocument document;

	public JsonInfoCheckBoxSettings getInfoCheckBoxSettings() {
		return infoCheckBoxSettings;
	}

	public void setInfoCheckBoxSettings(JsonInfoCheckBoxSettings infoCheckBoxSettings) {
		this.infoCheckBoxSettings = infoCheckBoxSettings;
	}

	public JsonInfoCheckBoxDocument getDocument() {
		return document;
	}

	public void setDocument(JsonInfoCheckBoxDocument document) {
		this.document = document;
	}

	public JsonCommandInfoCheckBox(int timeoutSec, boolean returnToIdle, JsonInfoCheckBoxSettings infoCheckBoxSettings, JsonInfoCheckBoxDocument document) {
		setOperation(JsonOperationInfoCheckBox.getInstance(timeoutSec, returnToIdle));
		setInfoCheckBoxSettings(infoCheckBoxSettings);
		setDocument(document);
	}
}
