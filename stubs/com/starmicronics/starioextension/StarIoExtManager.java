/*
 * Stand-in for the Star Micronics StarIO Extension SDK (StarIoExtManager): it holds the port
 * settings; connecting checks the port can be opened (com.starmicronics.stario.StarIOPort) and
 * reports the result.
 */
package com.starmicronics.starioextension;

import android.content.Context;

import com.starmicronics.stario.StarIOPort;

public class StarIoExtManager {

    public enum Type {
        Standard,
        WithBarcodeReader,
        OnlyBarcodeReader
    }

    private final Type type;
    private final String portName;
    private final String portSettings;
    private final int timeout;
    private final Context context;
    private StarIoExtManagerListener listener;
    private boolean connected = false;

    public StarIoExtManager(Type type, String portName, String portSettings, int timeout, Context context) {
        this.type = type;
        this.portName = portName;
        this.portSettings = portSettings;
        this.timeout = timeout;
        this.context = context;
    }

    public void setListener(StarIoExtManagerListener listener) {
        this.listener = listener;
    }

    /**
     * In this stub the port is opened, closed and reported at once on the caller's thread; the
     * real manager keeps the port open and reports asynchronously.
     */
    public void connect(IConnectionCallback callback) {
        if (connected) {
            callback.onConnected(IConnectionCallback.ConnectResult.AlreadyConnected);
            return;
        }
        try {
            StarIOPort.releasePort(StarIOPort.getPort(portName, portSettings, timeout, context));
            connected = true;
            callback.onConnected(IConnectionCallback.ConnectResult.Success);
        } catch (Exception e) {
            connected = false;
            callback.onConnected(IConnectionCallback.ConnectResult.Failure);
        }
    }

    public void disconnect(IConnectionCallback callback) {
        connected = false;
        if (callback != null) {
            callback.onDisconnected();
        }
    }
}
