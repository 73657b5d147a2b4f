// Stand-in for the Sylavex client SDK (outside code): client for mobile (MPOS) terminals (see NepClient).
package com.sylavex.mpos.controller;

import android.content.Context;

import com.sylavex.common.client.callback.UICallback;
import com.sylavex.common.client.controller.NepClient;

import java.util.logging.Logger;

public class MPosClient extends NepClient {

    public MPosClient(UICallback callback, Logger logger, boolean debug, Context context) {
        super(callback, logger);
    }
}
