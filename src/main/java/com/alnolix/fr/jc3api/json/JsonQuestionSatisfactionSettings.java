/*
 * Question settings preset to the SATISFACTION sub-type by the constructor; setSubType can still
 * change it.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public class JsonQuestionSatisfactionSettings extends JsonQuestionSettings {
	public JsonQuestionSatisfactionSettings() {
		super();
		setSubType(JsonEnums.QuestionSubTypes.SATISFACTION);
	}
}
