package fr.zalritia.core.internet.httpRequest;

import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.internet.api.utils.ApiUtil;

/**
 * Requêtes signées vers le serveur de comptes RoverCash (terminaux, sauvegardes, clé NF, ping).
 * Elles sont signées avec l'email du client et l'empreinte MD5 de son mot de passe. L'adresse du
 * serveur est un réglage : la propriété système "rovercash.rc.url" (par défaut aucune, la requête
 * échoue alors en NETWORK_OFFLINE).
 */
public class RCHttpRequestNew extends LMSigninHttpRequest {

	public static final String URL_PROPERTY = "rovercash.rc.url";

	public static String getServerUrl() {
		return System.getProperty(URL_PROPERTY, "");
	}

	public RCHttpRequestNew(String api, httpResponseListenerNew callBack) {
		this(api, RoverCashVariableInstance.ROVERCASH_EMAIL_CLIENT.get(), RoverCashVariableInstance.ROVERCASH_MD5_MDP_CLIENT.get(), callBack);
	}

	public RCHttpRequestNew(String prefix, String api, httpResponseListenerNew callBack) {
		super(getServerUrl(), prefix, api, RoverCashVariableInstance.ROVERCASH_EMAIL_CLIENT.get(), RoverCashVariableInstance.ROVERCASH_MD5_MDP_CLIENT.get(), callBack);
	}

	public RCHttpRequestNew(String api, String email, String md5Mdp, httpResponseListenerNew callBack) {
		super(getServerUrl(), ApiUtil.PrefixApi.API.toString(), api, email == null ? "" : email, md5Mdp, callBack);
	}

	@Override
	protected boolean needSlash() {
		return true;
	}
}
