/*
 * Opens an address through an ACTION_VIEW intent and logs, instead of throwing, when no app can
 * handle it.
 */
package fr.zalritia.core.internet;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import fr.zalritia.core.logger.Log_Dev;

/**
 * Ouvre une adresse dans le navigateur de l'appareil.
 */
public class BrowserOpener {

	public static void openToUri(Context context, String uri) {
		if (uri == null) {
			return;
		}
		String url = uri.startsWith("http://") || uri.startsWith("https://") ? uri : "https://" + uri;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log_Dev.general.w(BrowserOpener.class, "openToUri", "Aucun navigateur pour " + url);
		}
	}
}
