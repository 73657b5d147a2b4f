/*
 * Question command that stores satisfaction question settings in the inherited QuestionSettings
 * element.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public class JsonCommandQuestionSatisfaction extends JsonCommandQuestion {
	public JsonCommandQuestionSatisfaction(int timeoutSec, boolean returnToIdle, JsonQuestionSatisfactionSettings settings) {
		super(timeoutSec, returnToIdle);
		setQuestionSettings(settings);
	}
}
