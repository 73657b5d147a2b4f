package fr.zalritia.core.sending;

import android.os.Handler;
import android.os.Looper;

import fr.zalritia.core.ThreadPoolsManager;
import fr.zalritia.core.appHealth.archives.backup.SaveManager;
import fr.zalritia.core.logger.Log_Dev;

/**
 * Sauvegarde automatique quotidienne : à chaque appel, le gestionnaire des sauvegardes décide s'il
 * faut en programmer, générer ou envoyer une (au plus une par jour), puis l'écran des sauvegardes
 * est prévenu.
 */
public class AutoSave24h {

	private static Runnable listener;

	public static void setListener(Runnable listener) {
		AutoSave24h.listener = listener;
	}

	public static void startAutoSave() {
		ThreadPoolsManager.SAFE_THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					SaveManager.getInstance().checkArchive();
				} catch (Exception e) {
					Log_Dev.sauvegarde.w(AutoSave24h.class, "startAutoSave", e.getMessage(), e);
				}
				final Runnable l = listener;
				if (l != null) {
					new Handler(Looper.getMainLooper()).post(l);
				}
			}
		});
	}
}
