/*
 * Holds the settings of a QR code display request as a Gson-mapped bean, with each field bound to
 * its JSON key by @SerializedName. Most setters store values as given. The data, text and logo
 * file setters check their input first and throw IllegalArgumentException when it breaks their
 * rule, leaving the field unchanged.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

public class JsonQRCodeDisplaySettings {

    @SerializedName("POSOperationId")
    private String POSOperationId;

    /**
     * Kept as a boxed Boolean so an unset value stays null; with Gson's default settings a null
     * field is left out of the JSON.
     */
    @SerializedName("ButtonsDisplay")
    private Boolean buttonsDisplay;

    @SerializedName("Data")
    private String data;

    @SerializedName("Format")
    private JsonEnums.QRCodeDisplayFormats format;

    @SerializedName("LogoFileType")
    private JsonEnums.QRCodeDisplayLogoFileTypes logoFileType;

    @SerializedName("LogoTarFile")
    private String logoTarFile;

    @SerializedName("Language")
    private JsonEnums.QRCodeDisplayLanguages language;

    @SerializedName("ScreenType")
    private JsonEnums.QRCodeDisplayScreenTypes screenType;

    @SerializedName("SubType")
    private JsonEnums.QRCodeDisplaySubTypes subType;

    @SerializedName("Text")
    private String text;

    public String getPOSOperationId() {
        return POSOperationId;
    }

    public void setPOSOperationId(String POSOperationId) {
        this.POSOperationId = POSOperationId;
    }

    public JsonEnums.QRCodeDisplaySubTypes getSubType() {
        return subType;
    }

    public void setSubType(JsonEnums.QRCodeDisplaySubTypes subType) {
        this.subType = subType;
    }

    public JsonEnums.QRCodeDisplayFormats getFormat() {
        return format;
    }

    public void setFormat(JsonEnums.QRCodeDisplayFormats format) {
        this.format = format;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        // Up to 255 characters are accepted and 256 or more are rejected; length counts UTF-16
        // units, and a null argument fails here with NullPointerException.
        if (data.length() > 255)
            throw new IllegalArgumentException("QRCodeDisplay Data too long : 255 characters max");
        this.data = data;
    }

    public JsonEnums.QRCodeDisplayScreenTypes getScreenType() {
        return screenType;
    }

    public void setScreenType(JsonEnums.QRCodeDisplayScreenTypes screenType) {
        this.screenType = screenType;
    }

    public JsonEnums.QRCodeDisplayLogoFileTypes getLogoFileType() {
        return logoFileType;
    }

    public void setLogoFileType(JsonEnums.QRCodeDisplayLogoFileTypes logoFileType) {
        this.logoFileType = logoFileType;
    }

    public String getLogoTarFile() {
        return logoTarFile;
    }

    public void setLogoTarFile(String logoTarFile) {
        // Only letters are checked, so digits and punctuation pass: "LOGO_1.TAR" is stored, while
        // "Logo.tar" throws at its first lowercase letter; a null name fails with
        // NullPointerException.
        for (int i = 0; i < logoTarFile.length(); i ++)
            if (Character.isLetter(logoTarFile.charAt(i)) && !Character.isUpperCase(logoTarFile.charAt(i)))
                throw new IllegalArgumentException("Logo TAR filename shall be defined in upper case");
        this.logoTarFile = logoTarFile;
    }

    public JsonEnums.QRCodeDisplayLanguages getLanguage() {
        return language;
    }

    public void setLanguage(JsonEnums.QRCodeDisplayLanguages language) {
        this.language = language;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        // Same 255-character limit as setData.
        if (text.length() > 255)
            throw new IllegalArgumentException("QRCodeDisplay Text too long : 255 characters max");
        this.text = text;
    }

    public boolean isButtonsDisplay() {
        // An unset (null) value reads as false.
        return buttonsDisplay != null && (boolean) buttonsDisplay;
    }

    public void setButtonsDisplay(boolean buttonsDisplay) {
        this.buttonsDisplay = buttonsDisplay;
    }
}
