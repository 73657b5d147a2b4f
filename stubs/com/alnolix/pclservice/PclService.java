/*
 * Stand-in for the terminal maker's PCL Android service (outside code), bound by the app. The real
 * service carries the terminal's link (Bluetooth/USB) to a loopback port of the app; this one joins
 * that port, on addDynamicBridge, to a stand-in nexo terminal (stubs/nexo/terminal) and keeps the
 * TMS parameters written to it.
 */
package com.alnolix.pclservice;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import nexo.terminal.NexoTerminal;

public class PclService extends Service {

    public class LocalBinder extends Binder {
        public PclService getService() {
            return PclService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private volatile Socket appSide;
    private NexoTerminal terminal;
    private String[] tms = {"", "", "", ""};

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Joins the app's loopback port to the terminal; true when the bridge is up. */
    public synchronized boolean addDynamicBridge(int port, int direction) {
        try {
            if (terminal == null) {
                terminal = new NexoTerminal(0);
            }
            Socket app = new Socket(InetAddress.getLoopbackAddress(), port);
            Socket poi = new Socket(InetAddress.getLoopbackAddress(), terminal.getPort());
            pipe(app, poi);
            pipe(poi, app);
            appSide = app;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void pipe(Socket from, Socket to) {
        Thread t = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
            } catch (IOException e) {
                // One side closed.
            }
        }, "pcl-bridge");
        t.setDaemon(true);
        t.start();
    }

    /** state[0] is 0x10 while the terminal is joined, 0 otherwise. */
    public boolean serverStatus(byte[] state) {
        Socket socket = appSide;
        state[0] = (byte) (socket != null && !socket.isClosed() ? 0x10 : 0);
        return true;
    }

    /** A remote update needs the terminal joined; result[0] is 0 when it went through. */
    public boolean doUpdate(byte[] result) {
        byte[] state = new byte[1];
        serverStatus(state);
        result[0] = (byte) (state[0] == 0x10 ? 0 : 1);
        return state[0] == 0x10;
    }

    public synchronized boolean tmsWriteParam(String ipAddress, String port, String identifier, String sslProfile, byte[] result) {
        tms = new String[]{ipAddress, port, identifier, sslProfile};
        result[0] = 0;
        return true;
    }

    public synchronized boolean tmsReadParam(String[] ipAddress, String[] port, String[] identifier, String[] sslProfiles,
                                             String[] sslCurrentProfile, byte[] result) {
        ipAddress[0] = tms[0];
        port[0] = tms[1];
        identifier[0] = tms[2];
        sslProfiles[0] = tms[3];
        sslCurrentProfile[0] = tms[3];
        result[0] = 0;
        return true;
    }
}
