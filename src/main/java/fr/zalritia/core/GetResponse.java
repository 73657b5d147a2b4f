package fr.zalritia.core;

/**
 * Rappel générique d'un résultat asynchrone, et de son échec éventuel.
 */
public interface GetResponse<T> {
	void onResponse(T result);

	/** Échec avec un message ; par défaut il est traité comme un échec sans message. */
	default void onFailed(String errorMessage) {
		onFailed();
	}

	default void onFailed() {
	}
}
