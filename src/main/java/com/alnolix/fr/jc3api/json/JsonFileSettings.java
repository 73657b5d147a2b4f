/*
 * Abstract root of all file settings. It holds the file type and subtype, which only subclasses
 * can read or set, and derives a readable operation name from the two.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public abstract class JsonFileSettings {
    /**
     * FileType.
     */
    @SerializedName("FileType")
    private JsonEnums.FileFileTypes fileType;

    /**
     * SubType.
     */
    @SerializedName("SubType")
    private JsonEnums.FileSubTypes subType;

    /**
     * @return OperationName.
     */
    public String getOperationName() {
        // The name joins the serialized names that JsonUtils gives for the type and subtype; names
        // A and B yield "File / A / B".
        return "File / " + JsonUtils.getSerializedName(getFileType()) + " / " + JsonUtils.getSerializedName(getSubType());
    }

    /**
     * @return FileType.
     */
    protected JsonEnums.FileFileTypes getFileType() {
        return fileType;
    }

    /**
     * @param fileType ...
     */
    protected void setFileType(JsonEnums.FileFileTypes fileType) {
        this.fileType = fileType;
    }

    /**
     * @return SubType.
     */
    protected JsonEnums.FileSubTypes getSubType() {
        return subType;
    }

    /**
     * @param subType ...
     */
    protected void setSubType(JsonEnums.FileSubTypes subType) {
        this.subType = subType;
    }
}
