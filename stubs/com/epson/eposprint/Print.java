/*
 * Stand-in for the Epson ePOS-Print SDK (com.epson.eposprint.Print): a ticket printer with no
 * hardware. It keeps each ticket it is sent (getSent) and reports the status bits the app reads
 * (2: printed). Taken offline by a test (setOnline(false)), it refuses to open and prints nothing.
 */
package com.epson.eposprint;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Print {

    public static final int ST_PRINT_SUCCESS = 2;
    public static final int ST_OFF_LINE = 8;

    private static final List<String> SENT = new ArrayList<>();
    private static boolean online = true;

    private boolean opened = false;

    public Print(Context context) {
    }

    public static synchronized List<String> getSent() {
        return new ArrayList<>(SENT);
    }

    public static synchronized void setOnline(boolean value) {
        online = value;
    }

    public void openPrinter(int deviceType, String deviceName) throws EposException {
        if (!online) {
            throw new EposException(2);
        }
        opened = true;
    }

    public void closePrinter() throws EposException {
        opened = false;
    }

    public void beginTransaction() throws EposException {
        if (!opened) {
            throw new EposException(5);
        }
    }

    public void endTransaction() throws EposException {
    }

    public void getStatus(int[] status, int[] battery) throws EposException {
        status[0] = online && opened ? 0 : ST_OFF_LINE;
        if (battery != null && battery.length > 0) {
            battery[0] = 0;
        }
    }

    public void sendData(Builder builder, int timeout, int[] status) throws EposException {
        if (!opened || !online) {
            status[0] = ST_OFF_LINE;
            throw new EposException(2);
        }
        synchronized (Print.class) {
            SENT.add(builder.getCommands());
        }
        status[0] = ST_PRINT_SUCCESS;
    }
}
