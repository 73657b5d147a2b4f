/*
 * Stand-in for the terminal maker's PCL service (outside code: an Android service that links the
 * app to a payment terminal over USB, Bluetooth or IP). The real service carries the terminal's
 * link to a loopback port of the app; this one joins that port, on addDynamicBridge, to a stand-in
 * nexo terminal (stubs/nexo/terminal). Calls that need the terminal's own firmware (transactions
 * over PCL, barcode reader, battery) answer "not done" while no terminal is joined. It keeps its
 * own settings (debug log, bridges, barcode reader state, TMS parameters). A terminal switched off
 * (terminalOn false) never links.
 */
package com.alnolix.pclservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

import nexo.terminal.NexoTerminal;

public class PclService extends Service {

    public class LocalBinder extends PclBinder {
        @Override
        public PclService getService() {
            return PclService.this;
        }
    }

    private final IBinder binder_ = new LocalBinder();
    private boolean debugLog_;
    private boolean connected_;
    private boolean barcodeOpen_;
    private final Map<Integer, Integer> bridges_ = new LinkedHashMap<Integer, Integer>();
    private volatile Socket appSide_;
    private NexoTerminal terminal_;
    private String[] tms_ = {"", "", "", ""};

    @Override
    public IBinder onBind(Intent intent) {
        return binder_;
    }

    public boolean connectPcl() {
        return connected_ = false; // no terminal reachable
    }

    public boolean disconnectPcl() {
        connected_ = false;
        return true;
    }

    public void setexchangeWaitTime1us(int time) {
    }

    public boolean isDebugLogEnabled() {
        return debugLog_;
    }

    public void enableDebugLog(boolean enable) {
        debugLog_ = enable;
    }

    /** Whether the terminal behind the service is switched on; when off, no link ever comes up. */
    public static volatile boolean terminalOn = true;

    /** Bridges a local TCP port of the app to the terminal; 0 when added. */
    public synchronized int addDynamicBridge(int port, int direction) {
        bridges_.put(port, direction);
        if (!terminalOn) {
            return 1;
        }
        try {
            if (terminal_ == null) {
                terminal_ = new NexoTerminal(0);
            }
            Socket app = new Socket(InetAddress.getLoopbackAddress(), port);
            Socket poi = new Socket(InetAddress.getLoopbackAddress(), terminal_.getPort());
            pipe(app, poi);
            pipe(poi, app);
            appSide_ = app;
            connected_ = true;
            // The link is up: the service tells the app, as it does when a terminal joins.
            sendBroadcast(new Intent("com.alnolix.pclservice.intent.action.STATE_CHANGED").putExtra("state", "CONNECTED").setPackage(getPackageName()));
            return 0;
        } catch (IOException e) {
            return 1;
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

    public int addDynamicBridgeLocal(int port, int direction) {
        return addDynamicBridge(port, direction);
    }

    /** Link status: 0x10 while a terminal is joined. */
    public boolean serverStatus(byte[] status) {
        Socket socket = appSide_;
        status[0] = (byte) (connected_ && socket != null && !socket.isClosed() ? 0x10 : 0);
        return true;
    }

    public String getAddonVersion() {
        return null;
    }

    public boolean getSPMCIVersion(byte[] version) {
        return connected_;
    }

    public boolean getBatteryLevel(int[] level) {
        return connected_;
    }

    public boolean getTerminalComponents(String fileName) {
        return connected_;
    }

    /** A remote update needs the terminal joined; result[0] is 0 when it went through. */
    public boolean doUpdate(byte[] result) {
        byte[] state = new byte[1];
        serverStatus(state);
        result[0] = (byte) (state[0] == 0x10 ? 0 : 1);
        return state[0] == 0x10;
    }

    public synchronized boolean tmsWriteParam(String ipAddress, String port, String identifier, String sslProfile, byte[] result) {
        tms_ = new String[]{ipAddress, port, identifier, sslProfile};
        result[0] = 0;
        return true;
    }

    public synchronized boolean tmsReadParam(String[] ipAddress, String[] port, String[] identifier, String[] sslProfiles,
                                             String[] sslCurrentProfile, byte[] result) {
        ipAddress[0] = tms_[0];
        port[0] = tms_[1];
        identifier[0] = tms_[2];
        sslProfiles[0] = tms_[3];
        sslCurrentProfile[0] = tms_[3];
        result[0] = 0;
        return true;
    }

    public boolean getTerminalInfo(byte[] serialNumber, byte[] accessoryId) {
        return connected_;
    }

    public boolean doTransaction(TransactionIn in, TransactionOut out) {
        return connected_;
    }

    public String bcrSymbologyToText(int symbology) {
        return "SYMBOLOGY_" + symbology;
    }

    private boolean bcr(byte[] result) {
        result[0] = (byte) (connected_ ? 0 : 1);
        return connected_;
    }

    public boolean bcrGetFirmwareVersion(byte[] version) { return connected_; }
    public boolean bcrGetSettingsVersion(byte[] version) { return connected_; }
    public boolean bcrSetNonVolatileMode(int mode, byte[] result) { return bcr(result); }
    public boolean bcrSetReaderMode(int mode, byte[] result) { return bcr(result); }
    public boolean bcrSetGoodScanBeep(int beep, byte[] result) { return bcr(result); }
    public boolean bcrSetImagerMode(int mode, byte[] result) { return bcr(result); }
    public boolean bcrSetLightingMode(int mode, byte[] result) { return bcr(result); }
    public boolean bcrSetBeep(int frequency, int duration, byte[] result) { return bcr(result); }
    public boolean bcrEnableTrigger(int enable, byte[] result) { return bcr(result); }
    public boolean bcrDisableSymbologies(int[] symbologies, int count, byte[] result) { return bcr(result); }
    public boolean bcrEnableSymbologies(int[] symbologies, int count, byte[] result) { return bcr(result); }
    public boolean bcrSetSettingsVersion(byte[] version, byte[] result) { return bcr(result); }
    public boolean bcrStartScan(byte[] result) { return barcodeOpen_ && bcr(result); }
    public boolean bcrStopScan(byte[] result) { return barcodeOpen_ && bcr(result); }

    public boolean openBarcode(byte[] result) {
        return barcodeOpen_ = bcr(result);
    }

    public boolean openBarcodeWithInactivityTo(int inactivityTimeout, byte[] result) {
        return openBarcode(result);
    }

    public boolean closeBarcode(byte[] result) {
        boolean wasOpen = barcodeOpen_;
        barcodeOpen_ = false;
        result[0] = 0;
        return wasOpen;
    }
}
