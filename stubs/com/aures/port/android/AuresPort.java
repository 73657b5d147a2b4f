/*
 * Stand-in for the Aures printer SDK (com.aures.*), not served by Maven Central: the base of
 * its ports. A port takes the bytes queued by the request handler.
 */
package com.aures.port.android;

import java.io.IOException;

public abstract class AuresPort {

    private static AuresPort current;

    protected static synchronized void setCurrent(AuresPort port) {
        current = port;
    }

    public static synchronized AuresPort getCurrent() {
        return current;
    }

    public abstract boolean isConnected();

    public abstract void write(byte[] data) throws IOException;
}
