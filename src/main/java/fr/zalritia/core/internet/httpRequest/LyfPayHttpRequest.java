package fr.zalritia.core.internet.httpRequest;

import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.marketPlace.modules.ModuleLyfPay;

/**
 * Requêtes à l'api de paiement LyfPay : adresse et clé prises dans la configuration du module.
 */
public class LyfPayHttpRequest extends HttpRequestNew {

	private final String apiKey;

	public LyfPayHttpRequest(String api) {
		this(ModuleLyfPay.get(), api);
	}

	private LyfPayHttpRequest(ModuleLyfPay module, String api) {
		super(module.getUrl(), ApiUtil.PrefixApi.LYF_PAY.toString(), api);
		this.apiKey = module.getApiKey();
		addAcceptedSuccessCode(201, 202);
	}

	@Override
	protected void buildRequest() {
		addHeader("Authorization", "Bearer " + apiKey);
		super.buildRequest();
	}
}
