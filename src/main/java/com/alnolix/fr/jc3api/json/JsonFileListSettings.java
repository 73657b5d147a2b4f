/*
 * Abstract base for file-list settings. Its constructor fixes the LIST subtype, leaves the file
 * type to subclasses, and the class holds an optional name mask.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public abstract class JsonFileListSettings extends JsonFileSettings {
    /**
     * Mask.
     */
    @SerializedName("Mask")
    private String mask;

    /**
     * @return Mask.
     */
    public String getMask() {
        return mask;
    }

    /**
     * @param mask ...
     */
    public void setMask(String mask) {
        // A mask of 50 characters passes and 51 throws. A null mask throws NullPointerException
        // from length().
        if (mask.length() > 50) {
            throw new IllegalArgumentException("File Mask too long : 50 characters max");
        }

        this.mask = mask;
    }

    /**
     * Instantiates a JsonFileListSettings object.
     */
    public JsonFileListSettings() {
        setSubType(JsonEnums.FileSubTypes.LIST);
    }
}
