/*
 * Describes one till, pad or kitchen device on the client-server network: its identity, its master
 * role, its address inherited from WifiDevice, and the outcome of the last exchange. toJSON and
 * fromJSON carry it through preferences and the pairing request.
 */
package fr.zalritia.core.clientServeur.devices;

import fr.zalritia.core.clientServeur.services.ConnexionError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Une caisse (ou un PAD) du réseau client-serveur : son identité, son rôle (maître ou non) et
 * l'état de la dernière communication.
 */
public class TabletDevice extends WifiDevice {

	public enum DeviceType {
		CAISSE("Caisse"),
		PAD("PAD"),
		CUISINE("Cuisine");

		public final String libelle;

		DeviceType(String libelle) {
			this.libelle = libelle;
		}
	}

	private final String uuid;
	private String lib;
	private final DeviceType type;
	private boolean master;
	/**
	 * Stays -1 until a response delay has been recorded.
	 */
	private long lastDelay = -1;
	private boolean communicationKO = false;
	private ConnexionError lastError;

	public TabletDevice(String uuid, String lib, DeviceType type, boolean master, String ip, int port) {
		super(ip, port);
		this.uuid = uuid;
		this.lib = lib;
		// A null type becomes CAISSE, the same fallback fromJSON uses.
		this.type = type == null ? DeviceType.CAISSE : type;
		this.master = master;
	}

	public String getUuid() {
		return uuid;
	}

	public String getLib() {
		return lib;
	}

	public void setLib(String lib) {
		this.lib = lib;
	}

	public DeviceType getType() {
		return type;
	}

	public boolean isMaster() {
		return master;
	}

	public void setMaster(boolean master) {
		this.master = master;
	}

	/**
	 * Paired only once an address is known and the port is positive; fromJSON gives -1 when the
	 * port is missing.
	 */
	public boolean isPaired() {
		return ip != null && port > 0;
	}

	public long getLastDelay() {
		return lastDelay;
	}

	public void setLastDelay(long lastDelay) {
		this.lastDelay = lastDelay;
		// A measured delay proves the link works, so it clears the failure flag.
		this.communicationKO = false;
	}

	public boolean isCommunicationKO() {
		return communicationKO;
	}

	public void setCommunicationKO() {
		this.communicationKO = true;
	}

	public void setLastError(ConnexionError lastError) {
		this.lastError = lastError;
	}

	public String getStrError() {
		// Empty text when no error has been recorded.
		return lastError == null ? "" : lastError.name();
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("uuid", uuid);
			json.put("lib", lib);
			json.put("type", type.name());
			json.put("master", master);
			json.put("ip", ip);
			json.put("port", port);
		} catch (JSONException ignored) {
		}
		return json;
	}

	public static TabletDevice fromJSON(JSONObject json) {
		DeviceType type;
		try {
			// A missing or unknown type name makes valueOf throw, which falls back to CAISSE.
			type = DeviceType.valueOf(json.optString("type"));
		} catch (Exception e) {
			type = DeviceType.CAISSE;
		}
		return new TabletDevice(json.optString("uuid"), json.optString("lib"), type,
				json.optBoolean("master"), json.optString("ip", null), json.optInt("port", -1));
	}

	@Override
	public String toString() {
		return lib + " (" + type.libelle + ")";
	}
}
