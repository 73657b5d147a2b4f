package fr.zalritia.core.marketPlace.modules.knox;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

/**
 * Mode kiosque : l'appareil verrouillé sur l'application (épinglage de tâche géré par la flotte
 * d'appareils). isActivated dit si ce verrouillage est en place.
 */
public class LMBKioskActivator {

	private static Context context;

	public static void init(Context appContext) {
		context = appContext.getApplicationContext();
	}

	public static boolean isActivated() {
		if (context == null) {
			return false;
		}
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) {
			return false;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_LOCKED;
		}
		return am.isInLockTaskMode();
	}
}
