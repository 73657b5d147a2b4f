package fr.zalritia.core.connecteurs.esb2;

import fr.zalritia.core.model.LMBMetaModel;

/**
 * Résultat du traitement d'un message reçu : l'objet à écrire (INSERT_OR_UPDATE) ou à supprimer
 * (DELETED) en base, ou seulement une action à lancer (OTHER). L'action donnée par
 * setMessageTraited est lancée une fois le résultat appliqué.
 */
public class LMBMessageResult {

	public enum MessageResultType {
		INSERT_OR_UPDATE,
		DELETED,
		OTHER
	}

	private final MessageResultType messageResultType;
	private final LMBMetaModel model;
	private Runnable onMessageTraited;

	public LMBMessageResult(MessageResultType messageResultType, LMBMetaModel model) {
		this.messageResultType = messageResultType;
		this.model = model;
	}

	public MessageResultType getMessageResultType() {
		return messageResultType;
	}

	public LMBMetaModel getModel() {
		return model;
	}

	public void setMessageTraited(Runnable onMessageTraited) {
		this.onMessageTraited = onMessageTraited;
	}

	/** Lance l'action donnée par setMessageTraited, s'il y en a une. */
	public void onMessageTraited() {
		if (onMessageTraited != null) {
			onMessageTraited.run();
		}
	}
}
