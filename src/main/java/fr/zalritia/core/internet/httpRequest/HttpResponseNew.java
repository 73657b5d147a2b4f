package fr.zalritia.core.internet.httpRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Réponse HTTP : code, texte brut, et son contenu JSON : un objet dans body, un tableau dans array
 * (body est alors null). Une réponse vide ou qui n'est pas du JSON donne un body vide.
 */
public class HttpResponseNew {

	public int code;
	public String string;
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
		this.string = raw == null ? "" : raw;
		String trimmed = this.string.trim();
		try {
			if (trimmed.startsWith("[")) {
				array = new JSONArray(trimmed);
				return;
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

	/** Le tableau de la réponse, ou celui de sa clé "data" ; null s'il n'y en a pas. */
	public JSONArray getDataArray() {
		return array != null ? array : body == null ? null : body.optJSONArray("data");
	}

	@Override
	public String toString() {
		return code + " " + string;
	}
}
