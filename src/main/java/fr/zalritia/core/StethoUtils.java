package fr.zalritia.core;

import android.app.Application;

import fr.zalritia.core.logger.Log_Dev;

/**
 * Point d'accroche de l'outil d'inspection de debug. Cet outil externe n'est pas embarqué : install
 * ne fait que le noter dans les logs.
 */
public class StethoUtils {
	public static void install(Application application) {
		Log_Dev.general.d(StethoUtils.class, "install", "Inspection de debug non embarquée");
	}
}
