package fr.zalritia.core.marketPlace.modules.lyfPay;

import android.content.Context;

import org.json.JSONObject;

/**
 * État d'une opération LyfPay en attente, relu jusqu'à ce qu'elle soit validée ou refusée.
 */
public class LyfPayCreditorPaymentState extends LyfPayPaymentRequest {

	public LyfPayCreditorPaymentState(Context context, String operationUuid, PaymentListener listener) {
		super(context, LyfPayDebitRequest.API + "/" + operationUuid, listener);
	}

	@Override
	protected JSONObject getBody() {
		return new JSONObject();
	}
}
