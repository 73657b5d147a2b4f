package fr.zalritia.core.sending;

import android.app.Activity;

import fr.zalritia.core.connecteurs.esb2.push.LMBPushMessagesDaemon;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.profile.RoverCashProfile;



/**
 * Envoi immédiat au back office de tout ce qui attend dans la file d'émission du profil : le
 * daemon d'envoi est lancé, et la fin est signalée quand la file est vide (échec si elle ne se
 * vide plus).
 */
public class LMBSendingDataProcess {

	public interface OnSendingDataProgress {
		void onTaskEnded();

		void onTaskFailed();
	}

	private static final int CHECK_DELAY = 1000;
	private static final int MAX_CHECKS = 60;

	private final Activity activity;
	private final RoverCashProfile profile;
	private OnSendingDataProgress listener;

	public LMBSendingDataProcess(Activity activity, RoverCashProfile profile) {
		this.activity = activity;
		this.profile = profile;
	}

	public void setOnSendingDataProgress(OnSendingDataProgress listener) {
		this.listener = listener;
	}

	private static long pending() {
		return QueryExecutor.getCountOf(LMBEvent.SQL_TABLE, LMBEvent.DATE_SENT + " IS NULL OR " + LMBEvent.DATE_SENT + " = ''");
	}

	public void execute() {
		new LMBPushMessagesDaemon().start();
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean done = false;
				for (int i = 0; i < MAX_CHECKS && !done; i++) {
					done = pending() == 0;
					if (!done) {
						try {
							Thread.sleep(CHECK_DELAY);
						} catch (InterruptedException e) {
							break;
						}
					}
				}
				final boolean success = done;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (listener == null) return;
						if (success) listener.onTaskEnded();
						else listener.onTaskFailed();
					}
				});
			}
		}, "LMBSendingDataProcess").start();
	}
}
