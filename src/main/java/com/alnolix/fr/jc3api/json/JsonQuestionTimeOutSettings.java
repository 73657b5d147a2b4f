/*
 * Question settings whose subtype is fixed to TIMEOUT as soon as they are constructed.
 */
package com.alnolix.fr.jc3api.json;

public class JsonQuestionTimeOutSettings extends JsonQuestionSettings {

    public JsonQuestionTimeOutSettings() {
        super();
        setSubType(JsonEnums.QuestionSubTypes.TIMEOUT);
    }
}
