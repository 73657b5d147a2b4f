/*
 * Base for vending request settings mapped by Gson, holding the fields shared by the vending
 * requests. Each subclass fixes the subtype through the protected setter, as the start settings do
 * in their constructor. getOperationName builds a label from that subtype, and the logo file
 * setter rejects lowercase letters.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public abstract class JsonVendingSettings {

    @SerializedName("POSOperationId")
    private String POSOperationId;

    @SerializedName("LogoFileType")
    private JsonEnums.VendingLogoFileTypes logoFileType;

    @SerializedName("LogoTarFile")
    private String logoTarFile;

    @SerializedName("ScreenType")
    private JsonEnums.VendingScreenTypes screenType;

    @SerializedName("SubType")
    private JsonEnums.VendingSubTypes subType;

    public String getOperationName() {
        return "Vending / " + JsonUtils.getSerializedName(this.getSubType());
    }

    public String getPOSOperationId() {
        return POSOperationId;
    }

    public void setPOSOperationId(String POSOperationId) {
        this.POSOperationId = POSOperationId;
    }

    protected JsonEnums.VendingSubTypes getSubType() {
        return subType;
    }

    /**
     * Protected so only subclasses choose the subtype.
     */
    protected void setSubType(JsonEnums.VendingSubTypes subType) {
        this.subType = subType;
    }

    public JsonEnums.VendingScreenTypes getScreenType() {
        return screenType;
    }

    public void setScreenType(JsonEnums.VendingScreenTypes screenType) {
        this.screenType = screenType;
    }

    public JsonEnums.VendingLogoFileTypes getLogoFileType() {
        return logoFileType;
    }

    public void setLogoFileType(JsonEnums.VendingLogoFileTypes logoFileType) {
        this.logoFileType = logoFileType;
    }

    public String getLogoTarFile() {
        return logoTarFile;
    }

    public void setLogoTarFile(String logoTarFile) {
        // Letters must be uppercase and other characters pass, as in the QR code settings; a null
        // name throws NullPointerException.
        for (int i = 0; i < logoTarFile.length(); i++)
            if (Character.isLetter(logoTarFile.charAt(i)) && !Character.isUpperCase(logoTarFile.charAt(i)))
                throw new IllegalArgumentException("Logo TAR filename shall be defined in upper case");
        this.logoTarFile = logoTarFile;
    }

}
