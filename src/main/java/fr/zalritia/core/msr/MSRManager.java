package fr.zalritia.core.msr;

import android.view.InputDevice;
import android.view.KeyEvent;

/**
 * Detects whether a {@link KeyEvent} was sent by the HP USB magnetic stripe reader.
 * <p/>
 * API :
 * {@link #isFromMSR(KeyEvent)}
 * {@link #isActive()}
 * {@link #setActive()}
 * <p/>
 */
public class MSRManager {

    private static final String HP_MSR_LIB = "HP HP USB Encryption MSR";
    /**
     * Static and only ever set to true here, so once set it stays true for the rest of the
     * process.
     */
    private static boolean active = false;

    /**
     * Marks the magnetic stripe reader as active.
     */
    public static void setActive() {
        MSRManager.active = true;
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean isFromMSR(KeyEvent keyEvent) {
        InputDevice device = keyEvent.getDevice();
        // matches() treats the whole name as a regular expression; this constant has no
        // metacharacters, so only an exact, case-sensitive name matches. Events with no device
        // give false.
        return device != null && device.getName().matches(HP_MSR_LIB);
    }

    /**
     * Receives the data read from the magnetic stripe reader.
     */
    public interface ReaderListener {
        void onMSRRead(String track1, String track2);
    }

}
