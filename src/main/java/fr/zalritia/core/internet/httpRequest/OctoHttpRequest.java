/*
 * Sends a validated sale to the Octo service as a POST to API_SALES, using the url and api_key
 * found in the octo module's configuration. postArticleSerials is the only entry point. It reads
 * the module, builds the private request, posts the sale's params as JSON text, and turns the HTTP
 * outcome into a call on OctoServiceListener.
 */
package fr.zalritia.core.internet.httpRequest;

import fr.zalritia.core.marketPlace.modules.LMBModule;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.utils.GetterUtil;

import org.json.JSONObject;

/**
 * Service Octo (suivi des articles par étiquette RFID) : une vente validée y est envoyée avec ses
 * lignes. L'adresse et la clé du service sont dans la configuration du module octo.
 */
public class OctoHttpRequest extends HttpRequestNew {

	public static final String API_SALES = "/sales";

	/**
	 * onDone follows an accepted code. onFail follows a server refusal. onError means the service
	 * could not be reached or is not configured.
	 */
	public interface OctoServiceListener {
		void onDone();

		void onFail();

		void onError();
	}

	private final String apiKey;

	private OctoHttpRequest(JSONObject config, httpResponseListenerNew listener) {
		// The base url comes from the module's config and the prefix is empty, so the request goes
		// to the configured url followed by /sales.
		super(GetterUtil.getString(config, "url"), "", API_SALES, listener);
		this.apiKey = GetterUtil.getString(config, "api_key");
		addAcceptedSuccessCode(201, 202);
		responseInBackground();
	}

	@Override
	protected void buildRequest() {
		// The bearer header is added before super.buildRequest() so that it is part of the request
		// the base class builds.
		addHeader("Authorization", "Bearer " + apiKey);
		super.buildRequest();
	}

	public static void postArticleSerials(LMBVente vente, final OctoServiceListener listener) {
		LMBModule module = LMBModule.getModule(LMBModule.RefModules.octo);
		JSONObject config = module == null ? new JSONObject() : module.getConfig();
		// With no octo module, or a configuration without url, onError is called and no request is
		// sent, the same outcome as being offline.
		if (GetterUtil.getString(config, "url").isEmpty()) {
			listener.onError();
			return;
		}
		new OctoHttpRequest(config, new httpResponseListenerNew() {
			@Override
			public void onFailed(int code, String message) {
				// Offline and timeout report onError. Any other failure code, such as a 500 from
				// the server, reports onFail.
				if (code == CustomHttpErrorCode.NETWORK_OFFLINE.errorCode || code == CustomHttpErrorCode.TIMEOUT.errorCode) {
					listener.onError();
				} else {
					listener.onFail();
				}
			}

			@Override
			public void onSuccess(HttpResponseNew response) {
				listener.onDone();
			}
		}).executePost(new JSONObject(vente.getParams()).toString());
	}
}
