package fr.zalritia.core;

/**
 * Rappel générique d'un résultat asynchrone.
 */
public interface GetResponse<T> {
	void onResponse(T result);
}
