/*
 * Asks Pledg to simulate a payment schedule for an amount and turns the answer into a list of
 * installments. execute wraps the caller's listener with getListener and posts the merchant id and
 * the amount in cents to the simulate endpoint. Each response becomes a PledgEligilityResult,
 * which reads the schedule array into Echeance objects and marks the amount eligible when at least
 * one installment was read.
 */
package fr.zalritia.core.marketPlace.payment.pledg;

import fr.zalritia.core.marketPlace.payment.Echeance;
import fr.zalritia.core.marketPlace.payment.EcheancesResult;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Simulation Pledg d'un montant : s'il est finançable, et l'échéancier proposé.
 */
public class PledgEligiblityRequest extends PledgHttpRequest<EcheancesResult.EcheancesListener> {

	public static final String api = "users/me/payment_schedule/simulate";
	private final BigDecimal amount;

	public PledgEligiblityRequest(PledgConfig config, BigDecimal amount) {
		super(config, api);
		this.amount = amount;
	}

	@Override
	public void execute(EcheancesResult.EcheancesListener listener) {
		setResponseListener(getListener(listener));
		JSONObject post = new JSONObject();
		Utils.JSONUtils.put(post, "merchant_uid", config.getMerchantUID());
		// The amount is converted to cents by shifting two places and truncating, so 49.90 gives
		// 4990 and 12.345 gives 1234.
		Utils.JSONUtils.put(post, "amount_cents", amount.movePointRight(2).longValue());
		executePost(post.toString());
	}

	@Override
	public PledgResult createEcheancesResult(int code, Object content, boolean success) {
		return new PledgEligilityResult(code, content, success);
	}

	public static class PledgEligilityResult extends PledgResult {

		private static final SimpleDateFormat DATE = new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE);

		public PledgEligilityResult(int code, Object content, boolean success) {
			super(code, content, success);
			if (result == null) {
				return;
			}
			// The schedule may come under either name, and the upper-case one is tried first; when
			// neither is present the loop reads nothing and eligible ends false.
			JSONArray schedule = result.optJSONArray("INSTALLMENT");
			if (schedule == null) {
				schedule = result.optJSONArray("payment_schedule");
			}
			for (int i = 0; schedule != null && i < schedule.length(); i++) {
				JSONObject item = schedule.optJSONObject(i);
				if (item == null) continue;
				Echeance echeance = new Echeance() {
				};
				try {
					// A missing or unparsable date is ignored, so the installment keeps whatever
					// date Echeance starts with.
					echeance.date = DATE.parse(item.optString("payment_date"));
				} catch (Exception ignored) {
				}
				// Amounts and fees both arrive in cents: 2500 and 75 give 25.00 plus 0.75, so the
				// total is 25.75.
				echeance.purchase = BigDecimal.valueOf(item.optLong("amount_cents")).movePointLeft(2);
				echeance.fee = BigDecimal.valueOf(item.optLong("fees")).movePointLeft(2);
				echeance.interest = BigDecimal.ZERO;
				echeance.total = echeance.purchase.add(echeance.fee);
				echeances.add(echeance);
			}
			eligible = !echeances.isEmpty();
		}
	}
}
