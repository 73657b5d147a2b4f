/*
 * Lazy singleton for this till's own TabletDevice. The uuid and label live in shared preferences,
 * while the master flag and the port are recomputed on every getDevice call.
 */
package fr.zalritia.core.clientServeur.devices;

import android.content.SharedPreferences;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.clientServeur.services.PadSlaveService;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;

import java.util.UUID;

/**
 * Cette caisse dans le réseau client-serveur : son identifiant (créé une fois et gardé), son
 * libellé, son port d'écoute (réglage "client_serveur_port", DEFAULT_PORT sinon). Elle est maître
 * tant qu'aucun maître ne lui est attribué.
 */
public class TabletDeviceHolder {

	public static final int DEFAULT_PORT = 9876;
	private static final String PREF_UUID = "client_serveur_uuid_device";
	private static final String PREF_LIB = "client_serveur_lib_device";

	private static TabletDeviceHolder INSTANCE;

	private TabletDevice device;
	private boolean unregistered = false;

	public static synchronized TabletDeviceHolder getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new TabletDeviceHolder();
		}
		return INSTANCE;
	}

	private SharedPreferences prefs() {
		return CommonsCore.getSharedPreferences();
	}

	public synchronized TabletDevice getDevice() {
		if (device == null) {
			// The uuid is generated once and saved, so it stays the same across restarts until
			// setIdentity replaces it.
			String uuid = prefs().getString(PREF_UUID, null);
			if (uuid == null) {
				uuid = UUID.randomUUID().toString();
				prefs().edit().putString(PREF_UUID, uuid).apply();
			}
			// With no saved label, the device name is used.
			String lib = prefs().getString(PREF_LIB, CommonsCore.getDeviceName());
			device = new TabletDevice(uuid, lib, TabletDevice.DeviceType.CAISSE, true, null, getPort());
		}
		// The till is master only while PadSlaveService has no active master, and the port follows
		// the current setting.
		device.setMaster(PadSlaveService.getInstance().getActifMaster() == null);
		device.setPort(getPort());
		return device;
	}

	/** Prend l'identité donnée par le maître lors de l'appairage. */
	public synchronized void setIdentity(String uuid, String lib) {
		prefs().edit().putString(PREF_UUID, uuid).putString(PREF_LIB, lib).apply();
		// Dropping the cached device makes the next getDevice rebuild it from the new preferences.
		device = null;
	}

	public String getUuuidDevice() {
		return getDevice().getUuid();
	}

	public String getLib() {
		return getDevice().getLib();
	}

	public int getPort() {
		Integer port = RoverCashVariableInstance.CLIENT_SERVEUR_PORT.get();
		// A null, zero or negative setting falls back to DEFAULT_PORT.
		return port == null || port <= 0 ? DEFAULT_PORT : port;
	}

	public boolean isUnregistered() {
		return unregistered;
	}

	/**
	 * Kept in memory only, so it is lost on restart.
	 */
	public void setUnregistered(boolean unregistered) {
		this.unregistered = unregistered;
	}
}
