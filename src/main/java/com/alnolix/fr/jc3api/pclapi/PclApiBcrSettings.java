/*
 * Groups the reader settings as enums, where each constant ties a numeric code to a label, and
 * keeps one chosen value per setting in fields. The constructor takes the nine core settings,
 * while beep frequency, beep duration and trigger have defaults and setters. toString lists every
 * field, and getCRC16SettingsSN hashes that text together with a serial number. Any change to a
 * field, or to an enum constant's name, therefore gives the CRC a different input.
 */
package com.alnolix.fr.jc3api.pclapi;

import com.alnolix.fr.jc3api.JC3ApiUtils;

import java.util.Arrays;

/**
 * Settings of the terminal's barcode reader: symbologies, scan mode, beeps, imager, lighting and
 * illumination modes, aimer and timeouts. Each setting has the numeric value the reader takes.
 */
public class PclApiBcrSettings {

	/**
	 * Codes run from -1 (unknown) to 38, and each is used once, so a code matches at most one
	 * constant.
	 */
	public enum Symbologies {
		SYMBOLOGY_UNKNOWN(-1, "Unknown"),
		SYMBOLOGY_ALL_SYMBOLOGIES(0, "AllSymbologies"),
		SYMBOLOGY_EAN13(1, "Ean13"),
		SYMBOLOGY_EAN8(2, "Ean8"),
		SYMBOLOGY_UPCA(3, "Upca"),
		SYMBOLOGY_UPCE(4, "Upce"),
		SYMBOLOGY_EAN13_2(5, "Ean132"),
		SYMBOLOGY_EAN8_2(6, "Ean82"),
		SYMBOLOGY_UPCA_2(7, "Upca2"),
		SYMBOLOGY_UPCE_2(8, "Upce2"),
		SYMBOLOGY_EAN13_5(9, "Ean135"),
		SYMBOLOGY_EAN8_5(10, "Ean85"),
		SYMBOLOGY_UPCA_5(11, "Upca5"),
		SYMBOLOGY_UPCE_5(12, "Upce5"),
		SYMBOLOGY_CODE39(13, "Code39"),
		SYMBOLOGY_INTERLEAVED_2_OF_5(14, "Interleaved2Of5"),
		SYMBOLOGY_STANDARD_2_OF_5(15, "Standard2Of5"),
		SYMBOLOGY_MATRIX_2_OF_5(16, "Matrix2Of5"),
		SYMBOLOGY_CODABAR(17, "Codabar"),
		SYMBOLOGY_MSI(18, "Msi"),
		SYMBOLOGY_PLESSEY(19, "Plessey"),
		SYMBOLOGY_GS1_128(20, "Gs1128"),
		SYMBOLOGY_ISBT128(21, "Isbt128"),
		SYMBOLOGY_CODE93(22, "Code93"),
		SYMBOLOGY_CODE11(23, "Code11"),
		SYMBOLOGY_TELEPEN(24, "Telepen"),
		SYMBOLOGY_CODE39_ITALIAN_CPI(25, "Code39ItalianCpi"),
		SYMBOLOGY_CODABLOCKA(26, "Codablocka"),
		SYMBOLOGY_CODABLOCKF(27, "Codablockf"),
		SYMBOLOGY_PDF417(28, "Pdf417"),
		SYMBOLOGY_GS1_DATABAR_OMNI(29, "Gs1DatabarOmni"),
		SYMBOLOGY_GS1_DATABAR_LIMITED(30, "Gs1DatabarLimited"),
		SYMBOLOGY_GS1_DATABAR_EXPANDED(31, "Gs1DatabarExpanded"),
		SYMBOLOGY_DATAMATRIX(32, "Datamatrix"),
		SYMBOLOGY_QRCODE(33, "Qrcode"),
		SYMBOLOGY_MAXICODE(34, "Maxicode"),
		SYMBOLOGY_AZTEC(35, "Aztec"),
		SYMBOLOGY_MICROPDF(36, "Micropdf"),
		SYMBOLOGY_CODE128(37, "Code128"),
		SYMBOLOGY_UPC_E1(38, "UpcE1");

