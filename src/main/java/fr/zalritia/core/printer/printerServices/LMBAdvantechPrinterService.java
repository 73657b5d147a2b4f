/*
 * Drives a USB ticket printer through the WpPrinter library and writes ticket content to it line
 * by line. connectService finds the USB device whose product id matches the printer's address and
 * then asks the user for USB permission. The private broadcast receiver connects WpPrinter once
 * permission is granted. WpPrinter's state messages then reach a main-thread Handler, which sets
 * isConnected and calls the stored connection callback. The content methods write straight to the
 * WpPrinter built in connectService, so they need that call first; text and bitmaps share one
 * stored alignment value that setAlignement updates.
 */
package fr.zalritia.core.printer.printerServices;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.PrinterReader;
import fr.zalritia.core.printer.printers.LMBAdvantechTicketPrinter;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.StringsUtils;

import java.util.HashMap;
import java.util.List;

import wpprinter.printer.WpPrinter;
import wpprinter.printer.utility.Command;

public class LMBAdvantechPrinterService implements LMBPrinterService<LMBAdvantechTicketPrinter>, PrinterReader {

    /**
     * Set only by the handler's state messages and by the detach broadcast; connectService and
     * disconnectService never assign it.
     */
    private boolean isConnected = false;
    /**
     * Null until the first connectService call, which builds a new instance each time it runs.
     */
    private WpPrinter wpPrinter;
    private Handler wpHandler;
    /**
     * Alignment code shared by printLine and printBitmap: 0 left, 1 center (the default), 2 right,
     * as mapped in setAlignement.
     */
    private int alignement = 1;

    @Override
    public int getReaderTitleTextSize() {
        return currentPrinter.getTitleTextSize();
    }

    @Override
    public int getReaderTitleWidth() {
        return currentPrinter.getTitleWidth();
    }

    @Override
    public void addBarcode(String barcode) {
        // Width and height come from the printer settings; the other arguments are the same for
        // every barcode.
        wpPrinter.print1dBarcode(barcode, 73, 1, currentPrinter.getBarcodeWidth(), currentPrinter.getBarcodeHeight(), 0, false);
    }

    @Override
    public void printBitmap(Bitmap bitmap) {
        // The bitmap is printed at its own pixel size, placed by the alignment last chosen through
        // setAlignement.
        wpPrinter.printBitmap(bitmap, alignement, bitmap.getWidth(), bitmap.getHeight(), false);
    }

    @Override
    public void addCut() {
        wpPrinter.cutPaper(6, false);
    }

    @Override
    public void printLine(String text, JsonWrapperReader.TextAlign align, List<JsonWrapper.TextStyle> style) {
        // Accents are stripped only when the printer is configured as unable to show symbols.
        String toPrint = !currentPrinter.isSymbolDisplayable() ? StringsUtils.removeAccents(text) : text;
        // The align and style parameters are not read; the stored alignement decides placement, so
        // setAlignement must be called before the line for it to take effect.
        wpPrinter.printText(toPrint, alignement, 0, 10, false);
        // One line feed follows each text, so every call ends on a new line.
        wpPrinter.lineFeed(1, false);
    }

    @Override
    public void setAlignement(JsonWrapperReader.TextAlign align) {
        switch (align){
            case LEFT:
                this.alignement = 0;
                break;
            case RIGHT:
                this.alignement = 2;
                break;
            case CENTER:
                this.alignement = 1;
                break;
            // Any other value leaves the previous alignment in place.
            default:
                break;
        }
    }

    @Override
    public void jump(int numbers) {
        // Feeds the given count of blank lines in one printer call; for example jump(3) advances
        // three lines.
        wpPrinter.lineFeed(numbers, false);
    }

    @Override
    public int getBottomSpace() {
        return 1;
    }

