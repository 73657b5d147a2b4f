package fr.zalritia.core.connecteurs.esb2;

import android.database.sqlite.SQLiteDatabase;

import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBEvent;

/**
 * Au lancement d'un profil, vide les files d'échange des messages déjà faits : messages reçus
 * traités (statut 1) et événements déjà envoyés au back office.
 */
public class ClearMessagesProcess {

	public static void execute() {
		SQLiteDatabase db = DatabaseMaster.getInstance().getDatabase();
		if (db == null) {
			return;
		}
		try {
			int received = db.delete("esb_reception_queue", "statut = ?", new String[]{"1"});
			int sent = db.delete(LMBEvent.SQL_TABLE, LMBEvent.DATE_SENT + " IS NOT NULL AND " + LMBEvent.DATE_SENT + " != ''", null);
			Log_Dev.edi.i(ClearMessagesProcess.class, "execute", received + " messages reçus et " + sent + " messages envoyés supprimés");
		} catch (Exception e) {
			Log_Dev.edi.w(ClearMessagesProcess.class, "execute", e.getMessage(), e);
		}
	}
}
