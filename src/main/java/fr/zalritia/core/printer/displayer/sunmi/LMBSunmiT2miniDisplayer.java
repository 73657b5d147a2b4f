/*
 * Shows display actions on the small built-in LCD by borrowing the ticket printer's inner service.
 * display renders the action through the base class, decodes the PNG back into a Bitmap and hands
 * it to the service's displayLcdBitmap on the printer thread pool. If the service is not
 * connected, it connects first and retries display from the connection callback.
 */
package fr.zalritia.core.printer.displayer.sunmi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import fr.zalritia.core.CrashlyticsUtils;
import fr.zalritia.core.printer.displayer.DisplayAction;
import fr.zalritia.core.printer.displayer.LineDisplayerCallback;
import fr.zalritia.core.printer.printerServices.LMBConnectionCallback;
import fr.zalritia.core.printer.printerServices.sunmi.LMBSunmiInnerPrinterService;
import fr.zalritia.core.printer.printers.sunmi.LMBSunmiT2MiniTicketPrinter;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;

import java.io.FileInputStream;

public class LMBSunmiT2miniDisplayer extends LMBSunmiDisplayer {

    private LMBSunmiT2MiniTicketPrinter printer;

    /**
     * A 20-character line length and a 128-pixel render width.
     */
    private static final int lineLenght = 20;
    private static final int textSize = 10;
    private static final int maxWidth = 128;
    private static final int spaceMulti = 2;
    private static LMBSunmiT2miniDisplayer INSTANCE;

    private LMBSunmiT2miniDisplayer(LMBSunmiT2MiniTicketPrinter printer) {
        super(lineLenght, textSize, maxWidth, spaceMulti);
        this.printer = printer;
    }

    /**
     * The printer argument is used only on the first call; later calls return the existing
     * instance with its original printer.
     */
    public static LMBSunmiT2miniDisplayer getInstance(LMBSunmiT2MiniTicketPrinter printer){
        if(INSTANCE == null){
            INSTANCE = new LMBSunmiT2miniDisplayer(printer);
        }
        return INSTANCE;
    }


    /**
     * Only logs; the printer service connection stays open.
     */
    @Override
    public void disconnect() {
        Log.e(getClass().getSimpleName(), "DISCONNECT");
    }

    @Override
    public void display(final LineDisplayerCallback callback, final DisplayAction action) {
        if(getService().isServiceConnected()){
            try {
                Bitmap bmp;
                // The stream is closed by try-with-resources. A null file from an unhandled action
                // makes FileInputStream throw, which is caught below, reported to the callback and
                // recorded.
                try (FileInputStream in = new FileInputStream(generateFileToSend(action))) {
                    bmp = BitmapFactory.decodeStream(in);
                }
                // Rendering and decoding run on the calling thread, while the LCD call runs on
                // PRINTER_POOL. The callback is passed along so the service can report the
                // outcome.
                new DisplayAsync(callback, bmp).executeOnExecutor(LMBPrinterUtils.PRINTER_POOL);
            } catch (Exception e) {
                callback.onFailed();
                CrashlyticsUtils.recordException(e);
            }
        } else {
            // Both connected outcomes call display again, which re-checks isServiceConnected
            // before rendering.
            getService().connectService(printer, new LMBConnectionCallback() {
                @Override
                public void onConnected() {
                    display(callback, action);
                }

                @Override
                public void onAlreadyConnected() {
                    display(callback, action);
                }

                @Override
                public void onDisconnected(Exception reason) {
                    callback.onFailed();
                }
            });
        }
    }

    /**
     * Requires that the printer's service is an LMBSunmiInnerPrinterService; any other type throws
     * ClassCastException here.
     */
    private LMBSunmiInnerPrinterService getService(){
        return (LMBSunmiInnerPrinterService) printer.getService();
    }

    private class DisplayAsync extends AsyncTask<Void, Void, Void> {

        private Bitmap bitmapMessage;
        private LineDisplayerCallback callback;

        private DisplayAsync(LineDisplayerCallback callback, Bitmap bitmapMessage) {
            this.callback = callback;
            this.bitmapMessage = bitmapMessage;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            getService().displayLcdBitmap(bitmapMessage, callback);
            return null;
        }
    }
}
