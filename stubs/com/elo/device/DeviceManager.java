// Stand-in for the Elo terminal SDK: access to the terminal's peripherals, only on an Elo device.
package com.elo.device;

import android.content.Context;
import android.os.Build;

import com.elo.device.enums.EloPlatform;
import com.elo.device.exceptions.UnsupportedEloPlatform;
import com.elo.device.peripherals.BarCodeReader;

public class DeviceManager {

	private final BarCodeReader barCodeReader = new BarCodeReader();

	public static DeviceManager getInstance(EloPlatform platform, Context context) throws UnsupportedEloPlatform {
		if (Build.MANUFACTURER == null || !Build.MANUFACTURER.toLowerCase().contains("elo")) {
			throw new UnsupportedEloPlatform("Appareil " + Build.MANUFACTURER + " : plateforme " + platform + " non prise en charge");
		}
		return new DeviceManager();
	}

	public BarCodeReader getBarCodeReader() {
		return barCodeReader;
	}
}
