/*
 * Builds the one fixed barcode reader configuration. It uses multi-scan mode, enables EAN-8,
 * EAN-13, Code 128 and QR code, gives one beep on a good scan, and runs a 1D/2D imager with
 * illumination priority and the aimer plus LEDs.
 */
package com.alnolix.fr.jsonc3api.server;

import com.alnolix.fr.jc3api.pclapi.PclApiBcrSettings;

public class BarcodeSettings {

    /**
     * Barcode settings.
     *
     * @return settings
     */
    public static PclApiBcrSettings getSettings() {
        // Barcode scan mode
        PclApiBcrSettings.ScanModes scanMode = PclApiBcrSettings.ScanModes.SCAN_MODE_MULTI_SCAN;
        // Barcode symbologies to enable
        PclApiBcrSettings.Symbologies[] symbologies = new PclApiBcrSettings.Symbologies[] {
                PclApiBcrSettings.Symbologies.SYMBOLOGY_EAN8,
                PclApiBcrSettings.Symbologies.SYMBOLOGY_EAN13,
                PclApiBcrSettings.Symbologies.SYMBOLOGY_CODE128,
                PclApiBcrSettings.Symbologies.SYMBOLOGY_QRCODE
        };
        // Barcode scan beeps
        PclApiBcrSettings.GoodScanBeeps goodScanBeep = PclApiBcrSettings.GoodScanBeeps.GOOD_SCAN_BEEP_ONE_BEEP;
        PclApiBcrSettings.ImagerModes imagerMode = PclApiBcrSettings.ImagerModes.IMAGER_MODE_1D2D;
        PclApiBcrSettings.LightingModes lightingMode = PclApiBcrSettings.LightingModes.LIGHTING_MODE_ILLUMINATION_PRIORITY;
        PclApiBcrSettings.IlluminationModes illuminationMode = PclApiBcrSettings.IlluminationModes.ILLUMINATION_MODE_AIMER_AND_LEDS;
        boolean aimer = true;
        // Both timeouts are passed to the settings constructor unchanged, and that constructor
        // sets their unit.
        int aimerTimeout = 1000;
        int illuminationTimeout = 100;

        // Arguments go in the constructor's positional order, with symbologies before scan mode,
        // which is not the order of the locals above. The two int timeouts and the boolean could
        // be swapped without any compile error.
        PclApiBcrSettings settings = new PclApiBcrSettings(symbologies, scanMode, goodScanBeep, imagerMode, lightingMode,
                illuminationMode, aimer, aimerTimeout, illuminationTimeout);

        // Each call builds a new settings object.
        return settings;
    }
}
