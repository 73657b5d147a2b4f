/*
 * Emulates a ticket printer in software by drawing each ticket into one growing bitmap instead of
 * sending it to a device. Before each print, the service creates a fresh Builder in beforePrint.
 * The PrinterReader methods (printLine, jump, addBarcode, printBitmap, addCut) then append text
 * and images to that Builder. Finally, sendPrint PNG-encodes the bitmap to Base64, stores it in a
 * static field of EmulatorPrinterUtils and starts a popup activity found by class name. Connection
 * is reported without any hardware, and cheque operations get fixed answers. BitmapBuilder renders
 * the same way but keeps the image for its caller instead of showing a popup.
 */
package fr.zalritia.core.printer.printers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Pair;

import com.google.zxing.BarcodeFormat;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.holder.DebugHolder;
import fr.zalritia.core.images.BitmapUtils;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.printer.CheckControlCallback;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.PrinterDisplayParams;
import fr.zalritia.core.printer.PrinterModel;
import fr.zalritia.core.printer.PrinterReader;
import fr.zalritia.core.printer.bitmap.BarcodeUtils;
import fr.zalritia.core.printer.printerServices.LMBDisconnectionCallback;
import fr.zalritia.core.printer.printerServices.LMBPrinterService;
import fr.zalritia.core.printer.printerServices.LMBPrinterServiceAF;
import fr.zalritia.core.printer.printerServices.LMBPrintingCallback;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.core.utils.StringsUtils;
import fr.zalritia.tpe.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LMBEmulatorTicketPrinter extends LMBBasicTicketPrinter implements PrinterReader {

    /**
     * Drawing target for the current ticket, replaced by the service's beforePrint, so the drawing
     * methods below must only run after beforePrint has created it.
     */
    private Builder builder;
    /**
     * Created lazily on the first executeGetService call and reused afterwards.
     */
    private LMBEmulatorService service;

    /**
     * Used by EmulatorPrinterUtils.searchDevices to offer an emulator printer with the EMULATOR
     * connection type and a fixed name.
     */
    public LMBEmulatorTicketPrinter(){
        super(LMBAbstractTicketPrinter.CONNEXION_TYPE.EMULATOR, "EmulatorPrinter");
    }

    public LMBEmulatorTicketPrinter(PrinterModel description) {
        super(description);
    }

    @Override
    public PrinterDisplayParams.PrinterDefautParams getDefautParams() {
        return new PrinterDisplayParams.Emulator();
    }

    @Override
    public void instanciateForPrint() {
        Log_Dev.printers.d(getClass(), "instanciateForPrint");
    }


    @Override
    public String getDisplayableTypeName() {
        return "";
    }

    @Override
    public LMBPrinterService executeGetService() {
        if(service == null) {
            service = new LMBEmulatorService();
        }
        return service;
    }

    @Override
    public boolean setUtilisable() {
        return false;
    }

    @Override
    public void openDrawer(LMBPrintingCallback callback) {
        // No drawer exists: the request is only logged, and the callback is completed at once.
        Log_Dev.caisse.d(LMBEmulatorTicketPrinter.class, "openDrawer", "Ouverture du tiroir caisse");
        callback.onDone();
    }

    @Override
    public boolean AcceptsDrawer() {
        return true;
    }

    @Override
    public boolean AcceptsLiasse() {
        return true;
    }

    @Override
    public void addBarcode(String code) {
        // The text log receives a row of '|' characters as long as the line length, for example 40
        // bars for a 40-column line. The barcode image goes only into the bitmap.
        String allTrends = "";
        for(int i = 0 ; i < getLineLenght() ; i++){
            allTrends += "|";
        }
        builder.addText(allTrends);
        // Adds one blank line to both the text log and the bitmap, separating the bars from the
        // barcode image.
        jump(1);
        // Height is 1.5 times the configured barcode height, truncated by the int cast, so 101
        // gives 151 pixels. If no barcode can be built, the bars and blank line remain without an
        // image.
        Bitmap barcode = BarcodeUtils.createBarCode(code, BarcodeFormat.CODE_128, (int) (displayParams.getBarcodeHeight() * 1.5f), displayParams.getTitleWidth());
        if (barcode != null) {
            builder.addBitmap(barcode);
        }
    }

    @Override
    public int getBarcodeHeightStep() {
        return 40;
    }

    @Override
    public int getBarcodeWidthStep() {
        return 40;
    }

    @Override
    public void printBitmap(Bitmap bitmapWarning) {
        if(bitmapWarning == null){
            return;
        }
        // The image is first scaled to the maximum logo width. If scaling yields null, nothing is
        // added.
        Bitmap bitmap = BitmapUtils.resizeBitmap(bitmapWarning, displayParams.getMaxLogoWidth());
        if(bitmap == null){
            return;
        }
        Bitmap backgroundBitmap = Bitmap.createBitmap(displayParams.getTitleWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(backgroundBitmap);
        canvas.drawColor(Color.WHITE);
        // Centres the image horizontally on a white strip as wide as the ticket. For example, a
        // 384-pixel title width and a 200-pixel image give x = (384 - 200) / 2 = 92.
        int xPosition = (displayParams.getTitleWidth() - bitmap.getWidth()) / 2;
        Pair<Bitmap, Integer[]> baseBitmapInfo = new Pair<>(backgroundBitmap, null);
        Pair<Bitmap, Integer[]> topBitmapInfo = new Pair<>(bitmap,  new Integer[]{xPosition, 0});
        Bitmap mergedBitmap = BitmapUtils.mergeBitmaps(baseBitmapInfo, topBitmapInfo);
        builder.addBitmap(mergedBitmap);
    }

    @Override
    public PrinterReader getPrinterReader() {
        return this;
    }

    @Override
    public void addCut() {
        // A newly created ARGB_8888 bitmap is fully transparent, so the cut shows as an empty
        // 20-pixel band.
        Bitmap bitmap = Bitmap.createBitmap(displayParams.getTitleWidth(), 20, Bitmap.Config.ARGB_8888);
        builder.addBitmap(bitmap);
    }

    @Override
    public void printLine(String msg, JsonWrapperReader.TextAlign align, List<JsonWrapper.TextStyle> textStylesList) {
        // Centring uses a fixed width of 40 columns rather than getLineLenght, and text styles are
        // ignored. The line goes to the text log and is also rendered in 13-pixel monospace at
        // title width.
        String message = align == JsonWrapperReader.TextAlign.CENTER ? StringsUtils.centerText(msg, 40) : msg;
        builder.addText(message);

        Bitmap bitmap = BitmapUtils.createBitmapFromText(message, Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL), 13, displayParams.getTitleWidth());
        builder.addBitmap(bitmap);
    }

    @Override
    public void jump(int line) {
        // Each blank line goes through printLine with a null alignment, so it is neither centred
        // nor styled and still adds one rendered text row.
        for (int i = 0; i < line; i++) {
            printLine("", null, null);
        }
    }

    /**
     * Inner class so that it can replace the outer printer's builder and read its displayParams.
     */
    public class LMBEmulatorService extends LMBPrinterServiceAF<LMBEmulatorTicketPrinter> {

        @Override
        protected void tryConnect(LMBEmulatorTicketPrinter dev) {
            // Posting to the main looper means onConnected runs later on the main thread, not
            // inside tryConnect itself.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onConnected();
                }
            });
        }

        @Override
        public void disconnectService(LMBEmulatorTicketPrinter dev, LMBDisconnectionCallback callback) {
            // Reports disconnection immediately, since there is no device to release.
            onDisconnected();
        }

        @Override
        public boolean beforePrint(LMBEmulatorTicketPrinter printer, LMBPrintingCallback callback) {
            // Starting a new Builder sized to the title width discards any previous ticket, so
            // each print shows only its own content.
            builder = new Builder(displayParams.getTitleWidth());
            return true;
        }

        @Override
        public void sendPrint(LMBEmulatorTicketPrinter printer, LMBPrintingCallback callback) {
            // The popup is launched and the callback completes right away, without waiting for the
            // popup to be shown or closed.
            builder.print();
            callback.onDone();
        }

        @Override
        public PrinterReader.LiasseReader getNewLiasseReader(CheckControlCallback callback) {
            // Reader for the liasse flow that ignores all content. Only execute does anything: it
            // blocks the calling thread for 2000 ms and then returns a default Result.
            return new PrinterReader.LiasseReader() {
                @Override
                public void setAlignement(JsonWrapperReader.TextAlign align) {

                }

                @Override
                public void printLine(String line, JsonWrapperReader.TextAlign align, List<JsonWrapper.TextStyle> textStyles) {

                }

                @Override
                public LMBAbstractTicketPrinter.Result execute() {
                    Utils.sleep(2000);
                    return new LMBAbstractTicketPrinter.Result();
                }

                @Override
                public void printBitmap(Bitmap bmp) {

                }

                @Override
                public void addBarcode(String codeBarre) {

                }

                @Override
                public int getLineLenght() {
                    return 0;
                }

                @Override
                public void jump(int line) {

                }

                @Override
                public int getReaderTitleTextSize() {
                    return 0;
                }

                @Override
                public int getReaderTitleWidth() {
                    return 0;
                }

                @Override
                public int getBottomSpace() {
                    return 0;
                }

                @Override
                public void addCut() {

                }
            };
        }

        @Override
        public void simpleConnectCheck(LMBPrinterService.IConnectCheck checkCallback, CheckControlCallback callback) {
            // Cheque handling has fixed answers: the connect check fails, reading reports
            // ERROR_PRINTER_NOT_COMPATIBLE, printing fails and ejecting succeeds.
            checkCallback.onEnd(false);
        }

        @Override
        public void simpleReadCheck(LMBPrinterService.IReadCheck checkCallback, CheckControlCallback callback) {
            checkCallback.onEnd(new LMBAbstractTicketPrinter.Result(LMBAbstractTicketPrinter.Error.ERROR_PRINTER_NOT_COMPATIBLE));
        }

        @Override
        public void simplePrintCheck(LMBPrinterService.IPrintCheck checkCallback, BigDecimal montantCheque, String no, String banque,
                                     Date date, String emetteur, CheckControlCallback callback) {
            checkCallback.onEnd(false);
        }

        @Override
        public void simpleEjectCheck(LMBPrinterService.IEjectCheck checkCallback, CheckControlCallback callback) {
            checkCallback.onEnd(true);
        }
    }

    //Classes outils
    public static class EmulatorPrinterUtils extends LMBAbstractTicketPrinter.AbstractPrinterUtils {

        /**
         * Base64 PNG of the last ticket printed by any Builder. It is shared statically and
         * overwritten by each print, and it is set just before the popup activity starts so the
         * popup can read it through getEncoded.
         */
        private static String encoded;
        /**
         * A single listener stored statically for the whole process, replaced by each
         * setPopupEmulatorListerner call.
         */
        private static PopupEmulatorListerner popupEmulatorListerner;

        public static void setPopupEmulatorListerner(PopupEmulatorListerner popupEmulatorListerner) {
            EmulatorPrinterUtils.popupEmulatorListerner = popupEmulatorListerner;
        }

        public static String getEncoded() {
            return encoded;
        }

        public static void setEncoded(String encoded) {
            EmulatorPrinterUtils.encoded = encoded;
        }

        public static PopupEmulatorListerner getPopupEmulatorListerner() {
            return popupEmulatorListerner;
        }

        public interface PopupEmulatorListerner {
            void popupEnded(String encoded);
        }

        /**
         * Pending discovery callback, kept so that stopSearchDevices can cancel it.
         */
        private DisplayUtils.Callback callback = null;
        public EmulatorPrinterUtils() {
            super();
        }

        @Override
        public void searchDevices(Context context, LMBPrinterUtils.DeviceSearchListener deviceListener) {
            // The emulator is offered only when the debug flag is set or one of the two tablet
            // checks matches. Otherwise the search reports nothing.
            if (DebugHolder.USE_EMULATOR_PRINTER.get() ||
                    DebugHolder.GT.isMyTablette() ||
                    DebugHolder.AF.isMyTablette()) {
                // When this callback fires, it reports a new no-argument LMBEmulatorTicketPrinter
                // wrapped as PrinterToAdd.Basic.
                callback = new DisplayUtils.Callback(1500) {
                    @Override
                    public void call() {
                        deviceListener.onDeviceFound(new PrinterToAdd.Basic(new LMBEmulatorTicketPrinter()));
                    }
                };
            }
        }

        @Override
        public void stopSearchDevices() {
            // Cancelling and then clearing the field makes repeated stop calls harmless.
            if (callback != null) {
                callback.cancel();
            }
            callback = null;
        }
    }

    /**
     * Accumulates one ticket as a list of text lines and as a single image that grows downward.
     * The image starts as an empty string rendered at 16 pixels, as wide as the given line width.
     */
    public static class Builder {
        public Bitmap bitmap;
        public List<String> lines = new ArrayList<>();
        public int bmpLineWidth;

        public Builder(int bmpLineWidth) {
            this.bmpLineWidth = bmpLineWidth;
            bitmap = BitmapUtils.createBitmapFromText("", Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL), 16, bmpLineWidth);
        }

        public void addText(String text) {
            lines.add(text);
        }

        public void addBitmap(Bitmap b) {
            // Each call allocates a new image tall enough for both parts, keeping the current
            // width. The old image is drawn at the top and b directly below it, so 384x30 plus
            // 384x20 gives 384x50. Every addition copies the whole ticket, so the cost grows with
            // ticket length.
            Bitmap baseBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight() + b.getHeight(), Bitmap.Config.ARGB_8888);
            Pair<Bitmap, Integer[]> baseBitmapInfo = new Pair<>(baseBitmap, null);
            Pair<Bitmap, Integer[]> topBitmapInfo = new Pair<>(bitmap,  new Integer[]{0, 0});
            Pair<Bitmap, Integer[]> bottomBitmapInfo = new Pair<>(b,  new Integer[]{0, bitmap.getHeight()});
            bitmap = BitmapUtils.mergeBitmaps(baseBitmapInfo, topBitmapInfo, bottomBitmapInfo);
        }

        public void print() {
            try {
                // The popup activity is resolved by name at runtime. If the lookup or any later
                // step throws, the stack trace is printed and no popup appears.
                final Class<?> clazz = Class.forName("fr.zalritia.commons.popup.PopUpPrintEmulator");
                final Context context = CommonsCore.getContext();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] byteArray = baos.toByteArray();
                String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);

                // FLAG_ACTIVITY_NEW_TASK allows the activity to be started from an application
                // context rather than an Activity.
                Intent myIntent = new Intent(context, clazz).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // The image must be stored before startActivity so that it is already available
                // when the popup reads it.
                EmulatorPrinterUtils.setEncoded(encoded);
                context.startActivity(myIntent);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Renders ticket content into one bitmap for its caller, without a text log, the barcode bars
     * row or any popup. Alignment set through setAlignement is ignored.
     */
    public static class BitmapBuilder implements PrinterReader {
        protected Bitmap bitmap;
        protected PrinterDisplayParams displayParams;

        public BitmapBuilder(PrinterDisplayParams displayParams) {
            // Starts from an empty string rendered in 16-pixel monospace at title width, so the
            // image already has that height before anything is added.
            bitmap = BitmapUtils.createBitmapFromText("", Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL), 16, displayParams.getTitleWidth());
            this.displayParams = displayParams;
        }

        @Override
        public int getLineLenght() {
            return displayParams.getLineLenght();
        }

        @Override
        public int getReaderTitleTextSize() {
            return displayParams.getTitleTextSize();
        }

        @Override
        public int getReaderTitleWidth() {
            return displayParams.getTitleWidth();
        }

        @Override
        public void addBarcode(String code) {
            // Unlike the printer's addBarcode, only the barcode image is added, at 1.5 times the
            // configured height.
            Bitmap barcode = BarcodeUtils.createBarCode(code, BarcodeFormat.CODE_128, (int) (displayParams.getBarcodeHeight() * 1.5f), displayParams.getTitleWidth());
            if (barcode != null) {
                addBitmap(barcode);
            }
        }

        @Override
        public void printBitmap(Bitmap bitmapWarning) {
            if(bitmapWarning == null){
                return;
            }
            // This local bitmap shadows the field, so the field changes only through addBitmap at
            // the end.
            Bitmap bitmap = BitmapUtils.resizeBitmap(bitmapWarning, displayParams.getMaxLogoWidth());
            if(bitmap == null){
                return;
            }
            Bitmap backgroundBitmap = Bitmap.createBitmap(displayParams.getTitleWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(backgroundBitmap);
            canvas.drawColor(Color.WHITE);
            int xPosition = (displayParams.getTitleWidth() - bitmap.getWidth()) / 2;
            Pair<Bitmap, Integer[]> baseBitmapInfo = new Pair<>(backgroundBitmap, null);
            Pair<Bitmap, Integer[]> topBitmapInfo = new Pair<>(bitmap,  new Integer[]{xPosition, 0});
            Bitmap mergedBitmap = BitmapUtils.mergeBitmaps(baseBitmapInfo, topBitmapInfo);
            addBitmap(mergedBitmap);
        }

        @Override
        public void addCut() {
            Bitmap bitmap = Bitmap.createBitmap(displayParams.getTitleWidth(), 20, Bitmap.Config.ARGB_8888);
            addBitmap(bitmap);
        }

        @Override
        public void setAlignement(JsonWrapperReader.TextAlign align) {

        }

        @Override
        public void printLine(String msg, JsonWrapperReader.TextAlign align, List<JsonWrapper.TextStyle> textStylesList) {
            // Uses the same fixed 40-column centring and 13-pixel monospace rendering as the
            // printer's printLine.
            String message = align == JsonWrapperReader.TextAlign.CENTER ? StringsUtils.centerText(msg, 40) : msg;
            Bitmap bitmap = BitmapUtils.createBitmapFromText(message, Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL), 13, displayParams.getTitleWidth());
            addBitmap(bitmap);
        }

        @Override
        public void jump(int line) {
            for (int i = 0; i < line; i++) {
                printLine("", null, null);
            }
        }

        @Override
        public int getBottomSpace() {
            return displayParams.getBottomSpace();
        }

        /**
         * Stacks b under the current image on a new bitmap of combined height, keeping the current
         * width.
         */
        public void addBitmap(Bitmap b) {
            Bitmap baseBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight() + b.getHeight(), Bitmap.Config.ARGB_8888);
            Pair<Bitmap, Integer[]> baseBitmapInfo = new Pair<>(baseBitmap, null);
            Pair<Bitmap, Integer[]> topBitmapInfo = new Pair<>(bitmap,  new Integer[]{0, 0});
            Pair<Bitmap, Integer[]> bottomBitmapInfo = new Pair<>(b,  new Integer[]{0, bitmap.getHeight()});
            bitmap = BitmapUtils.mergeBitmaps(baseBitmapInfo, topBitmapInfo, bottomBitmapInfo);
        }

        /**
         * Returns the image as built so far. Each addBitmap replaces the field, so call this after
         * all content has been added.
         */
        public Bitmap getBitmap() {
            return bitmap;
        }
    }

}
