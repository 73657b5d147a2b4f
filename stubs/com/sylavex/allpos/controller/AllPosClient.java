// Stand-in for the Sylavex client SDK (outside code): client for terminals reached over IP/USB/BT (see NepClient).
package com.sylavex.allpos.controller;

import android.content.Context;

import com.sylavex.common.client.callback.UICallback;
import com.sylavex.common.client.controller.NepClient;

import java.util.logging.Logger;

public class AllPosClient extends NepClient {

    public AllPosClient(UICallback callback, Logger logger, Context context, boolean debug) {
        super(callback, logger);
    }

    public void shutdown() {
        shutdownWorker();
    }
}
