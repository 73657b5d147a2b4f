package fr.zalritia.core.internet.httpRequest;

/**
 * Réponse d'une HttpRequestNew : onSuccess pour un code accepté, onFailed sinon.
 */
public interface httpResponseListenerNew {
	void onFailed(int code, String message);

	void onSuccess(HttpResponseNew response);
}
