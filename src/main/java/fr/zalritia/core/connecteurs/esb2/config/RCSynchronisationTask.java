package fr.zalritia.core.connecteurs.esb2.config;

import android.os.AsyncTask;

import fr.zalritia.core.connecteurs.ConnecteurManager;
import fr.zalritia.core.connecteurs.esb2.LMBDaemonManager;
import fr.zalritia.core.logger.Log_Dev;

/**
 * Dernière étape du passage d'un compte RoverCash sur le back office : le connecteur du profil
 * devenu LMB est installé et ses daemons démarrent (réception et envoi des messages), puis le
 * listener est prévenu.
 */
public class RCSynchronisationTask extends AsyncTask<Void, Void, Boolean> {

	public interface OnDataSendingTask {
		void onSuccess();
	}

	private final OnDataSendingTask listener;

	public RCSynchronisationTask(OnDataSendingTask listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... voids) {
		try {
			ConnecteurManager.init(new LMBDaemonManager());
			return true;
		} catch (Exception e) {
			Log_Dev.edi.w(RCSynchronisationTask.class, "doInBackground", e.getMessage(), e);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (success && listener != null) {
			listener.onSuccess();
		}
	}
}
