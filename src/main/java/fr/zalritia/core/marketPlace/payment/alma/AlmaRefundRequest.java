/*
 * Asks Alma to refund an amount of the payment whose id is in the path. The amount is sent as
 * positive cents, so -30.00 is posted as 3000, and sub-cent fractions are truncated.
 */
package fr.zalritia.core.marketPlace.payment.alma;

import fr.zalritia.core.marketPlace.payment.EcheancesResult;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * Remboursement sur Alma de tout ou partie d'un paiement.
 */
public class AlmaRefundRequest extends AlmaHttpRequest<EcheancesResult.EcheancesListener<AlmaHttpRequest.AlmaResult>> {

	private final BigDecimal amount;

	public AlmaRefundRequest(AlmaConfig config, String paymentId, BigDecimal amount) {
		super(config, "/payments/" + paymentId + "/refund");
		this.amount = amount;
	}

	@Override
	public void execute(EcheancesResult.EcheancesListener<AlmaResult> listener) {
		setResponseListener(getListener(listener));
		JSONObject post = new JSONObject();
		Utils.JSONUtils.put(post, "amount", amount.movePointRight(2).abs().longValue());
		executePost(post.toString());
	}
}