    private Handler getHandler(){
        // Built lazily once and reused for every WpPrinter created later, so each connection's
        // state messages go through the same logic.
        if(wpHandler == null){
            // Bound to the main looper, so connection callbacks and isConnected updates run on the
            // main thread whatever thread the library posts from.
            wpHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    // arg1 carries the printer state: 2 when connected, 0 when disconnected
                    switch (message.arg1){
                        case 2:{
                            if(connectionCallback != null){
                                connectionCallback.onConnected();
                            }
                            isConnected = true;
                            break;
                        }
                        case 0:{
                            if(connectionCallback != null){
                                connectionCallback.onDisconnected();
                            }
                            isConnected = false;
                            break;
                        }
                        default:
                            break;
                    }
                    // Returning false lets the Handler go on to its own handleMessage after this
                    // callback, as Handler.Callback defines.
                    return false;
                }
            });
        }
        return wpHandler;

    }

    /** To access the Application Context*/
    private Context context;
    /** The USB device*/
    private UsbDevice device;
    /** To ask for permission to USB contact*/
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    /**
     * Replaced by the printer passed to connectService; the reader methods take sizes, barcode
     * dimensions and symbol support from it.
     */
    private LMBAdvantechTicketPrinter currentPrinter;
    /**
     * Kept so the permission receiver and the handler can still answer this connectService call
     * after its asynchronous steps finish.
     */
    private LMBConnectionCallback connectionCallback;
    /** The registered USB receiver, null when none is registered*/
    private AdvantechBroadcastReceiver usbReceiver;

    public LMBAdvantechPrinterService(Context context, LMBAdvantechTicketPrinter printerToUse) {
        this.context = context;
        this.currentPrinter = printerToUse;
    }

    @Override
    public void connectService(LMBAdvantechTicketPrinter printerToUse, LMBConnectionCallback connectionCallback) {
        this.currentPrinter = printerToUse;
        // The library posts its state changes to the shared handler, which completes the
        // connection flow.
        wpPrinter = new WpPrinter(context, getHandler(), null);
        this.connectionCallback = connectionCallback;
        try{
            // Recovery of USB devices
            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
            for (UsbDevice usbDevice : deviceList.values()) {
                // The printer address holds the USB product id, and the first attached device with
                // that id is used.
                if(usbDevice.getProductId() == GetterUtil.getInt(this.currentPrinter.getAddress())){
                    device = usbDevice;
                    currentPrinter.setUsbDevice(device);
                    // Returning here leaves the result pending: the receiver or the handler
                    // reports it once the user answers the permission request.
                    askPermission();
                    return;
                }
            }
            // No attached device matched, so the caller learns at once that no connection was
            // made.
            this.connectionCallback.onDisconnected();
        }catch (Exception e){
            // Any failure while scanning devices is reported as a disconnection, and the stack
            // trace is printed.
            this.connectionCallback.onDisconnected();
            e.printStackTrace();
        }
    }

    /** Registers the USB receiver and asks the user for permission to access the device */
    private void askPermission(){
        try {
            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            // The intent is bound to this app's package. FLAG_MUTABLE is added from Android 12
            // because the system writes the permission-granted extra into this intent, and
            // FLAG_ONE_SHOT limits it to one delivery.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()),
                    PendingIntent.FLAG_ONE_SHOT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
            // Creation of IntentFilter
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            filter.addAction("permission");
            filter.addAction(ACTION_USB_PERMISSION);

            // From Android 13 an export flag is required when registering for app-defined actions
            // such as ACTION_USB_PERMISSION. The receiver is not exported: the permission broadcast
            // comes through this app's own PendingIntent.
            if (usbReceiver == null) {
                // Built only when none is held, so repeated connectService calls don't add
                // duplicate receivers; disconnectService clears the field so the next connection
                // registers again.
                usbReceiver = new AdvantechBroadcastReceiver();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(usbReceiver, filter);
                }
            }
            // The permission request needs the system UsbManager; the receiver stays registered
            // either way.
            if (manager != null)
                manager.requestPermission(device, permissionIntent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void disconnectService(LMBAdvantechTicketPrinter printerToUse, LMBDisconnectionCallback disconnectionCallback) {
        // Null before the first connectService call, hence the check.
        if(wpPrinter != null){
            wpPrinter.disconnect();
        }
        if(usbReceiver != null){
            // Unregistered and cleared so that askPermission registers a fresh receiver on the
            // next connection.
            context.unregisterReceiver(usbReceiver);
            usbReceiver = null;
        }
        // The callback fires right after these calls, without waiting for any state message from
        // the printer.
        disconnectionCallback.onDisconnected();
    }

    @Override
    public boolean isServiceConnecting() {
        // Connection progress is not tracked, so this returns false even while a permission
        // request is pending.
        return false;
    }

    @Override
    public boolean isServiceConnected() {
        return isConnected;
    }

    @Override
    public int getLineLenght() {
        return currentPrinter.getLineLenght();
    }

    /**
     * Receives the answer to the USB permission request and the device detachment broadcasts, and
     * acts on the outer service's device and WpPrinter.
     */
    private class AdvantechBroadcastReceiver extends BroadcastReceiver {

        /**
         * Get the action and identify the device for the action
         *
         * @param context  The application context.
         * @param intent   The intent that was broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // A grant connects WpPrinter to the matched device; onConnected comes later, from
                // the handler.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    wpPrinter.connect(device);
                } else if (connectionCallback != null) {
                    connectionCallback.onDisconnected();
                }
            }

            // The detached device is not compared with device, so any USB detachment while the
            // receiver is registered disconnects the printer and clears isConnected.
            if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                wpPrinter.disconnect();
                isConnected = false;
            }
        }
    }

    @Override
    public void openDrawer(LMBAdvantechTicketPrinter printerToUse, LMBPrintingCallback printingCallback) {
        // The drawer command runs on a background thread through AsyncTask, so
        // printingCallback.onDone is called from that thread, not from the caller's thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (wpPrinter != null) {
                    wpPrinter.executeDirectIo(Command.KICKOUT_DRAWER1, false);
                }
                // Reported as done whether or not a WpPrinter exists to send the command.
                printingCallback.onDone();
                return null;
            }
        }.execute();
    }

}
