package fr.zalritia.core.notifications;

import android.content.Context;
import android.content.Intent;

/**
 * Une notification de l'application avec les écrans qu'elle ouvre : l'écran principal au toucher,
 * et un second, facultatif, par son bouton d'action.
 */
public abstract class NotificationHeaderIntents {

	private final AppNotification notif;

	protected NotificationHeaderIntents(AppNotification notif) {
		this.notif = notif;
	}

	public AppNotification getNotif() {
		return notif;
	}

	public Long getId() {
		return notif.getId();
	}

	public String getLib() {
		return notif.getLib();
	}

	public String getMessage() {
		return notif.getMessage();
	}

	public abstract Intent getMainIntent(Context context);

	/** Écran ouvert par le bouton d'action ; null quand il n'y en a pas. */
	public Intent getSecondIntent(Context context) {
		return null;
	}

	public String getLibAction() {
		return "";
	}
}
