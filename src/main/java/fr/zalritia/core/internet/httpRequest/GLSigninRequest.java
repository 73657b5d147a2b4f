/*
 * Base of requests to the GL server. It adds a Basic Authorization header built from the
 * configured GL login and password, a JSON content type, and an optional URL tail placed before
 * the query string.
 */
package fr.zalritia.core.internet.httpRequest;

import fr.zalritia.core.config.variable.datas.ConfigAPK;
import fr.zalritia.core.config.variable.datas.ConfigAPK.TimeoutConfig.TimeoutKey;

import qz.Base64;

/**
 * Requêtes vers les services GL : authentification Basic avec l'identifiant et le mot de passe du
 * serveur GL configuré, timeout lu dans la config selon getKey().
 */
public abstract class GLSigninRequest extends HttpRequestNew {

	private String finishURL = "";

	public GLSigninRequest(String serverIP, String api, String prefixApi, httpResponseListenerNew responseListener) {
		super(serverIP, prefixApi, api, responseListener);
		TimeoutKey key = getKey();
		if (key != null) {
			// A null key leaves the timeouts at zero, so the shared client's own values apply.
			setTimeouts(ConfigAPK.getTimeout(key));
		}
	}

	public abstract TimeoutKey getKey();

	public GLSigninRequest addFinishURL(String finishURL) {
		if (finishURL != null) {
			this.finishURL += finishURL;
		}
		return this;
	}

	public String getFinishURL() {
		return finishURL;
	}

	@Override
	protected void buildRequest() {
		ConfigAPK.ServeurConfig config = ConfigAPK.getServeurConfig(ConfigAPK.Key.serveur_gl);
		String login = config == null ? "" : config.getLOGIN();
		String password = config == null ? "" : config.getPASSWORD();
		addHeader("Authorization", "Basic " + Base64.encodeBytes((login + ":" + password).getBytes()));
		addHeader("Content-Type", "application/json");
		// Added after url + prefixApi + api and before super.buildRequest appends the query
		// string. For example, api "/stock" with tail "/12" and param a=1 gives
		// ".../stock/12?a=1".
		finalUrl += finishURL;
		super.buildRequest();
	}
}
