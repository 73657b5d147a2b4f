/*
 * Stand-in for the myPOS Smart SDK (com.mypos.smartsdk.MyPOSAPI): the myPOS terminal app is not
 * here. A print request is kept (getLastBroadcast) and answered with the "printing done"
 * broadcast the app listens for: printer_status 0 when the request carries a non-empty JSON list
 * of commands, -1 otherwise.
 */
package com.mypos.smartsdk;

import android.content.Context;
import android.content.Intent;

public class MyPOSAPI {

    private static Intent lastBroadcast;

    public static void sendExplicitBroadcast(Context context, Intent intent) {
        lastBroadcast = intent;
        if ("com.mypos.action.PRINT".equals(intent.getAction())) {
            int status;
            try {
                status = new org.json.JSONArray(intent.getStringExtra("commands")).length() > 0 ? 0 : -1;
            } catch (Exception e) {
                status = -1;
            }
            Intent done = new Intent("com.mypos.broadcast.PRINTING_DONE");
            done.putExtra("printer_status", status);
            context.sendBroadcast(done);
        }
    }

    public static Intent getLastBroadcast() {
        return lastBroadcast;
    }
}
