package fr.zalritia.core.marketPlace.modules.lyfPay;

import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.LyfPayHttpRequest;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.core.utils.GetterUtil;

import org.json.JSONObject;

/**
 * Recherche du client LyfPay correspondant à un code (téléphone ou jeton).
 */
public class LyfPayConsumerIdentificationRequest {

	public static final String API = "/consumerIdentifications";

	public interface ConsumerListener {
		void onFound(JSONObject response);

		void onNotFound();
	}

	public void search(String code, final ConsumerListener listener) {
		LyfPayHttpRequest request = new LyfPayHttpRequest(API);
		request.setResponseListener(new httpResponseListenerNew() {
			@Override
			public void onFailed(int code, String message) {
				listener.onNotFound();
			}

			@Override
			public void onSuccess(HttpResponseNew response) {
				if (response.body == null || response.body.length() == 0) {
					listener.onNotFound();
				} else {
					listener.onFound(response.body);
				}
			}
		});
		request.executePost(new LyfPayClientIdentification(code).toJSON().toString());
	}

	/** Référence lisible du client, qui le relie à sa fiche client. */
	public static String getReadableId(JSONObject response) {
		return GetterUtil.getString(GetterUtil.getJson(response, "consumer"), "readableId");
	}

	/** Jeton qui permet de débiter ce client sans nouvelle identification. */
	public static String getPaymentToken(JSONObject response) {
		return GetterUtil.getString(response, "paymentToken");
	}
}
