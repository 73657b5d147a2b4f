package fr.zalritia.core.marketPlace.modules.lyfPay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Identification d'un client LyfPay saisie ou scannée en caisse : numéro de téléphone, ou jeton
 * affiché par l'application du client.
 */
public class LyfPayClientIdentification {

	public enum Type {
		CONSUMER_PHONE_NUMBER,
		CONSUMER_TOKEN
	}

	private final Type type;
	private final String value;

	public LyfPayClientIdentification(String code) {
		this.type = getTypeFromCode(code);
		this.value = normalize(code, type);
	}

	/** Type d'un code lu : téléphone (0612345678, +33612345678) ou jeton (16 caractères ou plus) ; null sinon. */
	public static Type getTypeFromCode(String code) {
		if (code == null) {
			return null;
		}
		String c = code.trim().replace(" ", "");
		if (c.matches("(\\+\\d{11,12})|(0\\d{9})")) {
			return Type.CONSUMER_PHONE_NUMBER;
		}
		if (c.matches("[A-Za-z0-9\\-]{16,}")) {
			return Type.CONSUMER_TOKEN;
		}
		return null;
	}

	private static String normalize(String code, Type type) {
		String c = code == null ? "" : code.trim().replace(" ", "");
		if (type == Type.CONSUMER_PHONE_NUMBER && c.startsWith("0")) {
			return "+33" + c.substring(1);
		}
		return c;
	}

	public Type getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("identificationType", type == null ? "" : type.name());
			json.put("identificationValue", value);
		} catch (JSONException ignored) {
		}
		return json;
	}
}
