/*
 * Setup settings for the C3LOGGER file type, carrying a day count and a configuration string. The
 * constructor fixes the file type and starts the day count at -1 through the setter, while the
 * SETUP subtype comes from the superclass.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class JsonFileC3LoggerSetupSettings extends JsonFileSetupSettings {
    /**
     * C3LoggerNbDays.
     */
    @SerializedName("C3LoggerNbDays")
    @JsonAdapter(JsonAdapterSkipNegativeInt.class)
    private int c3LoggerNbDays;

    /**
     * C3LoggerCfg.
     */
    @SerializedName("C3LoggerCfg")
    private String c3LoggerCfg;

    /**
     * @return C3LoggerNbDays.
     */
    public int getC3LoggerNbDays() {
        return c3LoggerNbDays;
    }

    /**
     * @param c3LoggerNbDays ...
     */
    public void setC3LoggerNbDays(int c3LoggerNbDays) {
        // Only an upper bound is enforced: 255 passes and 256 throws. Negatives such as the
        // constructor's -1 are accepted.
        if (c3LoggerNbDays > 255) {
            throw new IllegalArgumentException("File C3LoggerNbDays invalid");
        }

        this.c3LoggerNbDays = c3LoggerNbDays;
    }

    /**
     * @return C3LoggerCfg.
     */
    public String getC3LoggerCfg() {
        return c3LoggerCfg;
    }

    /**
     * @param c3LoggerCfg ...
     */
    public void setC3LoggerCfg(String c3LoggerCfg) {
        // A config of 500 characters passes and 501 throws. A null config throws
        // NullPointerException from length().
        if (c3LoggerCfg.length() > 500) {
            throw new IllegalArgumentException("File C3LoggerCfg too long : 500 characters max");
        }

        this.c3LoggerCfg = c3LoggerCfg;
    }

    /**
     * Instantiates a JsonFileC3LoggerSetupSettings object.
     */
    public JsonFileC3LoggerSetupSettings() {
        setFileType(JsonEnums.FileFileTypes.C3LOGGER);

        // -1 is the starting day count, and the field's JSON form is produced by
        // JsonAdapterSkipNegativeInt.
        setC3LoggerNbDays(-1);
    }
}