		private final int value_;
		private final String label_;

		Symbologies(int value, String label) {
			value_ = value;
			label_ = label;
		}

		public int getValue() {
			return value_;
		}

		public String getLabel() {
			return label_;
		}

		/**
		 * Linear scan over values(): findSymbology(33) gives SYMBOLOGY_QRCODE and
		 * findSymbology(-1) gives SYMBOLOGY_UNKNOWN. A code not listed, such as 99, gives null
		 * rather than SYMBOLOGY_UNKNOWN, so callers must check for null.
		 */
		public static Symbologies findSymbology(int value) {
			for (Symbologies s : values())
				if (s.value_ == value)
					return s;
			return null;
		}
	}

	/**
	 * Unlike Symbologies, this enum and the ones after it use the constant name as the label and
	 * have no lookup by code.
	 */
	public enum ScanModes {
		SCAN_MODE_SINGLE_SCAN(0, "SCAN_MODE_SINGLE_SCAN"),
		SCAN_MODE_MULTI_SCAN(1, "SCAN_MODE_MULTI_SCAN");

		private final int value_;
		private final String label_;

		ScanModes(int value, String label) {
			value_ = value;
			label_ = label;
		}

		public int getValue() {
			return value_;
		}

		public String getLabel() {
			return label_;
		}
	}

	public enum GoodScanBeeps {
		GOOD_SCAN_BEEP_DISABLE(0, "GOOD_SCAN_BEEP_DISABLE"),
		GOOD_SCAN_BEEP_ONE_BEEP(1, "GOOD_SCAN_BEEP_ONE_BEEP"),
		GOOD_SCAN_BEEP_TWO_BEEPS(2, "GOOD_SCAN_BEEP_TWO_BEEPS");

		private final int value_;
		private final String label_;

		GoodScanBeeps(int value, String label) {
			value_ = value;
			label_ = label;
		}

		public int getValue() {
			return value_;
		}

		public String getLabel() {
			return label_;
		}
	}

	public enum ImagerModes {
		IMAGER_MODE_1D(0, "IMAGER_MODE_1D"),
		IMAGER_MODE_1D2D(1, "IMAGER_MODE_1D2D"),
		IMAGER_MODE_1D2D_BRIGHT(2, "IMAGER_MODE_1D2D_BRIGHT"),
		IMAGER_MODE_1D2D_REFLECTIVE(3, "IMAGER_MODE_1D2D_REFLECTIVE");

		private final int value_;
		private final String label_;

		ImagerModes(int value, String label) {
			value_ = value;
			label_ = label;
		}

		public int getValue() {
			return value_;
		}

		public String getLabel() {
			return label_;
		}
	}

	public enum LightingModes {
		LIGHTING_MODE_ILLUMINATION_PRIORITY(0, "LIGHTING_MODE_ILLUMINATION_PRIORITY"),
		LIGHTING_MODE_APERTURE_PRIORITY(1, "LIGHTING_MODE_APERTURE_PRIORITY");

		private final int value_;
		private final String label_;

		LightingModes(int value, String label) {
			value_ = value;
			label_ = label;
		}

		public int getValue() {
			return value_;
		}

		public String getLabel() {
			return label_;
		}
	}

	public enum IlluminationModes {
		ILLUMINATION_MODE_AIMER_AND_LEDS(0, "ILLUMINATION_MODE_AIMER_AND_LEDS"),
		ILLUMINATION_MODE_AIMER_ONLY(1, "ILLUMINATION_MODE_AIMER_ONLY"),
		ILLUMINATION_MODE_LEDS_ONLY(2, "ILLUMINATION_MODE_LEDS_ONLY"),
		ILLUMINATION_MODE_NONE(3, "ILLUMINATION_MODE_NONE");

		private final int value_;
		private final String label_;

		IlluminationModes(int value, String label) {
			value_ = value;
			label_ = label;
		}

		public int getValue() {
			return value_;
		}

		public String getLabel() {
			return label_;
		}
	}

