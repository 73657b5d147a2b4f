package fr.zalritia.core;

import android.content.Context;

import fr.zalritia.core.logger.Log_Dev;

import java.util.ArrayList;
import java.util.List;

/**
 * Remontée des erreurs. Le service de rapports de crash est externe et non embarqué : les
 * exceptions sont écrites dans les logs et gardées en attente jusqu'à send(), qui les vide.
 */
public class CrashlyticsUtils {

	private static final List<Throwable> pending = new ArrayList<>();

	/** Exception créée pour garder la pile d'un état anormal, remontée plus tard. */
	public static class CrashlyticsException extends Exception {
		private String message;

		public CrashlyticsException(String message) {
			super(message);
			this.message = message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		@Override
		public String getMessage() {
			return message;
		}
	}

	public static void initCrashLytics(Context context) {
		Log_Dev.general.d(CrashlyticsUtils.class, "initCrashLytics", "Rapports de crash locaux");
	}

	public static void recordException(Throwable throwable) {
		if (throwable == null) {
			return;
		}
		Log_Dev.general.w(CrashlyticsUtils.class, "recordException", throwable);
		synchronized (pending) {
			pending.add(throwable);
		}
	}

	/** Les exceptions enregistrées depuis le dernier envoi, vidées par l'envoi. */
	public static List<Throwable> send() {
		synchronized (pending) {
			List<Throwable> sent = new ArrayList<>(pending);
			pending.clear();
			Log_Dev.general.i(CrashlyticsUtils.class, "send", sent.size() + " exception(s)");
			return sent;
		}
	}
}
