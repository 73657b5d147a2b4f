/*
 * Builds the body of a LyfPay debit: the creditor is the point of sale whose id comes from the
 * module configuration, and the debtor is the identified client. Sending the request and reading
 * its status come from LyfPayPaymentRequest, which posts this body on execute().
 */
package fr.zalritia.core.marketPlace.modules.lyfPay;

import android.content.Context;

import fr.zalritia.core.marketPlace.modules.ModuleLyfPay;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * Débit d'un client LyfPay identifié, pour un montant, au point de vente du module.
 */
public class LyfPayDebitRequest extends LyfPayPaymentRequest {

	/**
	 * LyfPayCreditorPaymentState also uses this path, followed by "/" and an operation uuid, to
	 * read the state of a pending debit.
	 */
	public static final String API = "/paymentRequests";

	private final String reference;
	private final LyfPayClientIdentification identification;
	private final BigDecimal amount;
	private final LMBDevise devise;

	public LyfPayDebitRequest(Context context, String reference, LyfPayClientIdentification identification, BigDecimal amount, LMBDevise devise, PaymentListener listener) {
		super(context, API, listener);
		this.reference = reference;
		this.identification = identification;
		this.amount = amount;
		this.devise = devise;
	}

	@Override
	protected JSONObject getBody() {
		JSONObject body = new JSONObject();
		JSONObject creditor = new JSONObject();
		Utils.JSONUtils.put(creditor, "identificationType", "POS_ID");
		Utils.JSONUtils.put(creditor, "identificationValue", ModuleLyfPay.get().getPosId());
		Utils.JSONUtils.put(body, "amount", cents(amount));
		Utils.JSONUtils.put(body, "currency", devise == null ? "EUR" : devise.getAbrev());
		Utils.JSONUtils.put(body, "creditor", creditor);
		// With no identification the debtor is an empty object. Otherwise it holds the type name
		// and the value, so a phone read as 0612345678 is sent as +33612345678.
		Utils.JSONUtils.put(body, "debtor", identification == null ? new JSONObject() : identification.toJSON());
		Utils.JSONUtils.put(body, "externalReference", reference);
		return body;
	}
}
