package fr.zalritia.core.clientServeur.services;

import fr.zalritia.core.BridgeListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.clientServeur.devices.TabletDevice;
import fr.zalritia.core.clientServeur.devices.TabletDeviceHolder;
import fr.zalritia.core.clientServeur.exchange.CSE_Actions;
import fr.zalritia.core.logger.Log_Dev;

import org.json.JSONObject;

/**
 * Côté caisse esclave : le maître auquel elle est appairée (gardé dans les préférences) et la
 * demande d'appairage à partir des informations du QR code affiché par le maître.
 */
public class PadSlaveService {

	private static final String PREF_MASTER = "client_serveur_master";
	private static PadSlaveService INSTANCE;

	private TabletDevice master;
	private boolean loaded = false;
	private long delay = -1;

	public static synchronized PadSlaveService getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new PadSlaveService();
		}
		return INSTANCE;
	}

	public synchronized TabletDevice getActifMaster() {
		if (!loaded) {
			loaded = true;
			String json = CommonsCore.getSharedPreferences().getString(PREF_MASTER, null);
			if (json != null) {
				try {
					master = TabletDevice.fromJSON(new JSONObject(json));
				} catch (Exception e) {
					master = null;
				}
			}
		}
		return master;
	}

	public synchronized void setActifMaster(TabletDevice master) {
		this.master = master;
		this.loaded = true;
		if (master == null) {
			CommonsCore.getSharedPreferences().edit().remove(PREF_MASTER).apply();
		} else {
			CommonsCore.getSharedPreferences().edit().putString(PREF_MASTER, master.toJSON().toString()).apply();
		}
	}

	/** Durée (ms) du dernier échange réussi avec le maître. */
	public void updateDelay(long delay) {
		this.delay = delay;
	}

	public long getDelay() {
		return delay;
	}

	/**
	 * Appairage à un maître à partir du contenu du QR code ({ip, port, lib, uuid_lm}) : cette caisse
	 * prend l'identité du terminal déclaré, puis demande au maître de l'enregistrer. Le listener
	 * reçoit true quand le maître l'a acceptée.
	 */
	public void connect(JSONObject qrCode, final BridgeListener listener) {
		final TabletDevice candidate = new TabletDevice(null, "", TabletDevice.DeviceType.CAISSE, true,
				qrCode.optString("ip"), qrCode.optInt("port"));
		TabletDeviceHolder.getInstance().setIdentity(qrCode.optString("uuid_lm"), qrCode.optString("lib"));
		CSE_Actions.Connect connect = new CSE_Actions.Connect();
		connect.setBridgeListener(new BridgeListener() {
			@Override
			public void result(Object result) {
				if (Boolean.TRUE.equals(result)) {
					setActifMaster(candidate);
					TabletDeviceHolder.getInstance().setUnregistered(false);
				}
				Log_Dev.pad.i(PadSlaveService.class, "connect", "Appairage " + result);
				if (listener != null) listener.result(result);
			}

			@Override
			public void onError(ConnexionError connexionError, Object param) {
				if (listener != null) listener.onError(connexionError, param);
			}
		});
		PadCommunicationDaemon.getInstance().execute(candidate, connect);
	}
}
