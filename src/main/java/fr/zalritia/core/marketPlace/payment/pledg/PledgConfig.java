package fr.zalritia.core.marketPlace.payment.pledg;

import fr.zalritia.core.marketPlace.payment.EcheancesConfig;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.ReglementParamsManager;
import fr.zalritia.core.utils.GetterUtil;

import org.json.JSONObject;

/**
 * Paramètres du mode de règlement Pledg : adresse de l'api, identifiant et secret du marchand
 * (signature des requêtes), identifiants de remboursement, pages de retour du client.
 */
public class PledgConfig extends EcheancesConfig {

	public static final String STAGING_URL = "https://staging.back.ecard.pledg.co/api/";

	public PledgConfig(ReglementMode reglementMode) {
		super(reglementMode, ReglementParamsManager.EcheancesParamsManager.Operateur.pledg);
	}

	/** Configuration de test sur l'environnement de recette de Pledg, sans compte marchand. */
	public static PledgConfig mock() {
		ReglementMode mode = new ReglementMode();
		JSONObject config = new JSONObject();
		JSONObject params = new JSONObject();
		try {
			config.put("url", STAGING_URL);
			params.put("config", config);
			params.put("nb_echeances", "[3]");
		} catch (Exception ignored) {
		}
		mode.setData("params", params.toString());
		return new PledgConfig(mode);
	}

	public String getURL() {
		return GetterUtil.getString(configs, "url");
	}

	public String getMerchantUID() {
		return GetterUtil.getString(configs, "merchant_uid");
	}

	public String getSecret() {
		return GetterUtil.getString(configs, "secret");
	}

	public String getLogin() {
		return GetterUtil.getString(configs, "login");
	}

	public String getPassword() {
		return GetterUtil.getString(configs, "password");
	}

	public String getRedirectUrl() {
		return GetterUtil.getString(configs, "redirect_url");
	}

	public String getCancelUrl() {
		return GetterUtil.getString(configs, "cancel_url");
	}
}
