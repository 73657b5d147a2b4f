/*
 * Stand-in for the Epson ePOS2 SDK (com.epson.epos2.linedisplay.LineDisplay): a customer line
 * display with no hardware. It keeps what it shows (getShownText) and answers each sendData
 * through the receive listener on its own thread.
 */
package com.epson.epos2.linedisplay;

import android.content.Context;

import com.epson.epos2.Epos2Exception;

public class LineDisplay {

    public static final int CODE_SUCCESS = 0;
    public static final int CODE_ERR_CONNECT = 6;
    public static final int PARAM_DEFAULT = -2;

    private ReceiveListener listener;
    private boolean connected = false;
    private final StringBuilder buffer = new StringBuilder();
    private String shown = "";

    public LineDisplay(int model, Context context) throws Epos2Exception {
    }

    public void connect(String target, int timeout) throws Epos2Exception {
        if (target == null || target.isEmpty()) {
            throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        }
        connected = true;
    }

    public void disconnect() throws Epos2Exception {
        connected = false;
    }

    public DisplayStatusInfo getStatus() {
        return new DisplayStatusInfo(connected ? 1 : 0);
    }

    public void setReceiveEventListener(ReceiveListener listener) {
        this.listener = listener;
    }

    public void addInitialize() throws Epos2Exception {
        buffer.setLength(0);
    }

    public void addSetCursorPosition(int x, int y) throws Epos2Exception {
    }

    public void addText(String text) throws Epos2Exception {
        buffer.append(text);
    }

    public void clearCommandBuffer() {
        buffer.setLength(0);
    }

    public void sendData() throws Epos2Exception {
        if (!connected) {
            throw new Epos2Exception(Epos2Exception.ERR_CONNECT);
        }
        shown = buffer.toString();
        final ReceiveListener l = listener;
        if (l != null) {
            new Thread(() -> l.onDispReceive(this, CODE_SUCCESS), "LineDisplay").start();
        }
    }

    /** The text shown by the last sendData. */
    public String getShownText() {
        return shown;
    }
}
