package fr.zalritia.tpe.pax;

import android.content.Context;
import android.os.Build;

/**
 * Dit si l'appareil est un terminal PAX, et de quelle série (E ou A, selon le modèle).
 */
public class PAXHolder {

    private static final PAXHolder INSTANCE = new PAXHolder();

    private boolean pax;

    public static PAXHolder getINSTANCE() {
        return INSTANCE;
    }

    public void init(Context context) {
        pax = "PAX".equalsIgnoreCase(Build.MANUFACTURER) || "PAX".equalsIgnoreCase(Build.BRAND);
    }

    public boolean isPAX() {
        return pax;
    }

    public boolean isESerie() {
        return pax && Build.MODEL != null && Build.MODEL.startsWith("E");
    }
}
