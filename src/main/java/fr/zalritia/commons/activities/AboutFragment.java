/*
 * Holds AccessMaintenance, a click listener that counts taps and opens the maintenance activity
 * once TAPS taps fall within DELAY_MS of the first one.
 */
package fr.zalritia.commons.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;

import fr.zalritia.core.appBridge.ActivityBridge;

/**
 * About the app. AccessMaintenance opens the maintenance menu after several quick taps on a view
 * (the logo of the login screen).
 */
public class AboutFragment {

    public static class AccessMaintenance implements View.OnClickListener {

        static final int TAPS = 5;
        static final long DELAY_MS = 3000;

        private final Activity activity;
        private int taps = 0;
        private long firstTap = 0;

        public AccessMaintenance(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            long now = SystemClock.elapsedRealtime();
            // Starts a new series when the gap since the first tap exceeds DELAY_MS. Taps at 0,
            // 0.5, 1, 1.5 and 2 s reach five and open the screen; a fifth tap at 3.2 s would
            // instead restart the count at one.
            if (taps == 0 || now - firstTap > DELAY_MS) {
                taps = 0;
                firstTap = now;
            }
            taps++;
            if (taps >= TAPS) {
                // The count is reset before the activity starts, so a sixth quick tap begins a new
                // series instead of opening the screen again.
                taps = 0;
                activity.startActivity(new Intent(activity, ActivityBridge.getInstance().getMaintenanceActivity()));
            }
        }
    }
}
