package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;
import com.alnolix.fr.jc3api.pclapi.PclApiBcrSettings;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Barcode Settings T3 : JSON Helper class.
 */
public class JsonBarcodeSettingsT3 extends JsonBarcodeSettings {

  /**
   * Beep when opening the scan session
   */
  @SerializedName(value = "OpenScanBeep")
  private JsonEnums.BarcodeOpenScanBeeps openScanBeep;

  /**
   * Screen title (24 char. max).
   */
  @SerializedName(value = "ScreenTitle")
  private String screenTitle;

  /**
   * Screen logo.
   */
  @SerializedName(value = "ScreenLogo")
  private String screenLogo;


  /**
   * Default constructor.
   */
  public JsonBarcodeSettingsT3() {

    // Fields that T3 does not support are assigned directly, because their overridden setters
    // throw. Null and -1 mark them as unset.
    scanMode = null;
    imagerMode = null;
    lightingMode = null;
    beepFrequency = -1;
    beepDuration = -1;
    enableTrigger = null;
  }


  /**
   * Throws an `UnsupportedOperationException` for any method call for object attributes which are not supported
   * by the T3 terminals.
   * @param attribute Object Attribute Name
   */
  private void throwUnsupportedOperationException(final String attribute) {
    throw new UnsupportedOperationException(attribute + " not supported by T3 terminals");
  }


