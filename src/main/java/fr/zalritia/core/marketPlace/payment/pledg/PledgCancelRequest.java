/*
 * Cancels a Pledg purchase through the "purchase_cancel" endpoint, built like a status read. The
 * data from getPost() is signed with the merchant secret, and that token is the only thing sent.
 * The answer is wrapped in a PledgCancelResult.
 */
package fr.zalritia.core.marketPlace.payment.pledg;

import fr.zalritia.core.marketPlace.payment.EcheancesResult;

/**
 * Annulation d'un achat Pledg pas encore payé ; comme la lecture d'état, seule la signature
 * (qui désigne l'achat) est envoyée.
 */
public class PledgCancelRequest extends PledgStatusRequest {

	public static final String api = "purchase_cancel";

	public PledgCancelRequest(PledgConfig config, String purchaseUID) {
		super(config, api, purchaseUID);
	}

	@Override
	public void execute(EcheancesResult.EcheancesListener listener) {
		setResponseListener(getListener(listener));
		// The signature goes out as the "signature" parameter, and the posted body stays empty.
		String signature = PledgHttpRequest.JWT.generateToken(getPost(), config.getSecret());
		addParams("signature", signature);
		executePost("");
	}

	@Override
	public PledgResult createEcheancesResult(int code, Object content, boolean success) {
		return new PledgCancelResult(code, content, success);
	}

	/**
	 * Adds nothing to PledgResult except its own type for cancel answers.
	 */
	public static class PledgCancelResult extends PledgResult {
		public PledgCancelResult(int code, Object content, boolean success) {
			super(code, content, success);
		}
	}
}
