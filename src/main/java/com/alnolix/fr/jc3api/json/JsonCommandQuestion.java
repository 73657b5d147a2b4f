/*
 * Base of the question commands, which sets only the operation here. The Satisfaction, Stars and
 * YesNo subclasses each fill QuestionSettings with their own settings type.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public class JsonCommandQuestion extends JsonCommand {
	@SerializedName("QuestionSettings")
	private JsonQuestionSettings questionSettings;

	public JsonQuestionSettings getQuestionSettings() {
		return questionSettings;
	}

	public void setQuestionSettings(JsonQuestionSettings questionSettings) {
		this.questionSettings = questionSettings;
	}

	public JsonCommandQuestion(int timeoutSec, boolean returnToIdle) {
		setOperation(JsonOperationQuestion.getInstance(timeoutSec, returnToIdle));
	}
}
