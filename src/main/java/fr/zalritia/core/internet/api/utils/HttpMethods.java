/*
 * Fixed set of four HTTP methods; each one knows whether it carries a body and hashes that body
 * with MD5 for signing.
 */
package fr.zalritia.core.internet.api.utils;

import fr.zalritia.core.auth.EncodeUtils;

/**
 * Méthodes HTTP des requêtes. Le corps signé est l'empreinte MD5 du corps envoyé (vide en GET/DELETE).
 */
public class HttpMethods {

	public static final OkMethod GET = new OkMethod("GET", false);
	public static final OkMethod POST = new OkMethod("POST", true);
	public static final OkMethod PUT = new OkMethod("PUT", true);
	public static final OkMethod DELETE = new OkMethod("DELETE", false);

	public static class OkMethod {
		private final String name;
		private final boolean hasBody;

		private OkMethod(String name, boolean hasBody) {
			this.name = name;
			this.hasBody = hasBody;
		}

		public boolean hasBody() {
			return hasBody;
		}

		public String md5Body(String body) {
			// A method without a body always hashes the empty string, even when a body is given,
			// and a null body also hashes as empty.
			return EncodeUtils.inMD5(hasBody && body != null ? body : "");
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
