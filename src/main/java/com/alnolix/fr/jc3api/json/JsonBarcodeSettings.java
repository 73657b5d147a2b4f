package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.alnolix.fr.jc3api.pclapi.PclApiBcrSettings;

/**
 * Barcode Settings : JSON Helper class.
 *
 * @see JsonEnums.BarcodeSymbologies
 * @see JsonEnums.BarcodeScanModes
 * @see JsonEnums.BarcodeGoodScanBeeps
 * @see JsonEnums.BarcodeImagerModes
 * @see JsonEnums.BarcodeLightingModes
 * @see JsonEnums.BarcodeIlluminationModes
 */
public class JsonBarcodeSettings {

  /**
   * List of supported symbologies
   */
  @SerializedName(value = "Symbologies")
  protected JsonEnums.BarcodeSymbologies[] symbologies;

  /**
   * Scan mode
   */
  @SerializedName(value = "ScanMode")
  protected JsonEnums.BarcodeScanModes scanMode;

  /**
   * Good scan beep
   */
  @SerializedName(value = "GoodScanBeep")
  protected JsonEnums.BarcodeGoodScanBeeps goodScanBeep;

  /**
   * Imager mode
   */
  @SerializedName(value = "ImagerMode")
  protected JsonEnums.BarcodeImagerModes imagerMode;

  /**
   * Lighting mode
   */
  @SerializedName(value = "LightingMode")
  protected JsonEnums.BarcodeLightingModes lightingMode;

  /**
   * Illumination mode
   */
  @SerializedName(value = "IlluminationMode")
  protected JsonEnums.BarcodeIlluminationModes illuminationMode;

  /**
   * Beep frequency in Hz
   */
  @SerializedName(value = "BeepFrequency")
  @JsonAdapter(JsonAdapterSkipNegativeInt.class)
  protected int beepFrequency = -1;

  /**
   * Beep duration in ms
   */
  @SerializedName(value = "BeepDuration")
  @JsonAdapter(JsonAdapterSkipNegativeInt.class)
  protected int beepDuration = -1;

  /**
   * Enable scan after pressing the trigger
   */
  @SerializedName(value = "EnableTrigger")
  protected Boolean enableTrigger; // nullable so that an unset flag is left out


  /**
   * Gets the list of supported symbologies.
   * @return List of supported symbologies
   */
  public JsonEnums.BarcodeSymbologies[] getSymbologies() {
    return symbologies;
  }

  /**
   * Sets the list of supported symbologies.
   * @param symbologies List of supported symbologies
   */
  public void setSymbologies(JsonEnums.BarcodeSymbologies[] symbologies) {
    this.symbologies = symbologies;
  }

  /**
   * Gets the scan mode.
   * @return Scan mode
   */
  public JsonEnums.BarcodeScanModes getScanMode() {
    return scanMode;
  }

  /**
   * Sets the scan mode.
   * @param scanMode Scan mode
   */
  public void setScanMode(JsonEnums.BarcodeScanModes scanMode) {
    this.scanMode = scanMode;
  }

  /**
   * Gets the good scan beep.
   * @return Good scan beep
   */
  public JsonEnums.BarcodeGoodScanBeeps getGoodScanBeep() {
    return goodScanBeep;
  }

  /**
   * Sets the good scan beep.
   * @param goodScanBeep Good scan beep
   */
  public void setGoodScanBeep(JsonEnums.BarcodeGoodScanBeeps goodScanBeep) {
    this.goodScanBeep = goodScanBeep;
  }

  /**
   * Gets the imager mode.
   * @return Imager mode
   */
  public JsonEnums.BarcodeImagerModes getImagerMode() {
    return imagerMode;
  }

  /**
   * Sets the imager mode.
   * @param imagerMode Imager mode
   */
  public void setImagerMode(JsonEnums.BarcodeImagerModes imagerMode) {
    this.imagerMode = imagerMode;
  }

  /**
   * Gets the lighting mode.
   * @return Lighting mode
   */
  public JsonEnums.BarcodeLightingModes getLightingMode() {
    return lightingMode;
  }

  /**
   * Sets the lighting mode.
   * @param lightingMode Lighting mode
   */
  public void setLightingMode(JsonEnums.BarcodeLightingModes lightingMode) {
    this.lightingMode = lightingMode;
  }

