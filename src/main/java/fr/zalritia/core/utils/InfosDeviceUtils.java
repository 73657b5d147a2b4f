/*
 * Reads RAM figures from the system ActivityManager and storage figures from a StatFs on the data
 * directory, and writes byte counts with 1024-based units. Each RAM getter asks for a fresh
 * MemoryInfo, and each storage getter builds a new StatFs, so every call reflects the device at
 * that moment.
 */
package fr.zalritia.core.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.util.Locale;

/** Memory and storage of the device, and sizes written for people. */
public final class InfosDeviceUtils {
    private InfosDeviceUtils() {
    }

    /** A size in bytes written with its unit: 512 o, 1.5 Ko, 12.3 Mo, 2.1 Go. */
    public static String bytesToHuman(long bytes) {
        // Divides by 1024 until below 1024 or at "To", so larger values stay in To; Math.abs lets
        // negative counts scale too. Example: 1536 gives one pass, value 1.5, unit 1, written "1,5
        // Ko" because Locale.FRANCE uses a decimal comma; 900 stays "900 o" with no decimals.
        String[] units = {"o", "Ko", "Mo", "Go", "To"};
        double value = bytes;
        int unit = 0;
        while (Math.abs(value) >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return unit == 0 ? bytes + " " + units[0] : String.format(Locale.FRANCE, "%.1f %s", value, units[unit]);
    }

    /**
     * When the service is not available the MemoryInfo is returned as constructed, without being
     * filled.
     */
    private static ActivityManager.MemoryInfo memoryInfo(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            manager.getMemoryInfo(info);
        }
        return info;
    }

    public static long getTotalRAM(Context context) {
        return memoryInfo(context).totalMem;
    }

    public static long getUsedRam(Context context) {
        ActivityManager.MemoryInfo info = memoryInfo(context);
        return info.totalMem - info.availMem;
    }

    /** Part of the RAM in use, in percent. */
    public static long getPercentUsedRam(Context context) {
        ActivityManager.MemoryInfo info = memoryInfo(context);
        // The zero check avoids dividing by zero when no figures were read; multiplying before
        // dividing keeps integer precision, e.g. total 4000 and available 1000 give 3000 * 100 /
        // 4000 = 75.
        return info.totalMem <= 0 ? 0 : (info.totalMem - info.availMem) * 100 / info.totalMem;
    }

    /** Size of the internal storage (data partition). */
    public static long totalMemory() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getBlockCountLong() * stat.getBlockSizeLong();
    }

    public static long freeMemory() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    /** Storage in use. */
    public static long busyMemory() {
        // Two separate StatFs reads, so a change in storage between them shows up in the
        // difference.
        return totalMemory() - freeMemory();
    }
}
