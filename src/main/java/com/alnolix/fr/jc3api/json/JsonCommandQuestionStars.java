/*
 * Question command that stores stars question settings in the inherited QuestionSettings element.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public class JsonCommandQuestionStars extends JsonCommandQuestion {
	public JsonCommandQuestionStars(int timeoutSec, boolean returnToIdle, JsonQuestionStarsSettings settings) {
		super(timeoutSec, returnToIdle);
		setQuestionSettings(settings);
	}
}
