/*
 * Answers the parent class's link check by asking the PCL service library for its status on every
 * call. Each result is current, and each check costs one query.
 */
package com.alnolix.fr.jc3api.pclapi;

import android.content.Context;

import com.alnolix.fr.jc3api.JC3ApiInterface;
import com.alnolix.fr.jc3api.JC3ApiParams;

import org.apache.log4j.Logger;

/**
 * PCL on Android, asking the PCL service for its link status on each check.
 */
public class PclApiInterfaceAndroidPolling extends PclApiInterfaceAndroid {

    public PclApiInterfaceAndroidPolling(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params,
            Logger logger, Context context, int[] teliumTcpPorts) {
        super(callbacks, params, logger, context, teliumTcpPorts);
    }

    @Override
    protected boolean isPclServiceConnected(boolean[] connected) {
        // serverStatus fills this one-byte out buffer.
        byte[] status = new byte[1];
        // A failed query returns false and leaves connected untouched. Otherwise the link counts
        // as connected only when the status equals PCL_CONNECTED.
        if (!pclServiceLib_.serverStatus(status))
            return false;
        connected[0] = (status[0] == PCL_CONNECTED);
        return true;
    }
}
