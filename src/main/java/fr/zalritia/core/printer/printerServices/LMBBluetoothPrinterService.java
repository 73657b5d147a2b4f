/*
 * Drives a Bluetooth ticket printer through the inherited BluetoothService connection and keeps
 * one shared service instance for the current printer. getService returns the cached instance, or
 * builds a new one when a different printer is asked for. Every instance reports connection events
 * through the single static main-looper handler. connectService registers the caller's callback on
 * that handler and starts a connection; sendPrint and openDrawer then pass ESC/POS bytes to the
 * inherited write.
 */
package fr.zalritia.core.printer.printerServices;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.bluetooth.BluetoothService;
import fr.zalritia.core.bluetooth.BluetoothServiceHandler;
import fr.zalritia.core.bluetooth.OnBluetoothConnectedListener;
import fr.zalritia.core.printer.pdl.EscPos;
import fr.zalritia.core.printer.printers.LMBBluetoothTicketPrinter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class LMBBluetoothPrinterService extends BluetoothService implements LMBPrinterService<LMBBluetoothTicketPrinter> {

    /**
     * Cached instance and the printer it was built for; getService replaces both together, so they
     * always match.
     */
    private static LMBBluetoothPrinterService SERVICE;
    /**
     * Static, so every instance shares it, and only the listener set on it last receives
     * connection events.
     */
    private static BluetoothServiceHandler mHandler = new BluetoothServiceHandler(Looper.getMainLooper());
    private static LMBBluetoothTicketPrinter currentPrinter;

    private LMBBluetoothPrinterService(Context context, Handler handler) {
        super(context, handler);
    }

    public static LMBBluetoothPrinterService getService(LMBBluetoothTicketPrinter printer) {
        // Printers are compared with equals, so a different printer object that is equal to the
        // current one reuses the same service.
        if (SERVICE == null || !printer.equals(currentPrinter)) {
            SERVICE = new LMBBluetoothPrinterService(CommonsCore.getContext(), mHandler);
            currentPrinter = printer;
        }
        return SERVICE;
    }

    /**
     * If already connected, the callback is answered at once. Otherwise the callback is registered
     * first so it catches the event, and connect only starts when no attempt is in progress. A
     * caller arriving during an attempt replaces the earlier listener and does not start a second
     * connection.
     */
    @Override
    public void connectService(LMBBluetoothTicketPrinter printer, LMBConnectionCallback callback) {
        if (isConnected()) {
            if (callback != null) {
                callback.onConnected();
            }
        } else {
            setOnConnectionListener(callback);
            if (!isConnecting()) {
                connect(printer.getBTDevice(), true);
            }
        }
    }

    @Override
    public boolean isServiceConnected() {
        return isConnected();
    }

    @Override
    public boolean isServiceConnecting() {
        return isConnecting();
    }

    @Override
    public void disconnectService(LMBBluetoothTicketPrinter printer, LMBDisconnectionCallback callback) {

    }

    @Override
    public void sendPrint(LMBBluetoothTicketPrinter printer, LMBPrintingCallback callback) {
        // The write is posted to the main looper instead of running on the caller's thread, so
        // sendPrint returns before the bytes are written.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                write(printer.getCommands(), callback);
            }
        });
    }

    /**
     * Builds an init sequence followed by the cash-drawer command; if building fails, an empty
     * array is written.
     */
    @Override
    public void openDrawer(LMBBluetoothTicketPrinter printer, LMBPrintingCallback callback) {
        callback.onDone();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] cmds;
        try {
            baos.write(EscPos.init().getBytes());
            baos.write(EscPos.openCashier().getBytes());
            cmds = baos.toByteArray();
            baos.close();
        } catch (IOException e) {
            cmds = new byte[0];
            e.printStackTrace();
        }
        write(cmds, callback);

    }

    private void setOnConnectionListener(final LMBConnectionCallback callback) {
        // A connection failure is reported as onDisconnected because the callback has no separate
        // failure method; onConnecting is ignored.
        mHandler.setOnBluetoothConnectedListener(new OnBluetoothConnectedListener() {
            @Override
            public void onConnecting(String deviceName) {

            }

            @Override
            public void onConnected(String deviceName) {
                if (callback != null) {
                    callback.onConnected();
                }

            }

            @Override
            public void onDisconnected(String deviceName) {
                if (callback != null) {
                    callback.onDisconnected();
                }
            }

            @Override
            public void onConnectionFailed(String macAddress) {
                if (callback != null) {
                    callback.onDisconnected();
                }
            }
        });
    }
}
