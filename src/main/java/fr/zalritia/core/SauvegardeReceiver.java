/*
 * Registers a broadcast receiver for the SAUVEGARDE action on the application context, and its
 * onReceive only logs that something arrived.
 */
package fr.zalritia.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import fr.zalritia.core.logger.Log_Dev;

public class SauvegardeReceiver extends BroadcastReceiver {

    private static SauvegardeReceiver receiver;
    private static volatile boolean receiversRegistered = false;

    public static void registerReceivers(Context con) {
        Context appCon = con.getApplicationContext();
        // Each call creates a new receiver and overwrites the static one, so unregisterReceivers
        // can remove only the latest.
        receiver = new SauvegardeReceiver();
        IntentFilter locationChangeFilter = new IntentFilter();
        locationChangeFilter.addAction("fr.zalritia.rovercash.action.SAUVEGARDE");
        // From API 33 the overload with RECEIVER_EXPORTED is used, so other apps can send this
        // action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appCon.registerReceiver(receiver, locationChangeFilter, Context.RECEIVER_EXPORTED /* SDK 33 */);
        } else {
            appCon.registerReceiver(receiver, locationChangeFilter);
        }
    }

    public static void unregisterReceivers(Context con) {
        Context appCon = con.getApplicationContext();
        try {
            appCon.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            e.getMessage();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log_Dev.general.i(getClass(), "onReceive", "something received");

    }


}
