/*
 * Question command that stores yes/no question settings in the inherited QuestionSettings element.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public class JsonCommandQuestionYesNo extends JsonCommandQuestion {
	public JsonCommandQuestionYesNo(int timeoutSec, boolean returnToIdle, JsonQuestionYesNoSettings settings) {
		super(timeoutSec, returnToIdle);
		setQuestionSettings(settings);
	}
}
