/*
 * Drives a Star receipt printer, with its cash drawer and attached barcode reader, through the
 * Star SDK, and adapts it to the application's printer-service and barcode-listener interfaces.
 * Connecting goes through the inherited manager on a background task, with one retry after a
 * forced disconnect. Each print or drawer job is written by its own thread, which opens a separate
 * StarIOPort, checks printer status around the write and then triggers a manager disconnect. The
 * isConnected and isConnecting flags are shared between the public methods and the callbacks of
 * both async tasks. updateService decides whether connecting and printing may go ahead: the base
 * version always allows them, and the USB subclass first finds the device on the bus, requesting
 * permission or rewriting the saved port name when needed.
 */
package fr.zalritia.core.printer.starPrinter;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;
import com.starmicronics.starioextension.IConnectionCallback;
import com.starmicronics.starioextension.StarIoExtManager;
import com.starmicronics.starioextension.StarIoExtManagerListener;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.barcode.BarCodeListener;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.printer.printerServices.LMBConnectionCallback;
import fr.zalritia.core.printer.printerServices.LMBDisconnectionCallback;
import fr.zalritia.core.printer.printerServices.LMBPrinterService;
import fr.zalritia.core.printer.printerServices.LMBPrintingCallback;
import fr.zalritia.core.printer.printers.LMBAbstractPrinter;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.task.RCAsyncTask;
import fr.zalritia.core.utils.GetterUtil;

