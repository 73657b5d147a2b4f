package fr.zalritia.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import androidx.core.content.ContextCompat;

import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.utils.activity.ActivityRequestPermissions;

/**
 * Device facts (emulator, tablet, app version) and runtime permissions.
 */
public class AndroidUtils {

    public static String[] getReadAndWritePermissions() {
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    public static String[] getPicturePermissions() {
        return new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    public static String[] getCallPermissions() {
        return new String[]{Manifest.permission.CALL_PHONE};
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Granted at once when the app holds every permission; otherwise the user is asked
     * (ActivityRequestPermissions) and the listener gets the answer.
     */
    public static void requestPermissions(Context context, ActivityRequestPermissions.OnPermissionsResult listener, String... permissions) {
        if (hasPermissions(context, permissions)) {
            listener.onPermissionsGranted();
        } else {
            ActivityRequestPermissions.start(context, listener, permissions);
        }
    }

    /**
     * True when the activity holds every permission; otherwise they are asked of the user and the
     * answer goes to the activity's onRequestPermissionsResult.
     */
    public static boolean requestPermissions(String[] permissions, android.app.Activity activity) {
        if (hasPermissions(activity, permissions)) {
            return true;
        }
        androidx.core.app.ActivityCompat.requestPermissions(activity, permissions, 1);
        return false;
    }

    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    /** A screen of at least 600dp on its shortest side. */
    public static boolean isTablet(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.smallestScreenWidthDp >= 600;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The versionName of the app ("5.2.1.123"), "" when unknown. */
    public static String getAppVersionName() {
        try {
            Context context = CommonsCore.getContext();
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            Log_Dev.general.w(AndroidUtils.class, "getAppVersionName", e.getMessage());
            return "";
        }
    }

    /** The version without its fourth part, the build number: "5.2.1.123" gives "5.2.1". */
    public static String getAppVersionNameWithoutBuildNumber() {
        String version = getAppVersionName();
        String[] parts = version.split("\\.");
        if (parts.length <= 3) {
            return version;
        }
        return parts[0] + "." + parts[1] + "." + parts[2];
    }
}
