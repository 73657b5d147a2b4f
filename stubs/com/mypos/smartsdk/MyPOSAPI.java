/*
 * Stand-in for the myPOS Smart SDK (com.mypos.smartsdk.MyPOSAPI): the myPOS terminal app is not
 * here. A print request is kept (getLastBroadcast) and answered with the "printing done"
 * broadcast the app listens for.
 */
package com.mypos.smartsdk;

import android.content.Context;
import android.content.Intent;

public class MyPOSAPI {

    private static Intent lastBroadcast;

    public static void sendExplicitBroadcast(Context context, Intent intent) {
        lastBroadcast = intent;
        if ("com.mypos.action.PRINT".equals(intent.getAction())) {
            Intent done = new Intent("com.mypos.broadcast.PRINTING_DONE");
            done.putExtra("status", 0);
            context.sendBroadcast(done);
        }
    }

    public static Intent getLastBroadcast() {
        return lastBroadcast;
    }
}
