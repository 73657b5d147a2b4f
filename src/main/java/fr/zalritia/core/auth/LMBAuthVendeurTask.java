package fr.zalritia.core.auth;

import android.content.Context;

import fr.zalritia.core.R;
import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.LMBHttpRequestNew;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.core.internet.api.utils.ApiUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Demande au back office l'état du mot de passe d'un vendeur dont le mot de passe local a expiré.
 * Appel bloquant (à lancer hors du thread principal) : rend un LMBAuthObject, ou un message
 * d'erreur.
 */
public class LMBAuthVendeurTask {

	public static final String API_AUTH_VENDEUR = "/rovercash/vendeurs/auth";
	private static final int TIMEOUT = 30;

	public static Object executeSync(Context context, String login) {
		final Object[] result = new Object[1];
		final CountDownLatch latch = new CountDownLatch(1);
		LMBHttpRequestNew request = new LMBHttpRequestNew(ApiUtil.PrefixApi.WS, API_AUTH_VENDEUR, new httpResponseListenerNew() {
			@Override
			public void onFailed(int code, String message) {
				result[0] = context.getString(R.string.error_server_inaccessible);
				latch.countDown();
			}

			@Override
			public void onSuccess(HttpResponseNew response) {
				result[0] = LMBAuthObject.fromJSON(response.body);
				latch.countDown();
			}
		});
		request.addParams("login", login);
		request.responseInBackground();
		request.executeGet();
		try {
			if (!latch.await(TIMEOUT, TimeUnit.SECONDS)) {
				return context.getString(R.string.error_server_inaccessible);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return context.getString(R.string.error_server_inaccessible);
		}
		return result[0];
	}
}
