// Stand-in for the Sylavex client SDK (outside code): the terminals in reach. The stand-in
// terminal (see NepClient) answers over IP.
package com.sylavex.common.client.helper;

import android.content.Context;

import com.sylavex.common.client.model.ClientType;
import com.sylavex.common.client.model.ConnectedTerminal;
import com.sylavex.common.client.model.Connectivity;

import java.util.Collections;
import java.util.List;

public class NepClientHelper {

    public static List<ConnectedTerminal> getConnectedTerminalList(Context context) {
        return Collections.singletonList(new ConnectedTerminal(Connectivity.IP, ClientType.ALLPOS, "SYLAVEX-SIM", "127.0.0.1"));
    }
}
