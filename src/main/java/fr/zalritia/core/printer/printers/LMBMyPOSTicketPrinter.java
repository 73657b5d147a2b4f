/*
 * Drives the printer built into a myPOS terminal by sending broadcasts to the myPOS app rather
 * than opening a direct connection. The inner service stores each piece of a ticket as a
 * PrinterCommand in a list that instanciateForPrint creates. sendPrint turns that list into JSON,
 * sends it in a print intent, and relies on a registered receiver to pass the outcome to the
 * caller's callback. A lock and an isPrinting flag keep a single job in flight, and a timer clears
 * the flag if no result broadcast arrives. Discovery offers this printer only when the myPOS app
 * is installed.
 */
package fr.zalritia.core.printer.printers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.mypos.smartsdk.MyPOSAPI;
import com.mypos.smartsdk.print.PrinterCommand;

import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.images.BitmapUtils;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.PrinterDisplayParams;
import fr.zalritia.core.printer.PrinterModel;
import fr.zalritia.core.printer.PrinterReader;
import fr.zalritia.core.printer.bitmap.BarcodeUtils;
import fr.zalritia.core.printer.printerServices.LMBConnectionCallback;
import fr.zalritia.core.printer.printerServices.LMBDisconnectionCallback;
import fr.zalritia.core.printer.printerServices.LMBPrinterService;
import fr.zalritia.core.printer.printerServices.LMBPrintingCallback;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.tpe.mypos.MyPosDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LMBMyPOSTicketPrinter extends LMBBasicTicketPrinter {

    /**
     * Created on the first executeGetService call and reused afterwards; it also serves as the
     * PrinterReader.
     */
    private LMBMyPOSService service;

    public LMBMyPOSTicketPrinter(String deviceName) {
        super(CONNEXION_TYPE.BUILTIN, DEVICE_MARQUE.MY_POS, deviceName);
    }

    public LMBMyPOSTicketPrinter(PrinterModel model) {
        super(DEVICE_MARQUE.MY_POS, model);
    }

    @Override
    public PrinterDisplayParams.PrinterDefautParams getDefautParams() {
        return new PrinterDisplayParams.MyPos();
    }

    @Override
    public String getDisplayableTypeName() {
        return "";
    }

    @Override
    public LMBPrinterService executeGetService() {
        if(service == null){
            service = new LMBMyPOSService();
        }
        return service;
    }

    @Override
    public PrinterReader getPrinterReader() {
        // Returns the same object that executeGetService builds, so it stays null until that
        // method has run once.
        return service;
    }

    @Override
    public boolean isDeletable(){
        return false;
    }

    @Override
    public boolean setUtilisable(){
        return false;
    }

    public static class MyPOSPrinterUtils extends LMBAbstractTicketPrinter.AbstractPrinterUtils {

        @Override
        public void searchDevices(Context context, LMBPrinterUtils.DeviceSearchListener discoverListener) {

            // Finds at most one printer, synchronously; onFinish is reported whether or not the
            // app is present.
            if(MyPosDevice.appMyPostInstalled()){
                LMBMyPOSTicketPrinter basicPrinter = new LMBMyPOSTicketPrinter("Printer MyPos");
                discoverListener.onDeviceFound(new PrinterToAdd.Basic(basicPrinter));
            }
            discoverListener.onFinish();
        }

        @Override
        public void stopSearchDevices() {
            //UN-IMPLEMENTED
        }
    }



    /**
     * Non-static inner class, so it reads line length, title sizes, barcode and logo dimensions
     * and the time-out from the enclosing printer.
     */
    public class LMBMyPOSService implements LMBPrinterService, PrinterReader{

        /**
         * Registered once with the application context on the first non-empty sendPrint and kept
         * for later jobs; each job swaps in its own callback.
         */
        private MyPOSPrinterResultReceiver broadcastReceiver;
        private final Object lock = new Object();
        /**
         * Volatile because the timer thread and the receiver clear it outside the lock.
         */
        private volatile boolean isPrinting = false;

        /**
         * Null until instanciateForPrint runs, so that call must come before any add, print or
         * sendPrint.
         */
        private List<PrinterCommand> commands;
        /**
         * Used by printLine when no alignment is passed, as jump does.
         */
        private JsonWrapperReader.TextAlign currentAlign;
        private Timer printTimer;

        public LMBMyPOSService(){
        }

        /**
         * The built-in printer needs no link, so connection and disconnection are reported as
         * complete at once.
         */
        @Override
        public void connectService(final LMBAbstractTicketPrinter printer, final LMBConnectionCallback callback) {
            //UN-IMPLEMENTED
            callback.onConnected();
        }

        @Override
        public void disconnectService(LMBAbstractTicketPrinter printer, LMBDisconnectionCallback disconnectionCallback) {
            //UN-IMPLEMENTED
            disconnectionCallback.onDisconnected();
        }

        @Override
        public boolean isServiceConnected() {
            return true;
        }

        @Override
        public boolean isServiceConnecting() {
            return false;
        }

        @SuppressLint("UnspecifiedRegisterReceiverFlag")
        @Override
        public void sendPrint(LMBAbstractTicketPrinter printer, LMBPrintingCallback callback) {
            // An empty job sends no intent and succeeds immediately.
            if(commands.isEmpty()){
                callback.onDone();
                return;
            }

            if(broadcastReceiver == null){
                broadcastReceiver = new MyPOSPrinterResultReceiver();
                // The exported/not-exported flag exists from API 33 (TIRAMISU); RECEIVER_EXPORTED
                // lets a broadcast from the separate myPOS app reach this receiver.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    CommonsCore.getContext().registerReceiver(broadcastReceiver, new IntentFilter("com.mypos.broadcast.PRINTING_DONE"), Context.RECEIVER_EXPORTED);
                }else{
                    CommonsCore.getContext().registerReceiver(broadcastReceiver, new IntentFilter("com.mypos.broadcast.PRINTING_DONE"));
                }
            }
            // The callback is given to the receiver only once this print is actually sent.

            String commandStringList = new Gson().toJson(commands);
            // The commands are already serialized at this point, so a caller may clear the list
            // afterwards, as checkSafe does, without changing what this intent carries.
            Intent printIntent = new Intent("com.mypos.action.PRINT");
            printIntent.putExtra("commands", commandStringList);
            printIntent.putExtra("bottom_space", false);
            // The check and the setting of isPrinting happen together under the lock, so two
            // callers cannot both start a job.
            synchronized (lock) {
                if (!isPrinting) {
                    isPrinting = true;
                    broadcastReceiver.setCallback(callback);
                    // The local copy lets the task cancel its own timer even if a later job has
                    // replaced printTimer.
                    final Timer timer = new Timer();
                    printTimer = timer;
                    // Fires after (getTimeOut() - 1) * 1000 ms, so a time-out of 10 gives 9000 ms.
                    // It then frees the printer for the next job without calling the callback.
                    printTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            isPrinting = false;
                            timer.cancel();
                        }
                    }, 1000L * (getTimeOut() -1));
                    Log_Dev.printers.i(LMBMyPOSService.class, "sendPrint");
                    MyPOSAPI.sendExplicitBroadcast(CommonsCore.getContext(), printIntent);
                    return;
                }
                // Une impression est déjà en cours : on réessaie un peu plus tard
                AndroidUtils.sleep(100);
                // The retry runs while this thread still holds the lock, which Java monitors allow
                // because they are reentrant. The thread therefore waits in 100 ms steps until the
                // timer or the receiver clears isPrinting.
                sendPrint(printer, callback);
            }
        }

        @Override
        public void instanciateForPrint() {
            commands = new ArrayList<>();
        }

        @Override
        public int getLineLenght() {
            return LMBMyPOSTicketPrinter.this.getLineLenght();
        }

        @Override
        public int getReaderTitleTextSize() {
            return LMBMyPOSTicketPrinter.this.getReaderTitleTextSize();
        }

        @Override
        public int getReaderTitleWidth() {
            return LMBMyPOSTicketPrinter.this.getTitleWidth();
        }

        @Override
        public void addBarcode(String code) {
            try {
                // The height is 1.5 times the configured barcode height, so 100 gives 150 pixels;
                // the width is the maximum logo width.
                Bitmap barcode = BarcodeUtils.createBarCode(code, BarcodeFormat.CODE_128, (int) (getBarcodeHeight() * 1.5f), getMaxLogoWidth());
                if(barcode != null){
                    // Blank lines before and after set the image apart from the text; nothing is
                    // added when no bitmap comes back.
                    jump(1);
                    commands.add(new PrinterCommand(PrinterCommand.CommandType.IMAGE, barcode));
                    jump(1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        @Override
        public void printBitmap(Bitmap bitmap) {
            try {
                Bitmap immutableImage = Bitmap.createBitmap(bitmap);
                // Scaled to fit within a square whose side is the maximum logo width.
                immutableImage = BitmapUtils.resize(immutableImage, getMaxLogoWidth(), getMaxLogoWidth());
                commands.add(new PrinterCommand(PrinterCommand.CommandType.IMAGE, immutableImage));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void addCut() {
            String cutline = "";
            // Builds getLineLenght()/2 pairs of "- ", so 32 gives 16 pairs and a 32-character
            // dashed line; an odd length such as 33 still gives 32 characters.
            for (int i = 0; i < getLineLenght() / 2; i++) {
                cutline += "- ";
            }
            printLine(cutline, JsonWrapperReader.TextAlign.LEFT, null);
            // Each cut sends everything queued so far as its own job and empties the list, so a
            // ticket with several cuts becomes several jobs.
            checkSafe();
        }

        @Override
        public void setAlignement(JsonWrapperReader.TextAlign align) {
            this.currentAlign = align;
        }

        @Override
        public void printLine(String text, JsonWrapperReader.TextAlign align, List<JsonWrapper.TextStyle> styles) {
            // An explicit alignment wins over the stored one; with neither, translateAlignment
            // falls back to left.
            PrinterCommand.Alignment myPosAlignment = translateAlignment(align == null ? currentAlign : align);
            commands.add(new PrinterCommand(PrinterCommand.CommandType.TEXT, text).setAlignment(myPosAlignment));
        }

        @Override
        public void jump(int nb) {
            for (int i = 0; i < nb; i++) {
                // Each blank line is a separate TEXT command holding one newline.
                printLine("\n", null, null);
            }
        }

        @Override
        public int getBottomSpace() {
            return LMBMyPOSTicketPrinter.this.getBottomSpace();
        }

        @Override
        public void openDrawer(LMBAbstractTicketPrinter printer, LMBPrintingCallback callback) {
            // The callback reports done right after sending, without waiting for any answer.
            CommonsCore.getContext().sendBroadcast(new Intent("com.mypos.action.OPAN_CASH_DRAWER"));
            callback.onDone();
        }


        private PrinterCommand.Alignment translateAlignment(JsonWrapperReader.TextAlign align) {
            PrinterCommand.Alignment myPosAlignment = null;
            if (align == null) {
                myPosAlignment = PrinterCommand.Alignment.ALIGN_LEFT;
            } else {
                // Left is the default for every value the switch does not list, LEFT itself
                // included.
                myPosAlignment = PrinterCommand.Alignment.ALIGN_LEFT;
                switch (align) {
                    case CENTER:
                        myPosAlignment = PrinterCommand.Alignment.ALIGN_CENTER;
                        break;
                    case RIGHT:
                        myPosAlignment = PrinterCommand.Alignment.ALIGN_RIGHT;
                        break;
                }
            }

            return myPosAlignment;
        }

        /**
         * Envoie immédiatement les commandes en attente puis vide la liste.
         */
        private void checkSafe(){
            sendPrint(LMBMyPOSTicketPrinter.this, new LMBPrintingCallback() {
                @Override
                public void onDone() {
                }

                @Override
                public void onFailed(String message) {
                }
            });
            // sendPrint has already serialized the list into its intent when it returns, so
            // clearing here only prepares for the next content.
            commands.clear();
        }

        private class MyPOSPrinterResultReceiver extends BroadcastReceiver {

            private LMBPrintingCallback callback;

            private void setCallback(LMBPrintingCallback callback) {
                this.callback = callback;
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra also reads as -1.
                int statusCode = intent.getIntExtra("printer_status", -1);
                Log_Dev.printers.i(MyPOSPrinterResultReceiver.class, "onReceive", "Statut : " + statusCode);
                // Shares printTimer and isPrinting with the enclosing service: a result stops the
                // fallback timer and frees the printer at once.
                printTimer.cancel();
                isPrinting = false;
                // Only statuses 0 and -1 reach the callback; any other status leaves it uncalled.
                if (statusCode == 0) {
                    callback.onDone();
                }
                if (statusCode == -1) {
                    callback.onFailed("");
                }
            }
        }
    }
}