	/**
	 * Holds the caller's array itself, not a copy, so changing that array afterward changes
	 * getSymbologies, toString and the CRC.
	 */
	protected Symbologies[] symbologies_;
	protected ScanModes scanMode_;
	protected GoodScanBeeps goodScanBeep_;
	protected ImagerModes imagerMode_;
	protected LightingModes lightingMode_;
	protected IlluminationModes illuminationMode_;
	protected boolean aimer_;
	/**
	 * Both timeouts are plain ints in whatever unit the reader uses; nothing here checks their
	 * range or sign.
	 */
	protected int aimerTimeout_;
	protected int illuminationTimeout_;
	/**
	 * Both beep fields start at -1 and change only through their setters; the constructor leaves
	 * them at this default.
	 */
	protected int beepFrequency_ = -1;
	protected int beepDuration_ = -1;
	/**
	 * Defaults to true and, like the beep fields, is left untouched by the constructor.
	 */
	protected boolean enableTrigger_ = true;

	/**
	 * Assigns each argument as given without checks; null enums or a null array are kept and print
	 * as null in toString.
	 */
	public PclApiBcrSettings(Symbologies[] symbologies, ScanModes scanMode, GoodScanBeeps goodScanBeep,
			ImagerModes imagerMode, LightingModes lightingMode, IlluminationModes illuminationMode,
			boolean aimer, int aimerTimeout, int illuminationTimeout) {
		symbologies_ = symbologies;
		scanMode_ = scanMode;
		goodScanBeep_ = goodScanBeep;
		imagerMode_ = imagerMode;
		lightingMode_ = lightingMode;
		illuminationMode_ = illuminationMode;
		aimer_ = aimer;
		aimerTimeout_ = aimerTimeout;
		illuminationTimeout_ = illuminationTimeout;
	}

	/**
	 * Returns the stored array, so changes a caller makes through it reach these settings.
	 */
	public Symbologies[] getSymbologies() { return symbologies_; }
	public ScanModes getScanMode() { return scanMode_; }
	public GoodScanBeeps getGoodScanBeep() { return goodScanBeep_; }
	public ImagerModes getImagerMode() { return imagerMode_; }
	public LightingModes getLightingMode() { return lightingMode_; }
	public IlluminationModes getIlluminationMode() { return illuminationMode_; }
	public boolean isAimer() { return aimer_; }
	public int getAimerTimeout() { return aimerTimeout_; }
	public int getIlluminationTimeout() { return illuminationTimeout_; }
	public int getBeepFrequency() { return beepFrequency_; }
	public void setBeepFrequency(int beepFrequency) { beepFrequency_ = beepFrequency; }
	public int getBeepDuration() { return beepDuration_; }
	public void setBeepDuration(int beepDuration) { beepDuration_ = beepDuration; }
	public boolean isEnableTrigger() { return enableTrigger_; }
	public void setEnableTrigger(boolean enableTrigger) { enableTrigger_ = enableTrigger; }

	/** Version of these settings on one reader: CRC-16 of the settings and the serial number. */
	public int getCRC16SettingsSN(String serialNumber) {
		// The input is the settings text, then "/", then the serial, e.g.
		// "...trigger=true/ABC123", encoded as UTF-8 before the CRC. A null serial adds the text
		// null.
		return JC3ApiUtils.computeCrc16((toString() + "/" + serialNumber).getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	@Override
	public String toString() {
		// Enums print by their constant names, not their codes, and the array prints via
		// Arrays.toString, e.g. symbologies=[SYMBOLOGY_EAN13, SYMBOLOGY_QRCODE]. Adding, removing
		// or reordering parts here changes the CRC for every setting.
		return "symbologies=" + Arrays.toString(symbologies_) + ", scanMode=" + scanMode_ + ", goodScanBeep=" + goodScanBeep_
				+ ", imagerMode=" + imagerMode_ + ", lightingMode=" + lightingMode_ + ", illuminationMode=" + illuminationMode_
				+ ", aimer=" + aimer_ + ", aimerTimeout=" + aimerTimeout_ + ", illuminationTimeout=" + illuminationTimeout_
				+ ", beepFrequency=" + beepFrequency_ + ", beepDuration=" + beepDuration_ + ", trigger=" + enableTrigger_;
	}
}
