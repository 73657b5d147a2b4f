/*
 * Reads Alma's base URL and merchant key from the settings held by EcheancesConfig for the alma
 * operator. AlmaHttpRequest builds every Alma call on getURL() and authenticates it with
 * getApiKey(). Refunds go through AlmaRefundRequest.
 */
package fr.zalritia.core.marketPlace.payment.alma;

import android.content.Context;

import fr.zalritia.core.R;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.marketPlace.payment.EcheancesConfig;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.ReglementParamsManager;
import fr.zalritia.core.model.payment.reglements.ReglementEcheances;
import fr.zalritia.core.utils.GetterUtil;

/**
 * Paramètres du mode de règlement Alma : adresse de l'api et clé du marchand.
 */
public class AlmaConfig extends EcheancesConfig {

	private static final String URL = "url";
	private static final String API_KEY = "api_key";

	public AlmaConfig(ReglementMode reglementMode) {
		super(reglementMode, ReglementParamsManager.EcheancesParamsManager.Operateur.alma);
	}

	public String getURL() {
		return GetterUtil.getString(configs, URL);
	}

	public String getApiKey() {
		return GetterUtil.getString(configs, API_KEY);
	}

	/** Rembourse sur Alma le paiement d'origine du règlement. */
	@Override
	public void processRefund(Context context, ReglementEcheances reglementBase, RefundListener refundListener) {
		// The Alma payment id is taken from the settlement's extras under "id". When there are no
		// extras, null is passed to the getter.
		String paymentId = GetterUtil.getString(reglementBase.getExtras() == null ? null : reglementBase.getExtras().get("id"));
		// The amount is made positive, so a -50.00 settlement refunds 50.00.
		new AlmaRefundRequest(this, paymentId, reglementBase.getAmount().abs()).execute(result -> {
			if (result.success) {
				refundListener.onSuccess();
			} else {
				String message = result.getTranslatedError(context);
				// getTranslatedError gives a message only for 401, 403 and codes of 500 and up.
				// Every other failure falls back to the generic error string.
				refundListener.onError(message != null ? message : CommonsCore.getResourceString(context, R.string.error_occur));
			}
		});
	}
}
