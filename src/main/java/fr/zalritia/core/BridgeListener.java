package fr.zalritia.core;

import fr.zalritia.core.clientServeur.services.ConnexionError;

/**
 * Reçoit le résultat d'un échange bloquant avec la caisse maître, ou son échec.
 */
public interface BridgeListener {
	void result(Object result);

	void onError(ConnexionError connexionError, Object param);
}
