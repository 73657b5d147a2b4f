/*
 * Stand-in for the Epson epsonio device search (com.epson.epsonio.Finder). There are no Epson
 * devices to find here: a started search lists none.
 */
package com.epson.epsonio;

import android.content.Context;

public class Finder {

    private static boolean started = false;

    public static synchronized void start(Context context, int deviceType, String option) throws EpsonIoException {
        if (started) {
            EpsonIoException e = new EpsonIoException("search already started", null);
            e.setStatus(6);
            throw e;
        }
        started = true;
    }

    public static synchronized void stop() throws EpsonIoException {
        started = false;
    }

    public static synchronized DeviceInfo[] getDeviceInfoList(int filter) throws EpsonIoException {
        if (!started) {
            EpsonIoException e = new EpsonIoException("search not started", null);
            e.setStatus(7);
            throw e;
        }
        return new DeviceInfo[0];
    }
}
