package fr.zalritia.core.clientServeur.devices;

import org.json.JSONObject;

/**
 * Terminal déclaré sur le back office, qui peut être appairé à cette caisse.
 */
public class PadInfos {

	public final String uuid;
	public final String lib;

	public PadInfos(String uuid, String lib) {
		this.uuid = uuid;
		this.lib = lib;
	}

	public static PadInfos fromJSON(JSONObject json) {
		return new PadInfos(json.optString("uuid_lm"), json.optString("lib"));
	}

	@Override
	public String toString() {
		return lib;
	}
}
