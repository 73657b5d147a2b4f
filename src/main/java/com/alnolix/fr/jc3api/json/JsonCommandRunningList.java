/*
 * Builds a running-list command by attaching a running-list operation, which takes no inactivity
 * timeout. The file settings are stored as given, null included.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public class JsonCommandRunningList extends JsonCommand {
    /**
     * FileSettings.
     */
    @SerializedName("FileSettings")
    private JsonRunningListSettings fileSettings;

    /**
     * @return FileSettings.
     */
    public JsonRunningListSettings getFileSettings() {
        return fileSettings;
    }

    /**
     * @param fileSettings ...
     */
    public void setFileSettings(JsonRunningListSettings fileSettings) {
        // No validation happens here, and the settings can still be replaced after construction.
        this.fileSettings = fileSettings;
    }

    /**
     * Instantiates a JsonCommandRunningList object.
     */
    public JsonCommandRunningList(boolean returnToIdle, JsonRunningListSettings fileSettings) {
        setOperation(JsonOperationRunningList.getInstance(returnToIdle));
        setFileSettings(fileSettings);
    }
}
