/*
 * Posts an amount and an installment count to the eligibility endpoint, with the client's e-mail
 * when a client is set. The answer, either an object or an array whose first object is used, is
 * turned into an AlmaResult. That result holds an eligible flag and one Echeance per entry of the
 * payment plan, with amounts converted from cents.
 */
package fr.zalritia.core.marketPlace.payment.alma;

import fr.zalritia.core.marketPlace.payment.Echeance;
import fr.zalritia.core.marketPlace.payment.EcheancesResult;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Demande à Alma si un montant peut être payé en n fois, et son échéancier.
 */
public class AlmaEligibilityRequest extends AlmaHttpRequest<EcheancesResult.EcheancesListener> {

	private final BigDecimal amount;
	private final int nbEcheances;
	/**
	 * Optional: it must be set before execute() to be sent.
	 */
	private Client client;

	public AlmaEligibilityRequest(AlmaConfig config, BigDecimal amount, int nbEcheances) {
		super(config, "/payments/eligibility");
		this.amount = amount;
		this.nbEcheances = nbEcheances;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	@Override
	public void execute(EcheancesResult.EcheancesListener listener) {
		setResponseListener(getListener(listener));
		JSONObject payment = new JSONObject();
		// 150.00 is sent as 15000 cents, and any fraction below a cent is truncated.
		Utils.JSONUtils.put(payment, "purchase_amount", amount.movePointRight(2).longValue());
		Utils.JSONUtils.put(payment, "installments_count", nbEcheances);
		JSONObject post = new JSONObject();
		Utils.JSONUtils.put(post, "payment", payment);
		if (client != null) {
			JSONObject customer = new JSONObject();
			Utils.JSONUtils.put(customer, "email", client.getMail());
			Utils.JSONUtils.put(post, "customer", customer);
		}
		executePost(post.toString());
	}

	@Override
	public EcheancesResult createEcheancesResult(int code, Object json, boolean success) {
		// With an empty array, optJSONObject(0) gives null, so no eligibility data is read.
		AlmaResult result = new AlmaResult(code, json instanceof JSONArray ? ((JSONArray) json).optJSONObject(0) : json, success);
		if (result.result != null) {
			// A missing "eligible" key counts as not eligible.
			result.eligible = result.result.optBoolean("eligible", false);
			JSONArray plan = result.result.optJSONArray("payment_plan");
			// A missing plan leaves the list of installments empty.
			for (int i = 0; plan != null && i < plan.length(); i++) {
				JSONObject item = plan.optJSONObject(i);
				Echeance echeance = new Echeance() {
				};
				echeance.date = EcheancesResult.date(item.optLong("due_date"));
				echeance.purchase = cents(item.optLong("purchase_amount"));
				echeance.fee = cents(item.optLong("customer_fee"));
				echeance.interest = cents(item.optLong("customer_interest"));
				// Without "total_amount", the total is the sum of its parts: purchase 5000, fee
				// 150 and interest 0 give 5150, which is 51.50.
				echeance.total = cents(item.optLong("total_amount", item.optLong("purchase_amount") + item.optLong("customer_fee") + item.optLong("customer_interest")));
				result.echeances.add(echeance);
			}
		}
		return result;
	}

	/**
	 * Turns cents into units: 5150 becomes 51.50.
	 */
	private static BigDecimal cents(long value) {
		return BigDecimal.valueOf(value).movePointLeft(2);
	}
}
