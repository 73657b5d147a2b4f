package fr.zalritia.core.clientServeur.services;

/**
 * Causes d'échec d'un échange entre caisses.
 */
public enum ConnexionError {
	/** Le maître n'a pas pu être joint. */
	MASTER_UNREACHABLE,
	/** Aucune réponse du maître dans le délai de l'échange. */
	NO_RESPONSE_FROM_MASTER,
	/** Le maître a refusé ou n'a pas su traiter le message. */
	MASTER_HAD_PROBLEM,
	/** Le maître ne connaît pas cette caisse. */
	PAD_UNREGISTERED,
	/** Un message illisible ou inattendu a été reçu. */
	NOT_EXPECTED_MESSAGE,
	/** Le port d'écoute n'a pas pu être ouvert. */
	LISTENING_FAILED
}
