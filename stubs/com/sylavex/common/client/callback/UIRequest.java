// Stand-in for the Sylavex client SDK (outside code): a request from the terminal to the till's screen.
package com.sylavex.common.client.callback;

import java.util.Arrays;

public class UIRequest {
    private final ActionType actionType;
    private final String message;
    private final String[] labelList;
    private final long timeoutMs;

    public UIRequest(ActionType actionType, String message, String[] labelList, long timeoutMs) {
        this.actionType = actionType;
        this.message = message;
        this.labelList = labelList;
        this.timeoutMs = timeoutMs;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public String getMessage() {
        return message;
    }

    public String[] getLabelList() {
        return labelList;
    }

    public long getTimeoutMs() {
        return timeoutMs;
    }

    @Override
    public String toString() {
        return actionType + " " + message + " " + Arrays.toString(labelList) + " (" + timeoutMs + " ms)";
    }
}
