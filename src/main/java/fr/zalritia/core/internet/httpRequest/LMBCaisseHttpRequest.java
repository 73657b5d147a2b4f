package fr.zalritia.core.internet.httpRequest;

import android.content.Context;

import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.model.LMBEventMaker;

import org.json.JSONObject;

/**
 * Requêtes sur un tiroir-caisse du back office : /comptabilite/tiroircaisses/{id}{suffixe}
 * (contenu, contrôle, apport, prélèvement).
 */
public class LMBCaisseHttpRequest extends LMBHttpRequestNew {

	public LMBCaisseHttpRequest(String suffixApi, Long tiroirId, httpResponseListenerNew listener) {
		super(ApiUtil.PrefixApi.WS, ApiUtil.APIs.CAISSE + "/" + tiroirId + suffixApi, listener);
		addAcceptedSuccessCode(201);
	}

	/** Envoie l'objet (opération ou contrôle de caisse) avec ses paramètres. */
	public void executePost(LMBEventMaker maker) {
		executePost(new JSONObject(maker.getParams()).toString(), false);
	}

	/** Message à montrer pour un échec : absence de réseau, ou le message du serveur. */
	public static String getMessage(Context context, int code, String message) {
		return HttpRequestBaseTierce.getMessageForError(context, code, message);
	}
}
