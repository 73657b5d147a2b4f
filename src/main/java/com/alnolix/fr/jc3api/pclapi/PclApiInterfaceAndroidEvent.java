/*
 * Answers the parent class's link check from a cached flag, without querying the PCL service on
 * each check. Broadcasts that the PCL service sends when its state changes keep that flag current.
 * The first check registers the receiver, and later checks only read the flag. Until a state
 * broadcast arrives the flag keeps its default of false.
 */
package com.alnolix.fr.jc3api.pclapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alnolix.fr.jc3api.JC3ApiInterface;
import com.alnolix.fr.jc3api.JC3ApiParams;

import org.apache.log4j.Logger;

/**
 * PCL on Android, following the link state that the PCL service broadcasts.
 */
public class PclApiInterfaceAndroidEvent extends PclApiInterfaceAndroid {
    public static final String ACTION_STATE = "com.alnolix.pclservice.intent.action.STATE_CHANGED";

    /**
     * The receiver writes this flag and isPclServiceConnected reads it, possibly on different
     * threads. It is volatile so that each read sees the last write.
     */
    protected volatile boolean connected_;
    protected BroadcastReceiver stateReceiver_;

    public PclApiInterfaceAndroidEvent(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params,
            Logger logger, Context context, int[] teliumTcpPorts) {
        super(callbacks, params, logger, context, teliumTcpPorts);
    }

    @Override
    protected boolean isPclServiceConnected(boolean[] connected) {
        // The receiver is created and registered lazily, once per instance. A null receiver means
        // no check has run yet.
        if (stateReceiver_ == null) {
            stateReceiver_ = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any state other than exactly "CONNECTED" counts as disconnected, including a
                    // missing extra, where getStringExtra returns null.
                    connected_ = "CONNECTED".equals(intent.getStringExtra("state"));
                    logger_.info("PCL state event : " + intent.getStringExtra("state"));
                }
            };
            context_.registerReceiver(stateReceiver_, new IntentFilter(ACTION_STATE), Context.RECEIVER_NOT_EXPORTED);
        }
        // This method always returns true, because reading the cached flag cannot fail.
        connected[0] = connected_;
        return true;
    }
}