import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class LMBStarPrinterService extends StarIoExtManager implements LMBPrinterService<LMBStarTicketPrinter>, BarCodeListener {
    /**
     * Set true once a connect callback reports a non-failure result, and cleared by any failure or
     * disconnect callback; isServiceConnected returns it.
     */
    private boolean isConnected = false;
    /**
     * True from connectService until the first connect or disconnect callback; constructing a
     * StarDisconnexionAsync also clears it.
     */
    private boolean isConnecting = false;
    /**
     * Printer whose port name, settings and device name drive sending and USB lookup; USBService
     * may rewrite its port name.
     */
    public LMBStarTicketPrinter currentPrinter;
    /**
     * Sole receiver of barcodes parsed by nativeListener; while it is null, scans are dropped.
     */
    private BarCodeListener currentListener;


    protected LMBStarPrinterService(LMBStarTicketPrinter printer) {
        // Hands the Star manager the printer's type, the port from getPortFromType and the port
        // settings, with a 10000 ms timeout.
        super(printer.getStarType(), getPortFromType(printer), printer.getPortSettings(), 10000, CommonsCore.getContext());
        this.currentPrinter = printer;
    }

    /**
     * Matches when the USB product name is non-blank and equals the printer's device name,
     * ignoring case. Any exception while reading or comparing is logged and counted as no match,
     * so callers simply move on to the next device.
     */
    private static boolean deviceMatch(UsbDevice device, LMBAbstractPrinter printer) {
        try {
            String productName = device.getProductName();
            return StringUtils.isNotBlank(productName) && productName.equalsIgnoreCase(printer.getDeviceName());
        } catch (Exception e) {
            Log_Dev.printers.w(LMBStarPrinterService.class, "deviceMatch", "exception a cause du pattern match", false);
            return false;
        }
    }

    /**
     * Bluetooth printers are addressed by their SDK model name and all others by their stored port
     * name. The constructor and SendCommandThread both use this, so the manager and the per-job
     * port open the same target.
     */
    private static String getPortFromType(LMBStarTicketPrinter printer){
        return printer.isBluetooth() ? printer.getSdkModelName() : printer.getPortName();
    }

    @Override
    public void connectService(LMBStarTicketPrinter printer, final LMBConnectionCallback callback) {
        // updateService runs first, so a USB printer that moved or lacks permission fails at once
        // through onDisconnected without touching the manager.
        if(updateService()) {
            // The native listener is installed before connecting so that barcode data from the
            // manager reaches nativeListener.
            super.setListener(nativeListener);
            isConnecting = true;
            printer.initEmulationAndBuilder();
            // A budget of 2 gives one initial attempt plus one retry.
            connection(printer, callback, 2);
        }else{
            callback.onDisconnected();
        }
    }

    /**
     * Each attempt connects on PRINTER_POOL. A failure first disconnects the manager and then,
     * whether that disconnect succeeds or not, recurses with one fewer try. With nbrTry 2 the
     * sequence is: attempt, fail, disconnect, attempt with 1, fail, disconnect, then the call with
     * 0 reports onDisconnected and stops. Already-connected is reported as a plain connection.
     */
    public void connection(final LMBStarTicketPrinter printer, final LMBConnectionCallback callback, final int nbrTry) {
        if (nbrTry > 0) {
            new StarConnexionAsync(new LMBConnectionCallback() {
                @Override
                public void onConnected() {
                    Log_Dev.printers.d(getClass(), "connection", "Connection OK");
                    callback.onConnected();
                }

                @Override
                public void onAlreadyConnected() {
                    Log_Dev.printers.d(getClass(), "connection", "Connection déja OK");
                    callback.onConnected();
                }

                @Override
                public void onDisconnected(Exception e) {
                    Log_Dev.printers.d(getClass(), "connection", "Connection KO, nouvel essais");
                    disconnectService(printer, new LMBDisconnectionCallback() {
                        @Override
                        public void onDiconnectionFailed() {
                            connection(printer, callback, nbrTry - 1);
                        }

                        @Override
                        public void onDisconnected(Exception e) {
                            connection(printer, callback, nbrTry - 1);
                        }
                    });
                }
            }).executeOnExecutor(LMBPrinterUtils.PRINTER_POOL);
        } else {
            Log_Dev.printers.d(getClass(), "connection", "Connection KO, abandon");
            callback.onDisconnected();
        }
    }

    /**
     * Each job runs on its own SendCommandThread locked on this service. When that thread reports
     * done or failed, the caller is notified first and the manager connection is then torn down
     * with no callback, so every finished job ends disconnected.
     */
    private void sendCommand(byte[] data, final LMBPrintingCallback callback) {
        Log_Dev.printers.d(LMBStarPrinterService.class, "sendCommand", new String(data));
        new SendCommandThread(this, data, currentPrinter, new LMBPrintingCallback() {
            @Override
            public void onFailed(String reason) {
                Log_Dev.printers.d(LMBStarPrinterService.class, "sendCommand", "onFailed");
                callback.onFailed(reason);
                disconnectService(currentPrinter, null);
            }

            @Override
            public void onDone() {
                Log_Dev.printers.d(LMBStarPrinterService.class, "sendCommand", "onDone");
                callback.onDone();
                disconnectService(currentPrinter, null);
            }
        }).start();
    }

    @Override
    public void disconnectService(LMBStarTicketPrinter printer, LMBDisconnectionCallback callback) {
        // The manager disconnects itself on PRINTER_POOL and reports through
        // StarDisconnexionAsync, which accepts a null callback such as the one sendCommand passes.
        new StarDisconnexionAsync(callback).executeOnExecutor(LMBPrinterUtils.PRINTER_POOL);
    }

    @Override
    public boolean isServiceConnected() {
        return isConnected;
    }

    @Override
    public boolean isServiceConnecting() {
        return isConnecting;
    }

    @Override
    public boolean beforePrint(LMBStarTicketPrinter printer, LMBPrintingCallback callback) {
        Log_Dev.printers.d(LMBStarPrinterService.class, "beforePrint", "");
        // Reinitialises the printer's emulation and command builder before the job's commands are
        // added; it always returns true, so printing is never blocked here.
        printer.initEmulationAndBuilder();
        return true;
    }

    @Override
    public void sendPrint(LMBStarTicketPrinter printer, LMBPrintingCallback callback) {
        // When updateService fails, the job is refused at once with the USB-not-found message and
        // no thread is started.
        if(updateService()) {
            Log_Dev.printers.d(LMBStarPrinterService.class, "sendPrint", "");
            // The lock only covers starting the thread; the write itself is serialised because
            // SendCommandThread.run locks on this same service object.
            synchronized (this) {
                sendCommand(printer.getCommands(), callback);
            }
        }else{
            callback.onFailed("Imprimante USB non trouvée");
        }
    }

    @Override
    public void onBarCodeScanned(String barCode) {

    }

    /**
     * Sends the given bytes as they are, without the updateService check used by sendPrint and
     * openDrawer.
     */
    public void displayText(LMBStarTicketPrinter printer, byte[] data, LMBPrintingCallback callback) {
        Log_Dev.printers.d(LMBStarPrinterService.class, "displayText", new String(data));
        printer.addOpenDrawerCmds();
        synchronized (this) {
            sendCommand(data, callback);
        }

    }

    @Override
    public void openDrawer(LMBStarTicketPrinter printer, LMBPrintingCallback callback) {
        if(updateService()) {
            Log_Dev.printers.d(LMBStarPrinterService.class, "openDrawer", "");
            // Drawer commands are appended to the printer's builder, and the printer's command
            // buffer is then sent as one job.
            printer.addOpenDrawerCmds();
            synchronized (this) {
                sendCommand(printer.getCommands(), callback);
            }
        }else{
            callback.onFailed("Imprimante USB non trouvée");
        }
    }

    public void setBarcodeListener(BarCodeListener barcodeListener) {
        this.currentListener = barcodeListener;
    }

    public void removeBarCodeListener() {
        this.currentListener = null;
    }

    /**
     * Opens a fresh StarIOPort for each job, separate from the manager's own connection, and
     * reports at most one onDone or onFailed per run.
     */
    private static class SendCommandThread extends Thread {

        /**
         * Timeout in milliseconds passed to StarIOPort.getPort when opening the port.
         */
        private static final int TIME_OUT = 10000;

        private StarIOPort mPort;
        private String mPortName;
        private String mPortSettings;
        private byte[] mCommands;
        private Context mContext;
        private LMBPrintingCallback callback;
        /**
         * The owning service instance, used as a monitor so that only one job talks to a port at a
         * time across threads.
         */
        private final Object mLock;

        private SendCommandThread(Object _mLock, byte[] _commands, LMBStarTicketPrinter printer, LMBPrintingCallback callback) {
            mCommands = _commands;
            mPortName = getPortFromType(printer);
            mPortSettings = printer.getPortSettings();
            mContext = CommonsCore.getContext();
            this.callback = callback;
            this.mLock = _mLock;
            // The dump is built only when debug logging for printers is enabled, which avoids the
            // string work otherwise.
            if(Log_Dev.printers.d()){
                String log_out = "init :\r\n";
                log_out += "- commands : "+new String(mCommands)+"\r\n";
                log_out += "- mPortName : "+mPortName+"\r\n";
                log_out += "- mPortSettings : "+mPortSettings;
                Log_Dev.printers.d(LMBStarPrinterService.class, "SendCommandThread", log_out);
            }
        }

        @Override
        public void run() {
            synchronized (mLock) {
                try {
                    // mPort starts null for every new thread, so each run opens the port itself.
                    if (mPort == null) {
                        if (mPortName == null) {
                            callback.onFailed("mPortName null");
                            return;
                        }
                        Log_Dev.printers.d(LMBStarPrinterService.class, "SendCommandThread", "Launch connection to "+mPortName);
                        mPort = StarIOPort.getPort(mPortName, mPortSettings, TIME_OUT, mContext);
                    }
                    if (mPort == null) {
                        callback.onFailed("port null");
                        return;
                    }
                    Log_Dev.printers.d(LMBStarPrinterService.class, "SendCommandThread", "mPort.beginCheckedBlock() "+mPortName+" - "+mPortSettings+" - "+mPort);
                    // The checked block brackets the write: beginCheckedBlock reads status before
                    // sending, and an offline printer aborts with a StarIOPortException that the
                    // catch turns into onFailed.
                    StarPrinterStatus status = mPort.beginCheckedBlock();
                    if (status.offline) {
                        throw new StarIOPortException("A printer is offline");
                    }
                    Log_Dev.printers.d(LMBStarPrinterService.class, "SendCommandThread", "MPort Star : "+mPort.getPortName() +" - "+ mPort.getPortSettings() );
                    mPort.writePort(mCommands, 0, mCommands.length);
                    // endCheckedBlock waits up to 30000 ms for the printer to finish. Its status
                    // is then tested in the order cover open, paper empty, offline, so only the
                    // first failing condition is reported.
                    mPort.setEndCheckedBlockTimeoutMillis(30000);
                    status = mPort.endCheckedBlock();
                    if (status.coverOpen) {
                        throw new StarIOPortException("Printer cover is open");
                    } else if (status.receiptPaperEmpty) {
                        throw new StarIOPortException("Receipt paper is empty");
                    } else if (status.offline) {
                        throw new StarIOPortException("Printer is offline");
                    }
                    this.callback.onDone();
                } catch (StarIOPortException e) {
                    this.callback.onFailed(e.getMessage());
                }
                // The port is released after both success and StarIOPortException failure, still
                // inside the lock, and any release error is only printed. The early returns above
                // exit before a port was obtained.
                if (mPort != null && mPortName != null) {
                    try {
                        StarIOPort.releasePort(mPort);
                    } catch (StarIOPortException e) {
                        e.printStackTrace();
                    }
                    mPort = null;
                }
            }
        }
    }

    /**
     * Disconnects the manager off the calling thread and translates the manager's callback into
     * LMBDisconnectionCallback calls; the callback may be null.
     */
    private class StarDisconnexionAsync extends AsyncTask<Void, Void, Void> implements IConnectionCallback {
        private LMBDisconnectionCallback callback;

        private StarDisconnexionAsync(LMBDisconnectionCallback callback) {
            // Runs on the thread that creates the task, so isConnecting is cleared as soon as a
            // disconnect is requested.
            isConnecting = false;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log_Dev.printers.d(LMBStarPrinterService.class, "StarDisconnexionAsync", "doInBackground");
            LMBStarPrinterService.this.disconnect(this);
            return null;
        }

        @Override
        public void onConnected(ConnectResult connectResult) {
            Log_Dev.printers.d(LMBStarPrinterService.class, "StarDisconnexionAsync", "onConnected : "+connectResult.name());
            // A Failure result here means the manager is no longer connected, which counts as a
            // successful disconnect. Any other result means it is still connected, so isConnected
            // stays true and onDiconnectionFailed is reported.
            if(connectResult == ConnectResult.Failure){
                isConnected = false;
                isConnecting = false;
                if(callback != null) {
                    callback.onDisconnected(new Exception());
                }
            }else {
                isConnected = true;
                isConnecting = false;
                if(callback != null) {
                    callback.onDiconnectionFailed();
                }
            }
        }

        @Override
        public void onDisconnected() {
            Log_Dev.printers.d(LMBStarPrinterService.class, "StarDisconnexionAsync", "onDisconnected");
            isConnected = false;
            isConnecting = false;
            if(callback != null) {
                callback.onDisconnected(new Exception());
            }
        }
    }

    /**
     * Connects the manager on a background task and turns the result into LMBConnectionCallback
     * calls.
     */
    private class StarConnexionAsync extends RCAsyncTask<Void, Void, Void> implements IConnectionCallback {
        private LMBConnectionCallback callback;
        private int nbTry = 2;

        private StarConnexionAsync(LMBConnectionCallback callback) {
            super("StarConnexionAsync");
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log_Dev.printers.d(LMBStarPrinterService.class, "StarConnexionAsync", "doInBackground");
            LMBStarPrinterService.this.connect(this);
            return null;
        }

        @Override
        public void onConnected(ConnectResult connectResult) {
            Log_Dev.printers.d(LMBStarPrinterService.class, "StarConnexionAsync", "onConnected : "+connectResult.name());
            // A non-failure result, or a Failure while isConnected is already true, counts as
            // connected. Only a Failure with no prior connection reports onDisconnected, which in
            // connection() triggers the retry.
            if(isConnected || connectResult != ConnectResult.Failure){
                isConnected = true;
                isConnecting = false;
                if(callback != null) {
                    callback.onConnected();
                }
            }else {
                isConnected = false;
                isConnecting = false;
                if(callback != null)
                callback.onDisconnected(new Exception());
            }
        }

        @Override
        public void onDisconnected() {
            Log_Dev.printers.d(LMBStarPrinterService.class, "StarConnexionAsync", "onDisconnected");
            // A disconnect while connecting clears both flags and reports failure, which also
            // makes connection() retry.
            isConnected = false;
            isConnecting = false;
            if(callback != null) {
                callback.onDisconnected(new Exception());
            }
        }
    }

    /**
     * Turns raw barcode bytes into the first line of text. For bytes reading 12345\r\nXYZ, the
     * split keeps 12345\r and the trailing carriage return is cut, giving 12345. A payload made
     * only of newlines splits to an empty array and yields an empty string.
     */
    private StarIoExtManagerListener nativeListener = new StarIoExtManagerListener() {
        @Override
        public void onBarcodeDataReceive(byte[] code) {
            // Empty payloads are ignored entirely, so listeners never see them.
            if (code.length > 0) {
                String barcode = new String(code);
                String[] split = barcode.split("\n");
                barcode = split.length > 0 ? split[0] : "";
                if (barcode.endsWith("\r")) {
                    barcode = barcode.substring(0, barcode.length() - 1);
                }
                if (currentListener != null) {
                    currentListener.onBarCodeScanned(barcode);
                }
            }
        }

    };

    /**
     * Hook run before connecting and sending; returning false makes those calls fail straight
     * away. The base service always allows them.
     */
    protected boolean updateService() {
        return true;
    }

    /**
     * USB variant that checks, before each connect or send, that the printer is still at its
     * stored bus address, and repairs the stored port name if it has moved.
     */
    public static class USBService extends LMBStarPrinterService{
        public USBService(LMBStarTicketPrinter printer) {
            super(printer);
        }

        @Override
        protected boolean updateService(){
            Log_Dev.printers.i(LMBStarPrinterService.class, "majUsbDevice", "Start");
            UsbManager manager =  (UsbManager) CommonsCore.getContext().getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
            // With no USB devices listed, the method logs a warning and returns false.
            if(deviceList != null && deviceList.size() != 0){
                String prefix = LMBAbstractTicketPrinter.CONNEXION_TYPE.USB.prefix;
                String nameForPrint = currentPrinter.getPortName();
                nameForPrint = nameForPrint.replace(prefix, "");
                // After the USB prefix is removed, a remainder such as 1-5 splits into bus 1 and
                // device 5. These are zero-padded to build /dev/bus/usb/001/005, the form of key
                // UsbManager uses in its device map.
                String[] split_name = nameForPrint.split("-");
                //On vérifie déja si l'imprimante est bien dans la liste et si elle a la bonne adresse
                String tentative_deviceName = "/dev/bus/usb/"+String.format(Locale.FRANCE, "%03d", GetterUtil.getInt(split_name[0]))+"/"+String.format(Locale.FRANCE, "%03d", GetterUtil.getInt(split_name[1]));
                String address = currentPrinter.getAddress().toLowerCase();

                if(deviceList.containsKey(tentative_deviceName)) {
                    UsbDevice device = deviceList.get(tentative_deviceName);
                    //On vérifie les droits.
                    if(!fr.zalritia.tpe.utils.Utils.USBUtils.hasPermission(CommonsCore.getContext(), device)){
                        fr.zalritia.tpe.utils.Utils.USBUtils.askPermission(device, fr.zalritia.tpe.utils.logging.Log_Dev.getInstance(), new fr.zalritia.tpe.utils.Utils.USBUtils.UsbReceiver.USBPermissionListener() {
                            @Override
                            public void onPermissionGranted() {

                            }

                            @Override
                            public void onPermissionDenied() {

                            }
                        });
                        return false;
                    }
                    String productName = device.getProductName();

                    // A device at the expected address must also have the expected product name;
                    // if it does not, the search below scans every device.
                    if (deviceMatch(device, currentPrinter)){
                        Log_Dev.printers.i(LMBStarPrinterService.class, "majUsbDevice", "End OK pour "+nameForPrint+" : "+productName+" - "+address);
                        return true;
                    }else{
                        Log_Dev.printers.i(LMBStarPrinterService.class, "majUsbDevice", "Contient "+nameForPrint+" mais does not match : "+productName+" - "+address);
                    }
                }
                Log_Dev.printers.i(LMBStarPrinterService.class, "majUsbDevice", "L'imprimante a changé d'adresse USB. NameForPrint : "+nameForPrint+" - Address : "+address);
                String msgUsbDevice = "";
                // msgUsbDevice collects every product name tried, so the final log lists them all.
                for (UsbDevice device: deviceList.values()){
                    msgUsbDevice += "\nUSB Device à tester  ("+device.getProductName()+")";
                    if (deviceMatch(device, currentPrinter)) {
                        String deviceName = device.getDeviceName();
                        Log_Dev.printers.i(LMBStarPrinterService.class, "majUsbDevice", "Une nouvelle adresse a été trouvé pour " + deviceName + "  : " + address);

                        // The first matching device's path is turned back into a port name, for
                        // example /dev/bus/usb/002/007 into USB:2-7 if getInt reads the padded
                        // numbers as integers. The printer is updated and saved before true is
                        // returned.
                        String[] split = deviceName.replaceAll("/dev/bus/usb/", "").split("/");
                        String tentativePortName = "USB:" + GetterUtil.getInt(split[0]) + "-" + GetterUtil.getInt(split[1]);

                        currentPrinter.majPortName(tentativePortName);
                        currentPrinter.save(false);
                        return true;
                    }
                }
                Log_Dev.printers.i(LMBStarPrinterService.class, "majUsbDevice", "L'imprimante n'a pas été retrouvée." + msgUsbDevice);

            }else{
                Log_Dev.printers.w(LMBStarPrinterService.class, "majUsbDevice", "Aucun périphérique USB trouvé");
            }
            return false;
        }
    }
}
