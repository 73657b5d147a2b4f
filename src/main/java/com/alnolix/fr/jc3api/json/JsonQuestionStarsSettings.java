/*
 * Question settings whose constructor presets the sub-type to STARS.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public class JsonQuestionStarsSettings extends JsonQuestionSettings {
	public JsonQuestionStarsSettings() {
		super();
		setSubType(JsonEnums.QuestionSubTypes.STARS);
	}
}