  /**
   * Gets the illumination mode.
   * @return Illumination mode
   */
  public JsonEnums.BarcodeIlluminationModes getIlluminationMode() {
    return illuminationMode;
  }

  /**
   * Sets the illumination mode.
   * @param illuminationMode Illumination mode
   */
  public void setIlluminationMode(JsonEnums.BarcodeIlluminationModes illuminationMode) {
    this.illuminationMode = illuminationMode;
  }

  /**
   * Gets the beep frequency (in Hz).
   * @return Beep frequency (in Hz, -1 = not set)
   */
  public int getBeepFrequency() {
    return beepFrequency;
  }

  /**
   * Sets the beep frequency (in Hz).
   * @param beepFrequency Beep frequency (in Hz, -1 = not set)
   */
  public void setBeepFrequency(int beepFrequency) {
    this.beepFrequency = beepFrequency;
  }

  /**
   * Gets the beep duration (in ms).
   * @return Beep duration (in ms, -1 = not set)
   */
  public int getBeepDuration() {
    return beepDuration;
  }

  /**
   * Sets the beep duration (in ms).
   * @param beepDuration Beep duration (in ms, -1 = not set)
   */
  public void setBeepDuration(int beepDuration) {
    this.beepDuration = beepDuration;
  }

  /**
   * Gets the enable trigger flag.
   * @return Enable trigger flag
   */
  public boolean isEnableTrigger() {
    // An unset (null) flag reads as false, so this getter cannot tell "not set" from "disabled".
    return (enableTrigger != null && enableTrigger);
  }

  /**
   * Sets the enable trigger flag.
   * @param enableTrigger Enable trigger flag
   */
  public void setEnableTrigger(boolean enableTrigger) {
    // Autoboxing stores a non-null Boolean, so once this is called the flag is never null again
    // and cannot be reset to unset.
    this.enableTrigger = enableTrigger;
  }


  /**
   * Creates an instance from a given PCL Barcode Settings instance.
   * @param pclBcrSettings PCL Barcode Settings
   * @return Corresponding Json Barcode Settings instance
   */
  public static JsonBarcodeSettings fromPCLSettings(PclApiBcrSettings pclBcrSettings) {

    // A null source yields null rather than an empty settings object, so callers must check the
    // result.
    if (pclBcrSettings == null) {
      return null;
    }

    // A fresh instance starts BeepFrequency and BeepDuration at the -1 "not set" marker, and they
    // are overwritten below.
    JsonBarcodeSettings ret = new JsonBarcodeSettings();

    PclApiBcrSettings.Symbologies[] pclSymbologies = pclBcrSettings.getSymbologies();
    // When the source has no symbology list, the field stays null. An empty source array still
    // produces an empty array.
    if (pclSymbologies != null) {
      // The result has the same length and order as the source, one entry per PCL symbology, and
      // duplicates are kept.
      JsonEnums.BarcodeSymbologies[] jcSymbologies = new JsonEnums.BarcodeSymbologies[pclSymbologies.length];
      for (int i = 0; i < pclSymbologies.length; i++) {
        jcSymbologies[i] = JsonEnums.BarcodeSymbologies.fromPCLSymbology(pclSymbologies[i]);
      }
      ret.setSymbologies(jcSymbologies);
    }
    ret.setScanMode(JsonEnums.BarcodeScanModes.fromPCLScanMode(pclBcrSettings.getScanMode()));
    ret.setGoodScanBeep(JsonEnums.BarcodeGoodScanBeeps.fromPCLGoodScanBeep(pclBcrSettings.getGoodScanBeep()));
    ret.setImagerMode(JsonEnums.BarcodeImagerModes.fromPCLImagerMode(pclBcrSettings.getImagerMode()));
    ret.setLightingMode(JsonEnums.BarcodeLightingModes.fromPCLLightingMode(pclBcrSettings.getLightingMode()));
    ret.setIlluminationMode(JsonEnums.BarcodeIlluminationModes.fromPCLIlluminationMode(pclBcrSettings.getIlluminationMode()));
    // Beep values are copied as they are, with no range check, so a negative source value also
    // carries over here.
    ret.setBeepFrequency(pclBcrSettings.getBeepFrequency());
    ret.setBeepDuration(pclBcrSettings.getBeepDuration());
    // This setter is always called, so the trigger flag is never null after conversion, even when
    // the source value is false.
    ret.setEnableTrigger(pclBcrSettings.isEnableTrigger());

    return ret;
  }

}
