/*
 * Base class for till devices that carries an identification value and its type. Both are stored
 * per device in the application's shared preferences, under keys suffixed with the device uuid.
 * load() reads them lazily on first access, unless the JSON constructor already supplied them.
 * Setters change only the in-memory fields until save() writes them back.
 */
package fr.zalritia.core.device;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.printer.WithIdentification;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Appareil de la caisse qui peut porter un identifiant physique (code-barres, QR code, NFC).
 * L'identifiant est gardé par appareil (par son uuid) dans les préférences de l'application.
 */
public abstract class Device implements WithIdentification {

	public static final String DEVICE_IDENTIFICATION = "device_identification";
	public static final String DEVICE_IDENTIFICATION_TYPE = "device_identification_type";

	private String identification;
	private DeviceIdentification.DeviceIdentificationType identificationType;
	private boolean loaded = false;

	protected Device() {
	}

	/** Reprend l'identifiant gardé dans la configuration de l'appareil, s'il y en a un. */
	protected Device(JSONObject json) {
		// A non-empty identification in the JSON marks the fields as loaded, so the preferences
		// are not read for this instance. With none, they are read on first access. A missing or
		// unknown type name falls back to UNKNOWN.
		String value = json == null ? "" : json.optString(DEVICE_IDENTIFICATION, "");
		if (!value.isEmpty()) {
			loaded = true;
			identification = value;
			try {
				identificationType = DeviceIdentification.DeviceIdentificationType.valueOf(json.optString(DEVICE_IDENTIFICATION_TYPE));
			} catch (Exception e) {
				identificationType = DeviceIdentification.DeviceIdentificationType.UNKNOWN;
			}
		}
	}

	public abstract String getUuid();

	public abstract long getIdObject();

	public abstract String getLabel();

	/**
	 * Keys are per device, for example "device_identification_" followed by the uuid.
	 */
	private String prefKey(String name) {
		return name + "_" + getUuid();
	}

	private void load() {
		if (!loaded) {
			loaded = true;
			identification = CommonsCore.getSharedPreferences().getString(prefKey(DEVICE_IDENTIFICATION), null);
			try {
				// An absent type is read as "", which valueOf rejects, so it becomes UNKNOWN.
				identificationType = DeviceIdentification.DeviceIdentificationType.valueOf(
						CommonsCore.getSharedPreferences().getString(prefKey(DEVICE_IDENTIFICATION_TYPE), ""));
			} catch (Exception e) {
				identificationType = DeviceIdentification.DeviceIdentificationType.UNKNOWN;
			}
		}
	}

	public String getIdentification() {
		load();
		return identification;
	}

	public void setIdentification(DeviceIdentification identification) {
		// Loading before setting keeps a later first access from replacing the new value with the
		// stored one.
		load();
		this.identification = identification == null ? null : identification.getValue();
	}

	public DeviceIdentification.DeviceIdentificationType getIdentificationType() {
		load();
		return identificationType;
	}

	public void setIdentificationType(DeviceIdentification.DeviceIdentificationType identificationType) {
		load();
		this.identificationType = identificationType;
	}

	/** Enregistre l'identifiant de l'appareil. */
	public void save() {
		load();
		CommonsCore.getSharedPreferences().edit()
				.putString(prefKey(DEVICE_IDENTIFICATION), identification)
				.putString(prefKey(DEVICE_IDENTIFICATION_TYPE), identificationType == null ? null : identificationType.name())
				.apply();
	}

	public JSONObject toJSONObject() {
		load();
		JSONObject json = new JSONObject();
		try {
			// A null identification is written as "" and a null type as UNKNOWN, so both keys
			// always hold strings.
			json.put(DEVICE_IDENTIFICATION, identification == null ? "" : identification);
			json.put(DEVICE_IDENTIFICATION_TYPE, identificationType == null ? DeviceIdentification.DeviceIdentificationType.UNKNOWN.name() : identificationType.name());
		} catch (JSONException ignored) {
		}
		return json;
	}
}
