// Stand-in for Google Vision's Barcode (com.google.android.gms:play-services-vision): format
// constants and the value read.
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int ALL_FORMATS = 0;
    public static final int CODE_128 = 1;
    public static final int CODE_39 = 2;
    public static final int CODE_93 = 4;
    public static final int CODABAR = 8;
    public static final int EAN_13 = 32;
    public static final int EAN_8 = 64;
    public static final int QR_CODE = 256;
    public static final int PDF417 = 2048;

    public String rawValue;
    public String displayValue;
    public int format;

    public Barcode(String rawValue, int format) {
        this.rawValue = rawValue;
        // Here displayValue only copies rawValue, while Vision may give a formatted form.
        this.displayValue = rawValue;
        this.format = format;
    }
}
