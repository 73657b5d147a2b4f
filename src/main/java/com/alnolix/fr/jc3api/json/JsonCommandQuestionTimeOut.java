/*
 * Builds a question command for timeout settings. JsonCommandQuestion takes the timeout and the
 * beep/LED flag, and the settings are stored afterwards.
 */
package com.alnolix.fr.jc3api.json;

/**
 * Class <j>JsonCommandQuestionTimeOut</j>
 */
public class JsonCommandQuestionTimeOut extends JsonCommandQuestion {
	
	/**
	 * Constructor
	 */
	public JsonCommandQuestionTimeOut(int timeoutSec, boolean beepLed, JsonQuestionTimeOutSettings questionTimeoutSettings) {
		super(timeoutSec, beepLed);
		this.setQuestionSettings(questionTimeoutSettings);
	}
}
