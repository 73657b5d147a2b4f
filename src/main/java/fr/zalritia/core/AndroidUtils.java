package fr.zalritia.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import fr.zalritia.core.utils.activity.ActivityRequestPermissions;

/**
 * Utilitaires système : version de l'application, permissions, type d'appareil.
 */
public class AndroidUtils {

	/** Version de l'application, ex : "5.12.3.204". */
	public static String getAppVersionName() {
		try {
			Context context = CommonsCore.getContext();
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionName == null ? "" : info.versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/** Version sans le numéro de build : "5.12.3.204" donne "5.12.3". */
	public static String getAppVersionNameWithoutBuildNumber() {
		String version = getAppVersionName();
		String[] parts = version.split("\\.");
		if (parts.length <= 3) {
			return version;
		}
		return parts[0] + "." + parts[1] + "." + parts[2];
	}

	public static String[] getReadAndWritePermissions() {
		if (Build.VERSION.SDK_INT >= 33) {
			return new String[]{"android.permission.READ_MEDIA_IMAGES"};
		}
		return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
	}

	public static String[] getPicturePermissions() {
		String[] storage = getReadAndWritePermissions();
		String[] all = new String[storage.length + 1];
		all[0] = Manifest.permission.CAMERA;
		System.arraycopy(storage, 0, all, 1, storage.length);
		return all;
	}

	public static String[] getCallPermissions() {
		return new String[]{Manifest.permission.CALL_PHONE};
	}

	public static boolean hasPermissions(Context context, String... permissions) {
		for (String permission : permissions) {
			if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/** Appelle le listener tout de suite si tout est accordé, sinon demande les permissions. */
	public static void requestPermissions(Context context, ActivityRequestPermissions.OnPermissionsResult listener, String... permissions) {
		if (permissions == null || permissions.length == 0 || hasPermissions(context, permissions)) {
			listener.onPermissionsGranted();
		} else {
			ActivityRequestPermissions.start(context, listener, permissions);
		}
	}

	public static boolean isEmulator() {
		return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
				|| Build.FINGERPRINT.contains("robolectric")
				|| Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
				|| Build.PRODUCT.contains("sdk") || "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE);
	}

	public static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
