package fr.zalritia.core.internet.httpRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Réponse HTTP : code, texte brut, et son contenu JSON. Un tableau JSON est rangé dans array et
 * aussi sous la clé "data" de body, pour que body ne soit jamais null.
 */
public class HttpResponseNew {

	public int code;
	public String raw;
	public JSONObject body;
	public JSONArray array;
	/** Contenu brut de la réponse (fichier téléchargé). */
	public byte[] bytes;

	public HttpResponseNew(int code, byte[] bytes) {
		this(code, bytes == null ? "" : new String(bytes, java.nio.charset.StandardCharsets.UTF_8));
		this.bytes = bytes;
	}

	public HttpResponseNew(int code, String raw) {
		this.code = code;
		this.raw = raw == null ? "" : raw;
		String trimmed = this.raw.trim();
		try {
			if (trimmed.startsWith("[")) {
				array = new JSONArray(trimmed);
				body = new JSONObject().put("data", array);
			} else if (trimmed.startsWith("{")) {
				body = new JSONObject(trimmed);
			}
		} catch (Exception e) {
			body = null;
		}
		if (body == null) {
			body = new JSONObject();
		}
	}

	@Override
	public String toString() {
		return code + " " + raw;
	}
}
