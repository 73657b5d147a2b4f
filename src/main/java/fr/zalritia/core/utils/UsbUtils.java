package fr.zalritia.core.utils;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.List;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.logger.Log_Dev;

/**
 * USB devices plugged in the terminal, through the payment library's USB helpers with the
 * application's context.
 */
public final class UsbUtils {
    private UsbUtils() {
    }

    public static UsbManager getManager() {
        Context context = CommonsCore.getContext();
        return context == null ? null : fr.zalritia.tpe.utils.Utils.USBUtils.getManager(context);
    }

    public static List<UsbDevice> getPairedDevices() {
        return fr.zalritia.tpe.utils.Utils.USBUtils.getPairedDevices(CommonsCore.getContext());
    }

    /** The plugged device with this serial number (devices not readable are skipped); null when none. */
    public static UsbDevice getPairedDeviceBySerialNumber(String serial) {
        if (serial == null || serial.isEmpty()) {
            return null;
        }
        for (UsbDevice device : getPairedDevices()) {
            try {
                if (serial.equals(device.getSerialNumber())) {
                    return device;
                }
            } catch (SecurityException e) {
                // No permission on this device yet: its serial cannot be read.
            }
        }
        return null;
    }

    /** Asks the user the permission to use the device (granted at once when already held). */
    public static void askPermission(Context context, UsbDevice device, fr.zalritia.tpe.utils.Utils.USBUtils.UsbReceiver.USBPermissionListener listener) {
        fr.zalritia.tpe.utils.Utils.USBUtils.askPermission(context, device, Log_Dev.general, listener);
    }
}
