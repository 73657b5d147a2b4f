/*
 * Posts a LyfPay refund of the transaction named by its uuid, for example the one given to
 * onValidated. The amount goes out as absolute cents, and the currency defaults to EUR when no
 * devise is given. The answer is dispatched by status like any payment.
 */
package fr.zalritia.core.marketPlace.modules.lyfPay;

import android.content.Context;

import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * Remboursement de tout ou partie d'une transaction LyfPay.
 */
public class LyfPayRefundRequest extends LyfPayPaymentRequest {

	public static final String API = "/refunds";

	private final String reference;
	private final String transactionUuid;
	private final BigDecimal amount;
	private final LMBDevise devise;

	public LyfPayRefundRequest(Context context, String reference, String transactionUuid, BigDecimal amount, LMBDevise devise, PaymentListener listener) {
		super(context, API, listener);
		this.reference = reference;
		this.transactionUuid = transactionUuid;
		this.amount = amount;
		this.devise = devise;
	}

	@Override
	protected JSONObject getBody() {
		JSONObject body = new JSONObject();
		Utils.JSONUtils.put(body, "transactionUuid", transactionUuid);
		// A negative refund amount such as -8.50 is sent as 850.
		Utils.JSONUtils.put(body, "amount", cents(amount));
		Utils.JSONUtils.put(body, "currency", devise == null ? "EUR" : devise.getAbrev());
		Utils.JSONUtils.put(body, "externalReference", reference);
		return body;
	}
}
