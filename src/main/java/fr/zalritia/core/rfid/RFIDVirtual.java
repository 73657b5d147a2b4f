package fr.zalritia.core.rfid;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lecteur RFID sans matériel : les étiquettes qu'on lui donne par read() sont lues comme celles
 * d'un vrai lecteur, tant qu'il est démarré.
 */
public class RFIDVirtual extends RFIDDevice {

	static final String TYPE = "VIRTUAL";
	private static volatile OnTagRead current;

	@Override
	public String getName() {
		return "Virtuel";
	}

	@Override
	public boolean isPaired() {
		return true;
	}

	@Override
	public boolean connect(OnTagRead onTagRead) {
		current = onTagRead;
		return true;
	}

	@Override
	public void disconnect() {
		current = null;
	}

	/** Fait lire une étiquette au lecteur virtuel ; sans effet s'il n'est pas démarré. */
	public static boolean read(String epc) {
		OnTagRead reader = current;
		if (reader == null) {
			return false;
		}
		reader.onTag(epc);
		return true;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("type", TYPE);
		} catch (JSONException ignored) {
		}
		return json;
	}
}
