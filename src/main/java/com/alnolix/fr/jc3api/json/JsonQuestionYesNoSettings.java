/*
 * Question settings whose constructor presets the sub-type to YESNO.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public class JsonQuestionYesNoSettings extends JsonQuestionSettings {
	public JsonQuestionYesNoSettings() {
		super();
		setSubType(JsonEnums.QuestionSubTypes.YESNO);
	}
}
