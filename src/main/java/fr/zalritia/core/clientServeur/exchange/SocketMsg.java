package fr.zalritia.core.clientServeur.exchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Message échangé entre caisses, transmis comme une ligne JSON. type désigne l'échange (sa classe),
 * endPoint le port où l'émetteur attend la réponse ; dans une réponse, endPoint vaut -1 quand le
 * message a été refusé, et body porte alors le code et la référence du refus.
 */
public class SocketMsg {

	public static final String CODE = "code";
	public static final String REF = "ref";

	/** Refus d'un message venant d'une caisse que le maître ne connaît pas. */
	public static class UnregisteredMsg {
		public static final String CODE = "KO";
		public static final String REF = "pad_unregistered";
	}

	private static final String TYPE = "type", END_POINT = "end_point", UUID_DEVICE = "uuid_device", BODY = "body";

	private final String type;
	private final int endPoint;
	private final String uuidDevice;
	private final String body;

	public SocketMsg(String type, int endPoint, String uuidDevice, String body) {
		this.type = type;
		this.endPoint = endPoint;
		this.uuidDevice = uuidDevice;
		this.body = body == null ? "" : body;
	}

	/** Réponse de refus. */
	public static SocketMsg ko(String type, String code, String ref) {
		JSONObject json = new JSONObject();
		try {
			json.put(CODE, code);
			json.put(REF, ref);
		} catch (JSONException ignored) {
		}
		return new SocketMsg(type, -1, null, json.toString());
	}

	public String getType() {
		return type;
	}

	public int getEndPoint() {
		return endPoint;
	}

	public String getUuidDevice() {
		return uuidDevice;
	}

	public String getBody() {
		return body;
	}

	public byte[] toBytes() {
		JSONObject json = new JSONObject();
		try {
			json.put(TYPE, type);
			json.put(END_POINT, endPoint);
			json.put(UUID_DEVICE, uuidDevice == null ? "" : uuidDevice);
			json.put(BODY, body);
		} catch (JSONException ignored) {
		}
		return (json.toString() + "\n").getBytes(StandardCharsets.UTF_8);
	}

	/** Relit une ligne écrite par toBytes ; null si elle n'en est pas une. */
	public static SocketMsg fromString(String line) {
		try {
			JSONObject json = new JSONObject(line.trim());
			return new SocketMsg(json.getString(TYPE), json.getInt(END_POINT), json.optString(UUID_DEVICE), json.optString(BODY));
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String toString() {
		return type + "@" + endPoint + " " + body;
	}
}
