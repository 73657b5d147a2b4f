/*
 * Base of the LyfPay payment operations. The constructor installs a single response listener: an
 * HTTP failure becomes onFailed with its message, and a success is routed by the body's "status"
 * field. Subclasses only supply getBody(), which execute() posts.
 */
package fr.zalritia.core.marketPlace.modules.lyfPay;

import android.content.Context;

import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.LyfPayHttpRequest;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.JsonUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Requête de paiement LyfPay, dont la réponse donne l'état de l'opération : validée, refusée, ou
 * en attente (le client doit confirmer sur son téléphone).
 */
public abstract class LyfPayPaymentRequest extends LyfPayHttpRequest {

	public interface PaymentListener {
		void onFailed(String message);

		void onPending(String operationUuid);

		void onRefused();

		void onValidated(String transactionUuid, HashMap<String, Object> extras);
	}

	protected final Context context;

	/**
	 * The listener is captured by the response handler and called on every answer, so it must not
	 * be null.
	 */
	protected LyfPayPaymentRequest(Context context, String api, final PaymentListener listener) {
		super(api);
		this.context = context;
		setResponseListener(new httpResponseListenerNew() {
			@Override
			public void onFailed(int code, String message) {
				listener.onFailed(message);
			}

			@Override
			public void onSuccess(HttpResponseNew response) {
				dispatch(response.body, listener);
			}
		});
	}

	/**
	 * For "VALIDATED", the transaction id falls back to "uuid" when "transactionUuid" is absent,
	 * and all body fields are copied into the extras map. For "PENDING" or "WAITING", the
	 * operation uuid is handed on so its state can be read again. Any status not listed ends in
	 * onFailed with the raw JSON.
	 */
	static void dispatch(JSONObject body, PaymentListener listener) {
		String status = GetterUtil.getString(body, "status");
		String uuid = GetterUtil.getString(body, "uuid");
		switch (status) {
			case "VALIDATED":
				listener.onValidated(GetterUtil.getString(body, "transactionUuid", uuid), new HashMap<>(JsonUtils.jsonToMap(body)));
				break;
			case "PENDING":
			case "WAITING":
				listener.onPending(uuid);
				break;
			case "REFUSED":
			case "CANCELED":
			case "CANCELLED":
				listener.onRefused();
				break;
			default:
				listener.onFailed(body == null ? "" : body.toString());
				break;
		}
	}

	/** Corps de la requête. */
	protected abstract JSONObject getBody();

	/**
	 * The body is built only at this point, so values read from the module configuration are the
	 * current ones.
	 */
	public void execute() {
		executePost(getBody().toString());
	}

	/** Montant en centimes. */
	protected static long cents(java.math.BigDecimal amount) {
		// The sign is dropped and the fraction truncated: -12.34 gives 1234, and 12.345 gives
		// 1234.
		return amount.movePointRight(2).abs().longValue();
	}
}
