package fr.zalritia.core.connecteurs.esb2.factory;

import fr.zalritia.core.connecteurs.esb2.LMBMessageResult;

import org.json.JSONObject;

/**
 * Traite les messages d'un type d'objet. Le dispatcher appelle la méthode qui porte le nom de
 * l'action du message ("article.update" appelle update) avec le contenu du message.
 */
public interface LMBFactory<T> {

	/** Par défaut une mise à jour ne change rien. */
	default LMBMessageResult update(JSONObject data) {
		return null;
	}

	/** Par défaut une suppression ne change rien. */
	default LMBMessageResult delete(JSONObject data) {
		return null;
	}

	default LMBMessageResult create(JSONObject data) {
		return update(data);
	}
}
