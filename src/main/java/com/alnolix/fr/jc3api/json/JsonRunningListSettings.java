/*
 * Gson-mapped settings for a running list request, with a file encoding under "Encoding" and an
 * array of file options under "Option"; both are stored and returned as given.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public class JsonRunningListSettings {

    @SerializedName("Encoding")
    private JsonEnums.FileEncodings encoding;

    @SerializedName("Option")
    private JsonEnums.FileOptions[] options;

    public JsonEnums.FileEncodings getEncoding() {
        return encoding;
    }

    public void setEncoding(JsonEnums.FileEncodings encoding) {
        this.encoding = encoding;
    }

    public JsonEnums.FileOptions[] getOptions() {
        return options;
    }

    public void setOptions(JsonEnums.FileOptions[] options) {
        this.options = options;
    }
}