  /**
   * {@inheritDoc}.
   */
  @Override
  public void setSymbologies(JsonEnums.BarcodeSymbologies[] symbologies) {

    // Symbologies must be non-null, since the loop dereferences the array. Every entry is checked
    // before anything is stored, so a rejected list leaves the previous value unchanged.
    for (JsonEnums.BarcodeSymbologies curSymbology : symbologies) {
      if (curSymbology == JsonEnums.BarcodeSymbologies.EAN13 ||
          curSymbology == JsonEnums.BarcodeSymbologies.EAN13_2 ||
          curSymbology == JsonEnums.BarcodeSymbologies.EAN13_5 ||
          curSymbology == JsonEnums.BarcodeSymbologies.EAN8 ||
          curSymbology == JsonEnums.BarcodeSymbologies.EAN8_2 ||
          curSymbology == JsonEnums.BarcodeSymbologies.EAN8_5 ||
          curSymbology == JsonEnums.BarcodeSymbologies.UPCA ||
          curSymbology == JsonEnums.BarcodeSymbologies.UPCA_2 ||
          curSymbology == JsonEnums.BarcodeSymbologies.UPCA_5 ||
          curSymbology == JsonEnums.BarcodeSymbologies.UPCE ||
          curSymbology == JsonEnums.BarcodeSymbologies.UPCE_2 ||
          curSymbology == JsonEnums.BarcodeSymbologies.UPCE_5 ||
          curSymbology == JsonEnums.BarcodeSymbologies.UPC_E1 ||
          curSymbology == JsonEnums.BarcodeSymbologies.CODE39_ITALIAN_CPI ||
          curSymbology == JsonEnums.BarcodeSymbologies.MSI ||
          curSymbology == JsonEnums.BarcodeSymbologies.PLESSEY ||
          curSymbology == JsonEnums.BarcodeSymbologies.CODABLOCKA ||
          curSymbology == JsonEnums.BarcodeSymbologies.CODABLOCKF ||
          curSymbology == JsonEnums.BarcodeSymbologies.STANDARD_2_OF_5 ||
          curSymbology == JsonEnums.BarcodeSymbologies.GS1_128 ||
          curSymbology == JsonEnums.BarcodeSymbologies.ISBT128 ||
          curSymbology == JsonEnums.BarcodeSymbologies.GS1_DATABAR_OMNI ||
          curSymbology == JsonEnums.BarcodeSymbologies.GS1_DATABAR_LIMITED ||
          curSymbology == JsonEnums.BarcodeSymbologies.GS1_DATABAR_EXPANDED) {
        throwUnsupportedOperationException("Symbology `" + JsonUtils.getSerializedName(curSymbology) + "'");
      }
    }
    // This is reached only when no entry matched the unsupported list above.
    super.setSymbologies(symbologies);
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public void setScanMode(JsonEnums.BarcodeScanModes scanMode) {
    // Always throws, so ScanMode keeps the null set by the constructor.
    throwUnsupportedOperationException("ScanMode");
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public void setGoodScanBeep(JsonEnums.BarcodeGoodScanBeeps goodScanBeep) {

    // Special handling : convert ONEBEEP to TWOBEEPS
    if (goodScanBeep == JsonEnums.BarcodeGoodScanBeeps.ONEBEEP) {
      // ONEBEEP is mapped before the check, so it is accepted and stored as TWOBEEPS.
      goodScanBeep = JsonEnums.BarcodeGoodScanBeeps.TWOBEEPS;
    }

    // Only DISABLE and TWOBEEPS pass. A null value also enters this branch, so null cannot be used
    // to clear the field.
    if (goodScanBeep != JsonEnums.BarcodeGoodScanBeeps.DISABLE &&
        goodScanBeep != JsonEnums.BarcodeGoodScanBeeps.TWOBEEPS) {
      throwUnsupportedOperationException("GoodScanBeep `" + JsonUtils.getSerializedName(goodScanBeep) + "'");
    }

    super.setGoodScanBeep(goodScanBeep);
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public void setImagerMode(JsonEnums.BarcodeImagerModes imagerMode) {
    throwUnsupportedOperationException("ImagerMode");
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public void setLightingMode(JsonEnums.BarcodeLightingModes lightingMode) {
    throwUnsupportedOperationException("LightingMode");
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public void setIlluminationMode(JsonEnums.BarcodeIlluminationModes illuminationMode) {

    // Special handling : convert AIMERANDLEDS to LEDSONLY
    if (illuminationMode == JsonEnums.BarcodeIlluminationModes.AIMERANDLEDS) {
      // AIMERANDLEDS is mapped before the check, so it is accepted and stored as LEDSONLY.
      illuminationMode = JsonEnums.BarcodeIlluminationModes.LEDSONLY;
    }

    // Only NONE and LEDSONLY pass. A null value also enters this branch and is rejected.
    if (illuminationMode != JsonEnums.BarcodeIlluminationModes.NONE &&
        illuminationMode != JsonEnums.BarcodeIlluminationModes.LEDSONLY) {
      throwUnsupportedOperationException("IlluminationMode `" + JsonUtils.getSerializedName(illuminationMode) + "'");
    }

    super.setIlluminationMode(illuminationMode);
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public void setBeepFrequency(int beepFrequency) {
    // Always throws, so BeepFrequency keeps the -1 set by the constructor. The same holds for the
    // two setters below.
    throwUnsupportedOperationException("BeepFrequency");
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public void setBeepDuration(int beepDuration) {
    throwUnsupportedOperationException("BeepDuration");
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public void setEnableTrigger(boolean enableTrigger) {
    throwUnsupportedOperationException("EnableTrigger");
  }


  /**
   * Gets the open scan beep.
   * @return Open scan beep
   */
  public JsonEnums.BarcodeOpenScanBeeps getOpenScanBeep() {
    return openScanBeep;
  }

  /**
   * Sets the open scan beep.
   * @param openScanBeep Open scan beep
   */
  public void setOpenScanBeep(JsonEnums.BarcodeOpenScanBeeps openScanBeep) {
    this.openScanBeep = openScanBeep;
  }

  /**
   * Gets the screen title.
   * @return Screen title
   */
  public String getScreenTitle() {
    return screenTitle;
  }

  /**
   * Sets the screen title.
   * @param screenTitle Screen title (24 char. max)
   */
  public void setScreenTitle(String screenTitle) {

    // A null title fails here on the length call. The limit counts Java chars, and exactly 24 is
    // allowed.
    if (screenTitle.length() > 24) {
      throw new IllegalArgumentException("Barcode ScreenTitle too long : 24 characters max");
    }

    this.screenTitle = screenTitle;
  }

  /**
   * Gets the screen logo.
   * @return Screen logo
   */
  public String getScreenLogo() {
    return screenLogo;
  }

  /**
   * Sets the screen logo.
   * @param screenLogo Screen logo
   */
  public void setScreenLogo(String screenLogo) {
    this.screenLogo = screenLogo;
  }


  /**
   * Creates an instance from a given PCL Barcode Settings instance.
   * @param pclBcrSettings PCL Barcode Settings
   * @param logger Logger
   * @return Corresponding Json Barcode Settings T3 instance
   * @throws UnsupportedOperationException In case the PCL settings cannot be converted to a proper T3 settings
   */
  public static JsonBarcodeSettings fromPCLSettings(PclApiBcrSettings pclBcrSettings, Logger logger)
      throws UnsupportedOperationException {

    if (pclBcrSettings == null) {
      return null;
    }

    // The constructor presets the unsupported fields to unset. The setters for those fields are
    // never called below.
    JsonBarcodeSettingsT3 ret = new JsonBarcodeSettingsT3();

    PclApiBcrSettings.Symbologies[] symbologies = pclBcrSettings.getSymbologies();
    if (symbologies != null) {
      List<JsonEnums.BarcodeSymbologies> jsonSymbologies = new ArrayList<>();
      for (int i = 0; i < symbologies.length; i++) {
        // A null result means the PCL symbology has no T3 counterpart. It is logged and skipped,
        // not fatal.
        JsonEnums.BarcodeSymbologies s = JsonEnums.BarcodeSymbologies.fromPCLSymbologyT3(symbologies[i]);
        if (s == null) {
          logger.warn("Failed to convert PCL symbology `" + symbologies[i].getLabel() + "' to T3 !");
        } else {
          logger.info("Converted PCL symbology `" + symbologies[i].getLabel() +
                      "' to T3 symbology `" + JsonUtils.getSerializedName(s) + "' ...");
          // Several PCL symbologies may map to the same T3 value. Only the first occurrence is
          // kept, so first-seen order is preserved.
          if (!jsonSymbologies.contains(s)) {
            jsonSymbologies.add(s);
          }
        }
      }
      // An empty source array also lands here. For example, 0 inputs or 3 all-unconvertible inputs
      // both throw.
      if (jsonSymbologies.size() == 0) {
        throw new UnsupportedOperationException("Unable to convert any PCL symbology to T3 !");
      }
      // This goes through the overridden setter, which throws if a converted symbology is in the
      // T3 unsupported list.
      ret.setSymbologies(jsonSymbologies.toArray(new JsonEnums.BarcodeSymbologies[]{}));
    }
    // The overridden setters may throw for values T3 rejects, and that exception propagates to the
    // caller as declared.
    ret.setGoodScanBeep(JsonEnums.BarcodeGoodScanBeeps.fromPCLGoodScanBeep(pclBcrSettings.getGoodScanBeep()));
    ret.setIlluminationMode(JsonEnums.BarcodeIlluminationModes.fromPCLIlluminationMode(pclBcrSettings.getIlluminationMode()));

    return ret;
  }

}
