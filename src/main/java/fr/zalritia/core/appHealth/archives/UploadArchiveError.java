package fr.zalritia.core.appHealth.archives;

import android.content.Context;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;

/**
 * Causes d'échec de la génération ou de l'envoi d'une archive, avec leur code (le code de
 * ERROR_SERVER reçoit en plus le code HTTP de la réponse) et leur message.
 */
public enum UploadArchiveError {
	ERROR_ZIPPING_DB(1, R.string.sauvegarde_echec, false),
	ERROR_FILE_UNEXIST(2, R.string.file_not_found, false),
	INTERNET_NOT_AVAILABLE(3, R.string.error_internet_connection, true),
	ERROR_HTTP(4, R.string.echec_connexion, true),
	ERROR_SERVER(5, R.string.sauvegarde_erreur_transfert, false),
	ERROR_LOGIN_MDP(6, R.string.error_server_inaccessible, false),
	ERROR_SET_STATUT_SUCCESS(7, R.string.error_occur, false);

	private final int messageId;
	private final boolean connexion;
	private int codeError;
	private int supportMessage = 0;

	UploadArchiveError(int code, int messageId, boolean connexion) {
		this.codeError = code;
		this.messageId = messageId;
		this.connexion = connexion;
	}

	public int getCodeError() {
		return codeError;
	}

	public void setCodeError(int codeError) {
		this.codeError = codeError;
	}

	/** Message d'aide à ajouter pour ce cas (ressource), 0 s'il n'y en a pas. */
	public void setSupportMessage(int supportMessage) {
		this.supportMessage = supportMessage;
	}

	/** Vrai quand l'échec vient de la connexion. */
	public boolean isConnexion() {
		return connexion;
	}

	public String getDisplayMessage(Context context) {
		String message = CommonsCore.getResourceString(context, messageId);
		if (supportMessage != 0) {
			message += "\n" + CommonsCore.getResourceString(context, supportMessage);
		}
		return message;
	}
}
