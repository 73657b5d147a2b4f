/*
 * Bluetooth helpers. The paired-device lookups pass straight to Utils.BluetoothUtils. The rest of
 * the class builds a device from a MAC address, opens the system Bluetooth settings and asks for
 * the runtime permission.
 */
package fr.zalritia.core.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.GetResponse;
import fr.zalritia.core.utils.activity.ActivityRequestPermissions;
import fr.zalritia.tpe.utils.Utils;

import java.util.List;

/**
 * Appareils Bluetooth appairés, réglages et permission Bluetooth.
 */
public class BluetoothUtils {

	public static boolean isEnabled() {
		return Utils.BluetoothUtils.isEnabled();
	}

	public static List<BluetoothDevice> getPairedDevices() {
		return Utils.BluetoothUtils.getPairedDevices();
	}

	public static BluetoothDevice getPairedDeviceByAddress(String address) {
		return Utils.BluetoothUtils.getPairedDeviceByAddress(address);
	}

	public static BluetoothDevice getPairedDeviceByName(String name) {
		return Utils.BluetoothUtils.getPairedDeviceByName(name);
	}

	/** L'appareil de cette adresse, appairé ou non ; null sans Bluetooth ou pour une adresse invalide. */
	public static BluetoothDevice createWithMacAddress(String address) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// checkBluetoothAddress accepts only the "00:11:22:AA:BB:CC" form with uppercase letters,
		// so a lowercase address gives null.
		if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			return null;
		}
		return adapter.getRemoteDevice(address);
	}

	public static void goToBluetoothParams(Context context) {
		// FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as the
		// application.
		context.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** Demande la permission Bluetooth (Android 12 et plus) ; le listener reçoit true si elle est accordée. */
	public static void askBluetoothPermission(Activity activity, final GetResponse<Boolean> listener) {
		// Before Android 12 there is no runtime Bluetooth permission, so the answer is true at
		// once.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			listener.onResponse(true);
			return;
		}
		// BLUETOOTH_CONNECT and BLUETOOTH_SCAN are asked together; the listener gets true when
		// they are granted and false when they are refused.
		AndroidUtils.requestPermissions(activity, new ActivityRequestPermissions.OnPermissionsResult() {
			@Override
			public void onPermissionsGranted() {
				listener.onResponse(true);
			}

			@Override
			public void onPermissionsRefused() {
				listener.onResponse(false);
			}
		}, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
	}
}
