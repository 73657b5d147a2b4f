/*
 * Broadcast receiver that, for any intent it receives, logs the receipt and clears the current
 * seller by setting it to null in VendeurHolder.
 */
package fr.zalritia.rovercash.gl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;

public class SSO_SignOutReceiver extends BroadcastReceiver {
    public SSO_SignOutReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log_Dev.general.i(getClass(), "onReceive", "something received");
        VendeurHolder.getInstance().setCurrentVendeur(null);
    }
}
