/*
 * Stand-in for the terminal maker's PCL service (outside code: an Android service that links the
 * app to a payment terminal over USB, Bluetooth or IP). The real service carries the terminal's
 * link to a loopback port of the app; this one joins that port, on addDynamicBridge and once the
 * app listens there, to a stand-in nexo terminal (stubs/nexo/terminal). Started, or asked to connectPcl, it links to the IP terminal
 * activated in the app's pairing file (a C3 terminal stand-in in PCL mode, on terminalPort) and
 * runs doTransaction there in C3 frames. It tells the app (STATE_CHANGED CONNECTED) whenever a
 * link is up. Calls that need the terminal's own firmware (barcode reader, battery) answer
 * "not done" while no terminal is joined. It keeps its own settings (debug log, bridges, barcode
 * reader state, TMS parameters). A terminal switched off (terminalOn false) never links.
 */
package com.alnolix.pclservice;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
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
    private volatile boolean connected_;
    private boolean barcodeOpen_;
    private final Map<Integer, Integer> bridges_ = new java.util.concurrent.ConcurrentHashMap<Integer, Integer>();
    private volatile Socket appSide_;
    private NexoTerminal terminal_;
    private String[] tms_ = {"", "", "", ""};
    private String pairingFile_ = "paired_device.txt";
    private volatile InetSocketAddress companion_;

    /** The port an IP terminal takes the PCL link on. */
    public static volatile int terminalPort = 9519;

    @Override
    public IBinder onBind(Intent intent) {
        return binder_;
    }

    /** The app starts the service with its pairing file; the service then links to the activated terminal. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getStringExtra("FILE_NAME") != null) {
            pairingFile_ = intent.getStringExtra("FILE_NAME");
        }
        connectPcl();
        return START_NOT_STICKY;
    }

    /** Links to the activated IP terminal unless a link is up; tells the app when one is. */
    public synchronized boolean connectPcl() {
        if (!connected_ && terminalOn) {
            companion_ = activatedIpTerminal();
            connected_ = companion_ != null && hello(companion_);
        }
        if (connected_) {
            sendBroadcast(new Intent("com.alnolix.pclservice.intent.action.STATE_CHANGED").putExtra("state", "CONNECTED").setPackage(getPackageName()));
        }
        return connected_;
    }

    private InetSocketAddress activatedIpTerminal() {
        try {
            String[] f = new String(Files.readAllBytes(new File(getFilesDir(), pairingFile_).toPath()), StandardCharsets.UTF_8).trim().split("\\|", -1);
            return f.length == 5 && f[0].equals("IP") ? new InetSocketAddress(f[2], terminalPort) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** The terminal acknowledges a hello frame when it is there. */
    private static boolean hello(InetSocketAddress terminal) {
        try (Socket s = new Socket()) {
            s.connect(terminal, 2000);
            writeFrame(s.getOutputStream(), new byte[]{'H'});
            return s.getInputStream().read() == 0x06;
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized boolean disconnectPcl() {
        connected_ = false;
        bridges_.clear();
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

    /**
     * Bridges a local TCP port of the app to the terminal; 0 when added. One link a port, whatever
     * the direction: the terminal calls through it until the app listens there, and the app is
     * told once it is linked.
     */
    public synchronized int addDynamicBridge(int port, int direction) {
        if (!terminalOn) {
            return 1;
        }
        try {
            if (terminal_ == null) {
                terminal_ = new NexoTerminal(0);
            }
        } catch (IOException e) {
            return 1;
        }
        if (bridges_.put(port, direction) == null) {
            Thread t = new Thread(() -> link(port, terminal_.getPort()), "pcl-bridge-link");
            t.setDaemon(true);
            t.start();
        }
        return 0;
    }

    private void link(int port, int poiPort) {
        for (int i = 0; i < 100 && bridges_.containsKey(port); i++) {
            try {
                Socket app = new Socket(InetAddress.getLoopbackAddress(), port);
                Socket poi = new Socket(InetAddress.getLoopbackAddress(), poiPort);
                pipe(app, poi);
                pipe(poi, app);
                appSide_ = app;
                connected_ = true;
                // The link is up: the service tells the app, as it does when a terminal joins.
                new Handler(getMainLooper()).post(() -> sendBroadcast(new Intent("com.alnolix.pclservice.intent.action.STATE_CHANGED")
                        .putExtra("state", "CONNECTED").setPackage(getPackageName())));
                return;
            } catch (IOException notListeningYet) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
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

    /**
     * Runs the transaction on the linked terminal: the C3 command (amount, currency, operation,
     * terminal number), display and print acknowledged, then its response fills out.
     */
    public boolean doTransaction(TransactionIn in, TransactionOut out) {
        InetSocketAddress terminal = companion_;
        if (!connected_ || terminal == null) {
            return false;
        }
        byte[] cmde = new byte[385];
        Arrays.fill(cmde, (byte) ' ');
        cmde[0] = 'B';
        put(cmde, 1, String.format("%012d", Long.parseLong(in.amount)));
        put(cmde, 13, in.currencyCode);
        put(cmde, 31, in.operation);
        if (in.termNum != null) put(cmde, 37, in.termNum);
        try (Socket s = new Socket()) {
            s.connect(terminal, 2000);
            writeFrame(s.getOutputStream(), cmde);
            for (byte[] frame; (frame = readFrame(s.getInputStream())).length > 0; ) {
                if (frame[0] == 'D' || frame[0] == 'P') {
                    writeFrame(s.getOutputStream(), new byte[]{frame[0]});
                } else if (frame[0] == 'E' && frame.length > 77) {
                    String rspn = new String(frame, 1, 76, StandardCharsets.ISO_8859_1);
                    out.amount = rspn.substring(0, 12);
                    out.currencyCode = rspn.substring(12, 15);
                    out.c3Error = rspn.substring(30, 34);
                    out.terminalNumber = rspn.substring(68, 76);
                    return true;
                }
            }
        } catch (IOException e) {
            connected_ = false;
        }
        return false;
    }

    private static void put(byte[] buffer, int offset, String value) {
        byte[] b = value.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(b, 0, buffer, offset, b.length);
    }

    /** C3 frame: a data DLE doubled, DLE ETX at the end. */
    private static void writeFrame(OutputStream out, byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        for (byte b : payload) {
            frame.write(b);
            if (b == 0x10) frame.write(b);
        }
        frame.write(0x10);
        frame.write(0x03);
        out.write(frame.toByteArray());
        out.flush();
    }

    private static byte[] readFrame(InputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int c; (c = in.read()) >= 0; ) {
            if (c == 0x10 && (c = in.read()) == 0x03) break;
            data.write(c);
        }
        return data.toByteArray();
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
