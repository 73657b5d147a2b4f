package fr.zalritia.core.marketPlace.modules;

import fr.zalritia.core.marketPlace.ModulesHolder;
import fr.zalritia.core.utils.GetterUtil;

import org.json.JSONObject;

/**
 * Module de paiement LyfPay : adresse de l'api, point de vente et clé, et si l'identification des
 * clients LyfPay est gérée.
 */
public class ModuleLyfPay {

	public static final String URL = "url";
	public static final String POS_ID = "pos_id";
	public static final String API_KEY = "api_key";
	public static final String GESTION_CLIENT = "gestion_client";

	private final JSONObject config;

	private ModuleLyfPay(JSONObject config) {
		this.config = config;
	}

	/** La configuration du module (vide quand il n'est pas installé). */
	public static ModuleLyfPay get() {
		LMBModule module = LMBModule.getModule(LMBModule.RefModules.lyfpay);
		return new ModuleLyfPay(module == null ? new JSONObject() : module.getConfig());
	}

	public static boolean isActif() {
		return ModulesHolder.isActif(LMBModule.RefModules.lyfpay);
	}

	public static boolean gestionClient() {
		return GetterUtil.getBoolean(get().config, GESTION_CLIENT);
	}

	public String getUrl() {
		return GetterUtil.getString(config, URL);
	}

	public String getPosId() {
		return GetterUtil.getString(config, POS_ID);
	}

	public String getApiKey() {
		return GetterUtil.getString(config, API_KEY);
	}
}
