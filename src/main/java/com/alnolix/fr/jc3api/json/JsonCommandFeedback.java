/*
 * Feedback command whose operation carries the inactivity timeout in seconds and the
 * return-to-idle flag. The feedback settings go under FeedbackSettings, and a null argument leaves
 * that element null.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public class JsonCommandFeedback extends JsonCommand {
	@SerializedName("FeedbackSettings")
	private JsonFeedbackSettings feedbackSettings;

	public JsonFeedbackSettings getFeedbackSettings() {
		return feedbackSettings;
	}

	public void setFeedbackSettings(JsonFeedbackSettings feedbackSettings) {
		this.feedbackSettings = feedbackSettings;
	}

	public JsonCommandFeedback(int timeoutSec, boolean returnToIdle, JsonFeedbackSettings feedbackSettings) {
		setOperation(JsonOperationFeedback.getInstance(timeoutSec, returnToIdle));
		setFeedbackSettings(feedbackSettings);
	}
}
