/*
 * Background job service whose queued work does nothing. Its role is on task removal: it records
 * the fiscal journal's shutdown events when legislation is active and a profile is loaded, then
 * stops itself.
 */
package fr.zalritia.core.services;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import fr.zalritia.core.nf525.Legislation;
import fr.zalritia.core.nf525.modele.fr.jet.JetNF;
import fr.zalritia.core.nf525.modele.fr.jet.NFEvenement;
import fr.zalritia.core.profile.ProfileHolder;

public class RoverCashService extends JobIntentService {

    public static final int JOB_ID = 1;

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, RoverCashService.class, JOB_ID, intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returning START_NOT_STICKY tells the system not to recreate the service after it is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    protected void onHandleWork(Intent intent) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (Legislation.isActive() && ProfileHolder.getInstance().getActiveProfile() != null) {
            // A demo profile first records the end of its special function, so the stop event is
            // recorded last.
            if (ProfileHolder.getInstance().getActiveProfile().isDemo()) {
                JetNF.tracer(NFEvenement.FIN_FONCTION_SPECIALE);
            }
            JetNF.tracer(NFEvenement.ARRET_APPLICATION);
        }
        this.stopSelf();
    }
}
