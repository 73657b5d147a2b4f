/*
 * Drives an Epson receipt printer through the ePOS Print SDK, plus cheque handling through a
 * shared HybridPrinter. The construction methods (text, styles, images, barcodes, cuts, blank
 * lines) all queue commands on one lazily created Builder. sendPrint opens the printer, sends that
 * buffer with a 20-second timeout, and hands the outcome to finalizeObject, which closes the
 * session, clears the buffer and calls the callback. Every connect, print, drawer and simple
 * cheque action is gated by updateService: the base class always returns true, while USBService
 * looks the printer up in Android's USB device list by serial number and may rewrite its stored
 * device name. Callers are expected to run beforePrint, then the construction calls, then
 * sendPrint.
 */
package fr.zalritia.core.printer.printerServices.epson;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.HybridPrinter;
import com.epson.eposprint.Builder;
import com.epson.eposprint.EposException;
import com.epson.eposprint.Print;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.CrashlyticsUtils;
import fr.zalritia.core.images.BitmapUtils;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.printer.CheckControlCallback;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.PrinterReader;
import fr.zalritia.core.printer.printerServices.LMBConnectionCallback;
import fr.zalritia.core.printer.printerServices.LMBDisconnectionCallback;
import fr.zalritia.core.printer.printerServices.LMBPrinterService;
import fr.zalritia.core.printer.printerServices.LMBPrintingCallback;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.printers.LMBEpsonTicketPrinter;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.core.utils.StringsUtils;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class LMBEpsonPrinterService implements LMBPrinterService<LMBEpsonTicketPrinter>, PrinterReader {

    /**
     * Set by connectService when a test open succeeds, and cleared by a failed attempt or by
     * disconnectService.
     */
    private boolean connected = false;
    /**
     * Nothing in this class assigns this field after its initializer, so isServiceConnecting
     * reports false.
     */
    private boolean connecting = false;
    protected LMBEpsonTicketPrinter printer;
    /**
     * One command buffer shared by every construction method and by the drawer task; beforePrint
     * and close clear it, so it lives across prints.
     */
    private Builder builder;
    /**
     * Timeout in milliseconds passed to each sendData call.
     */
    private int SEND_TIMEOUT = 20 * 1000;
    private Print epsonPrinter;
    private HybridPrinter hybridPrinter;
    /**
     * True only once an openPrinter call has succeeded; connectService resets it before its
     * attempt, and close resets it again.
     */
    private boolean opened = false;
    /**
     * Text of the latest failure; errorCodeToString(null) also yields "NONE", so a failure without
     * an exception or message leaves this value.
     */
    private String lastError = "NONE";

    /**
     * Both SDK objects are built with the application context; a constructor failure is only
     * printed and leaves that field null, and close checks epsonPrinter for null before using it.
     */
    public LMBEpsonPrinterService(LMBEpsonTicketPrinter printer) {
        this.printer = printer;
        try {
            epsonPrinter = new Print(CommonsCore.getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            hybridPrinter = new HybridPrinter(0, CommonsCore.getContext());
        } catch (Epos2Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the USB serial with the printer's address ignoring case, e.g. serial "ABC12" and
     * address "abc12" match. A blank serial gives false, and so does any exception (a null address
     * included), which is logged.
     */
    private static boolean deviceMatch(UsbDevice device, LMBAbstractTicketPrinter printer) {
        try {
            String serial = device.getSerialNumber();
            return StringUtils.isNotBlank(serial) &&
                    serial.toLowerCase().equals(printer.getAddress().toLowerCase());
        } catch (Exception e) {
            Log_Dev.printers.w(LMBEpsonPrinterService.class, "deviceMatch", "exception a cause du pattern match", false);
            return false;
        }
    }

    @Override
    public final void connectService(LMBEpsonTicketPrinter printer, LMBConnectionCallback callback) {
        if (updateService()) {
            int deviceType = getDeviceType();
            String nameForPrint = "";
            try {
                // The USB prefix is stripped before the name reaches the SDK; sendPrint and the
                // drawer task strip it the same way.
                nameForPrint = printer.getNameForPrint().replace(LMBAbstractTicketPrinter.CONNEXION_TYPE.USB.prefix, "");
                Log_Dev.printers.i(LMBEpsonPrinterService.class, "connectService", "Connecting to : " + nameForPrint);
                // Reset here so the check below reflects only this attempt and not an earlier
                // open.
                opened = false;
                openPrinter(deviceType, nameForPrint);
                if (!opened) {
                    throw new Exception("Impossible d'ouvrir l'imprimante");
                }
            } catch (Exception e) {
                printer.logInfo("connectService", error(e));
                connected = false;
                if (callback != null) {
                    callback.onDisconnected();
                }
                return;
            }
            // Reached only after a successful open; the session is released at once and only the
            // flag is kept.
            close();
            connected = true;
            if (callback != null) {
                callback.onConnected();
            }
        } else {
            if (callback != null) {
                callback.onDisconnected();
            }
        }
    }

    @Override
    public void disconnectService(LMBEpsonTicketPrinter printer, LMBDisconnectionCallback callback) {
        // No SDK call is made; the callback receives a new Exception with no message.
        connected = false;
        if (callback != null) {
            callback.onDisconnected(new Exception());
        }
    }

    @Override
    public boolean isServiceConnected() {
        return connected;
    }

    @Override
    public boolean isServiceConnecting() {
        return connecting;
    }

    /**
     * Created on first use from the model name for the printer's model id. On failure the
     * exception is recorded in Crashlytics and rethrown, and the field stays null, so the next
     * call tries again.
     */
    private Builder getBuilder() throws EposException {
        if (builder == null) {
            try {
                builder = new Builder(LMBEpsonTicketPrinter.EpsonModels.getModelName(printer.getModelId()), 0, CommonsCore.getContext());
            } catch (EposException e) {
                CrashlyticsUtils.recordException(e);
                Log_Dev.printers.w(LMBEpsonPrinterService.class, "getBuilder", e);
                throw e;
            }
        }
        return builder;
    }

    @Override
    public final boolean beforePrint(LMBEpsonTicketPrinter printer, LMBPrintingCallback callback) {
        try {
            getBuilder().clearCommandBuffer();
        } catch (Exception ignored) {
        }
        return true;
    }

    @Override
    public final void sendPrint(LMBEpsonTicketPrinter printer, LMBPrintingCallback callback) {
        if (updateService()) {
            try {
                int deviceType = getDeviceType();
                String nameForPrint = printer.getNameForPrint().replace(LMBAbstractTicketPrinter.CONNEXION_TYPE.USB.prefix, "");
                Log_Dev.printers.i(LMBEpsonPrinterService.class, "sendPrint", "starting on " + nameForPrint);

                // One-element arrays act as out parameters that the SDK fills.
                int[] pStatus = new int[1];
                int[] pBattery = new int[1];
                openPrinter(deviceType, nameForPrint);
                epsonPrinter.getStatus(pStatus, pBattery);
                Log_Dev.printers.i(LMBEpsonPrinterService.class, "sendPrint", "status after open : " + pStatus[0]);

                Builder builder = getBuilder();
                epsonPrinter.sendData(builder, SEND_TIMEOUT, pStatus);
                Log_Dev.printers.i(LMBEpsonPrinterService.class, "sendPrint", "status after send : " + pStatus[0]);
                // Bit 2 du statut : impression réussie
                if ((pStatus[0] & 2) == 2) {
                    finalizeObject(true, callback, null);
                } else {
                    finalizeObject(false, callback, null);
                }
            } catch (EposException e) {
                finalizeObject(false, callback, e);
            } catch (Exception e) {
                Log_Dev.printers.w(getClass(), "sendPrint", e.getMessage(), e);
                finalizeObject(false, callback, null, "Une erreur est survenue");
            }
        } else {
            finalizeObject(false, callback, null, "Imprimante USB non trouvé");
        }
    }

    /**
     * Never throws. On failure opened keeps its previous value, an EposException is logged with
     * its code name, and other exceptions are dropped without a log.
     */
    private final void openPrinter(int deviceType, String nameForPrint) {
        try {
            Log_Dev.printers.i(LMBEpsonPrinterService.class, "openPrinter", "" + deviceType + " - " + nameForPrint + " - Opened : " + opened);
            epsonPrinter.openPrinter(deviceType, nameForPrint);
            opened = true;
        } catch (EposException e) {
            Log_Dev.printers.w(LMBEpsonPrinterService.class, "openPrinter", "Error : " + errorCodeToString(e));
        } catch (Exception e) {
        }
    }

    @Override
    public final void openDrawer(LMBEpsonTicketPrinter printer, LMBPrintingCallback callback) {
        if (updateService()) {
            new OpenDrawerAsync(callback).executeOnExecutor(LMBPrinterUtils.PRINTER_POOL);
        } else {
            callback.onFailed("Périphérique déconnecté");
        }
    }

    @Override
    public int getBottomSpace() {
        return printer.getBottomSpace();
    }

    @Override
    public void readCheck(CheckControlCallback callback) {
        Log_Dev.printers.i(getClass(), "readCheck");
        new EpsonCheckReadlAsync(printer.getNameForPrintCheque(), hybridPrinter, callback);
    }

    @Override
    public void printCheck(BigDecimal value, CheckControlCallback callback) {
        // value must not be null, since toPlainString is called on it for the log line.
        Log_Dev.printers.i(getClass(), "printCheck", "Amount : " + value.toPlainString());
        new EpsonCheckPrintAsync(printer.getNameForPrintCheque(), hybridPrinter, value, callback);
    }

    @Override
    public PrinterReader.LiasseReader getNewLiasseReader(CheckControlCallback callback) {
        EpsonCheckControl checkControl = new EpsonCheckControl(printer.getNameForPrintCheque(), hybridPrinter, callback);
        return new EpsonCheckControl.EpsonLiasseReader(checkControl);
    }

    @Override
    public void simpleConnectCheck(LMBPrinterService.IConnectCheck callback, CheckControlCallback co) {
        Log_Dev.printers.i(getClass(), "simpleConnectCheck");
        boolean result = true;
        if (updateService()) {
            EpsonCheckControl checkControl = new EpsonCheckControl(printer.getNameForPrintCheque(), hybridPrinter, co);
            result = checkControl.connect(true).isSuccess();
        } else {
            result = false;
        }
        callback.onEnd(result);
    }

    @Override
    public void simpleReadCheck(LMBPrinterService.IReadCheck callback, CheckControlCallback co) {
        Log_Dev.printers.i(getClass(), "simpleReadCheck");
        if (updateService()) {
            EpsonCheckControl checkControl = new EpsonCheckControl(printer.getNameForPrintCheque(), hybridPrinter, co);
            checkControl.read(callback);
        } else {
            // Without a device, the read callback receives a connection-error Result instead of a
            // boolean.
            callback.onEnd(new LMBAbstractTicketPrinter.Result(LMBAbstractTicketPrinter.Error.ERROR_CONNEXION));
        }
    }

    @Override
    public void simplePrintCheck(LMBPrinterService.IPrintCheck callback, BigDecimal value, String name, String city, Date date, String signature, CheckControlCallback co) {
        Log_Dev.printers.i(getClass(), "simplePrintCheck", "Amount :" + value.toPlainString() + "\nCompany : " + name + "\nDate : " + date + "\nInfosSupp : " + signature);
        boolean result = true;
        if (updateService()) {
            EpsonCheckControl checkControl = new EpsonCheckControl(printer.getNameForPrintCheque(), hybridPrinter, co);
            result = checkControl.print(value, name, city, date, signature).isSuccess();
        } else {
            result = false;
        }
        callback.onEnd(result);
    }

    @Override
    public void simpleEjectCheck(LMBPrinterService.IEjectCheck callback, CheckControlCallback co) {
        Log_Dev.printers.i(getClass(), "simpleEjectCheck");
        boolean ok = true;
        if (updateService()) {
            EpsonCheckControl checkControl = new EpsonCheckControl(printer.getNameForPrintCheque(), hybridPrinter, co);
            ok = checkControl.eject().isSuccess();
        } else {
            ok = false;
        }
        callback.onEnd(ok);
    }

    @Override
    public void simpleCloseCheck(CheckControlCallback co) {
        Log_Dev.printers.i(getClass(), "simpleCloseCheck");
        if (updateService()) {
            EpsonCheckControl checkControl = new EpsonCheckControl(printer.getNameForPrintCheque(), hybridPrinter, co);
            checkControl.close();
            close();
            co.onEnd(true);
        } else {
            co.onEnd(false);
        }
    }

    /**
     * Maps Bluetooth to 1 and USB to 2; any other connection type passes 0 to openPrinter.
     */
    private int getDeviceType() {
        int deviceType = 0;
        if (printer.getTypeConnexion() == LMBAbstractTicketPrinter.CONNEXION_TYPE.BT) {
            deviceType = 1;
        } else if (printer.getTypeConnexion() == LMBAbstractTicketPrinter.CONNEXION_TYPE.USB) {
            deviceType = 2;
        }
        return deviceType;
    }

    /**
     * Gate called before connect, print, drawer and simple cheque actions; USBService overrides it
     * to locate the USB device.
     */
    protected boolean updateService() {
        //do nothing by default
        return true;
    }

    /**
     * Runs the drawer command on an executor thread, so finalizeObject, and the callback it calls,
     * run on that thread too.
     */
    private class OpenDrawerAsync extends AsyncTask<Void, Void, Void> {
        private LMBPrintingCallback callback;

        private OpenDrawerAsync(LMBPrintingCallback callback) {
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Log_Dev.printers.i(LMBEpsonPrinterService.class, "OpenDrawerAsync", "Openning drawer on: " + printer.getNameForPrint());
                int[] pStatus = new int[1];

                openPrinter(getDeviceType(), printer.getNameForPrint().replace(LMBAbstractTicketPrinter.CONNEXION_TYPE.USB.prefix, ""));

                Log_Dev.printers.d(OpenDrawerAsync.class, "doInBackground", "beginTransaction");
                // The send is wrapped in a transaction; close later calls endTransaction again as
                // part of its cleanup.
                epsonPrinter.beginTransaction();

                // The pulses are appended to the shared builder, so they go out with anything
                // already queued there; finalizeObject's close clears the buffer afterwards.
                getBuilder().addPulse(0, 0);
                getBuilder().addPulse(1, 0);
                getBuilder().addPulse(0, 0);
                getBuilder().addPulse(1, 0);

                Log_Dev.printers.d(OpenDrawerAsync.class, "doInBackground", "sendData");
                epsonPrinter.sendData(getBuilder(), SEND_TIMEOUT, pStatus);
                Log_Dev.printers.d(OpenDrawerAsync.class, "doInBackground", "endTransaction");
                epsonPrinter.endTransaction();

                Log_Dev.printers.d(OpenDrawerAsync.class, "doInBackground", "Statut de retour : " + pStatus[0]);
                // Same check as in sendPrint: the bit with value 2 set means success.
                if ((pStatus[0] & 2) == 2) {
                    finalizeObject(true, callback, null);
                } else {
                    finalizeObject(false, callback, null);
                }
            } catch (EposException e) {
                finalizeObject(false, callback, e);
            } catch (Exception e) {
                // Non-SDK failures report their own message, which finalizeObject uses only when
                // it is not blank.
                finalizeObject(false, callback, null, e.getMessage());
            }

            return null;
        }
    }

    /**
     * Each step catches and logs its own error, so a failure in clearing the buffer or ending the
     * transaction does not stop closePrinter from running.
     */
    private void close() {
        Log_Dev.printers.i(LMBEpsonPrinterService.class, "close");
        opened = false;

        try {
            getBuilder().clearCommandBuffer();
        } catch (Exception e) {
            Log_Dev.printers.w(getClass(), "close.clearCommandBuffer", error(e));
        }

        if(epsonPrinter!=null){
            try {
                epsonPrinter.endTransaction();
            } catch (EposException e) {
                Log_Dev.printers.w(getClass(), "close.endTransaction", error(e));
            }
            try {
                epsonPrinter.closePrinter();
            } catch (EposException e) {
                String s = error(e);
                Log_Dev.printers.w(getClass(), "close.closePrinter", s);
            }
        }
    }

    /**
     * Shorthand for a result with no custom message.
     */
    private void finalizeObject(boolean ok, LMBPrintingCallback callback, EposException e) {
        this.finalizeObject(ok, callback, e, null);
    }

    /**
     * An exception's code name takes priority over the message, e.g. status 4 gives
     * "EPSON_ERR_TIMEOUT" even if a message is passed. The message is used only when there is no
     * exception and it is not blank, and "NONE" is left otherwise. The session is always closed
     * before the callback runs.
     */
    protected void finalizeObject(boolean ok, LMBPrintingCallback callback, EposException e, String error) {
        lastError = errorCodeToString(e);
        if (e==null && StringUtils.isNotBlank(error)){
            lastError = error;
        }
        Log_Dev.printers.i(getClass(), "finalizeObject", "Success : " + ok + "\n"+lastError);
        close();
        if (ok) {
            callback.onDone();
        } else {
            callback.onFailed(lastError);
        }
    }

    //region Construction

    @Override
    public int getLineLenght() {
        return printer.getLineLenght();
    }

    @Override
    public int getReaderTitleTextSize() {
        return printer.getTitleTextSize();
    }

    @Override
    public int getReaderTitleWidth() {
        return printer.getTitleWidth();
    }

    /**
     * Adds alignment 1, the same value setAlignement uses for its centred default, and it stays in
     * effect for later text until another alignment is queued. Failures only update lastError.
     */
    @Override
    public void addBarcode(String data) {
        try {
            getBuilder().addTextAlign(1);
            getBuilder().addBarcode("{B" + data, 10, 0, 0, printer.getBarcodeWidth(), printer.getBarcodeHeight());
        } catch (EposException e) {
            lastError = errorCodeToString(e);
            e.printStackTrace();
        }
    }

    @Override
    public void printBitmap(Bitmap bitmap) {
        try {
            int maxLogoWidth = printer.getMaxLogoWidth();
            Bitmap bmptemp = bitmap;
            if (bmptemp.getWidth() > maxLogoWidth) {
                bmptemp = BitmapUtils.reduceBitmap(bmptemp, maxLogoWidth);
            }
            if (printer.getModelId() == LMBEpsonTicketPrinter.EpsonModels.TM_H6000.getModelId() || printer.getModelId() == LMBEpsonTicketPrinter.EpsonModels.TM_T88.getModelId()) {
                getBuilder().addImage(bmptemp, 0, 0, bmptemp.getWidth(), bmptemp.getHeight(), 1);
            } else {
                getBuilder().addImage(bmptemp,
                            0, 0,
                            bmptemp.getWidth(),
                            bmptemp.getHeight(),
                            -2,
                            -2,
                            -2, 3.0,
                            1);
            }
        } catch (EposException e) {
            lastError = errorCodeToString(e);
            e.printStackTrace();
        }

    }

    @Override
    public void addCut() {
        try {
            jump(2);
            getBuilder().addCut(1);
        } catch (EposException e) {
            lastError = errorCodeToString(e);
            e.printStackTrace();
        }
    }

    @Override
    public void setAlignement(JsonWrapperReader.TextAlign align) {
        try {
            if (align == JsonWrapperReader.TextAlign.RIGHT) {
                getBuilder().addTextAlign(2);
            } else if (align == JsonWrapperReader.TextAlign.LEFT) {
                getBuilder().addTextAlign(0);
            } else {
                getBuilder().addTextAlign(1);
            }
        } catch (EposException e) {
            lastError = errorCodeToString(e);
            e.printStackTrace();

        }
    }

    @Override
    public void printLine(String data, JsonWrapperReader.TextAlign align, List<JsonWrapper.TextStyle> props) {
        data = StringsUtils.trimAfter(data);
        try {
            if (!printer.isSymbolDisplayable()) {
                data = StringsUtils.removeAccents(data);
            }

            String text = data;
            if (printer.isStyleDisplayable()) {
                // This adapter lets the static applyStyles drive the shared SDK builder through
                // the small EposBuilder interface.
                text = applyStyles(new EposBuilder() {
                    @Override
                    public void addTextSize(int width, int height) throws Exception {
                        getBuilder().addTextSize(width, height);
                    }
                    @Override
                    public void addTextStyle(int reverse, int ul, int em, int color) throws Exception {
                        getBuilder().addTextStyle(reverse, ul, em, color);
                    }
                }, data, props, getLineLenght());
            }
            setAlignement(align);
            getBuilder().addText(text + "\n");
            // Size and style are reset whenever styles were given, even on printers where they
            // were not applied, so the next line starts from defaults.
            if (props.size() > 0) {
                // Retour à la taille et au style par défaut
                getBuilder().addTextSize(1, 1);
                getBuilder().addTextStyle(0, 0, 0, 1);
            }
        } catch (Exception e) {
            lastError = error(e);
            e.printStackTrace();
        }
    }

    /**
     * Each size style adds its own addTextSize call, so the last one in the list wins, and the
     * text is respaced for that factor. Bold and underline are collected and sent in one
     * addTextStyle call at the end. Example: [BOLD, TAILLE2] gives addTextSize(2, 2), respacing
     * with factor 2, then addTextStyle(0, 0, 1, 1). An empty list gives only addTextStyle(0, 0, 0,
     * 1).
     */
    public static String applyStyles(EposBuilder builder, String text, List<JsonWrapper.TextStyle> styles, int nbCaractereLigne) throws Exception {
        boolean underline = false;
        boolean bold = false;
        for (JsonWrapper.TextStyle style : styles) {
            if (style.equals(JsonWrapper.TextStyle.NONE)) continue;

            if (style.equals(JsonWrapper.TextStyle.TAILLE2)) {
                builder.addTextSize(2, 2);
                text = DisplayUtils.recalculateSpaceIfNeeded(text, nbCaractereLigne, 2);
            } else if (style.equals(JsonWrapper.TextStyle.TAILLE3)) {
                builder.addTextSize(3, 3);
                text = DisplayUtils.recalculateSpaceIfNeeded(text, nbCaractereLigne, 3);
            } else if (style.equals(JsonWrapper.TextStyle.TAILLE4)) {
                builder.addTextSize(4, 4);
                text = DisplayUtils.recalculateSpaceIfNeeded(text, nbCaractereLigne, 4);
            } else if (style.equals(JsonWrapper.TextStyle.LARGE)) {
                // LARGE doubles only the width, so the text is respaced with factor 2.
                builder.addTextSize(2, 1);
                text = DisplayUtils.recalculateSpaceIfNeeded(text, nbCaractereLigne, 2);
            } else if (style.equals(JsonWrapper.TextStyle.BOLD)) {
                bold = true;
            } else if (style.equals(JsonWrapper.TextStyle.UNDERSCORE)) {
                underline = true;
            }
        }
        builder.addTextStyle(0, underline ? 1 : 0, bold ? 1 : 0, 1);

        return text;
    }

    @Override
    public void jump(int nbLines) {
        for (int i = 0; i < nbLines; i++) {
            try {
                getBuilder().addText("\n");
            } catch (EposException e) {
                lastError = errorCodeToString(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Minimal builder surface that applyStyles needs, so it can work without an SDK Builder.
     */
    public interface EposBuilder {
        void addTextSize(int width, int height) throws Exception;
        void addTextStyle(int reverse, int ul, int em, int color) throws Exception ;
    }
    //endregion

    private static String error(Exception e){
        if(e instanceof EposException){
            return errorCodeToString((EposException) e);
        } else {
            return e.getMessage();
        }
    }

    /**
     * null gives "NONE" and an unlisted status gives "EPSON_UNKNOWN"; e.g. status 9 gives
     * "EPSON_ERR_OFFLINE".
     */
    private static String errorCodeToString(EposException e){
        if(e==null) return "NONE";
        switch (e.getErrorStatus()) {
            case 0:
                return "EPSON_SUCCESS";
            case 1:
                return "EPSON_ERR_PARAM";
            case 2:
                return "EPSON_ERR_OPEN";
            case 3:
                return "EPSON_ERR_CONNECT";
            case 4:
                return "EPSON_ERR_TIMEOUT";
            case 5:
                return "EPSON_ERR_MEMORY";
            case 6:
                return "EPSON_ERR_ILLEGAL";
            case 7:
                return "ERR_PROCESSING";
            case 8:
                return "EPSON_ERR_UNSUPPORTED";
            case 9:
                return "EPSON_ERR_OFFLINE";
            case 255:
                return "EPSON_ERR_FAILURE";
            default:
                return "EPSON_UNKNOWN";
        }
    }

    /**
     * A separate table from errorCodeToString, and the same number differs between them: 2 gives
     * "ERR_CONNECT" here but "EPSON_ERR_OPEN" there. An unlisted state comes back as its decimal
     * text, e.g. 42 gives "42".
     */
    static String getEposExceptionText(int state) {
        String return_text;
        switch (state) {
            case 1:
                return_text = "ERR_PARAM";
                break;
            case 2:
                return_text = "ERR_CONNECT";
                break;
            case 3:
                return_text = "ERR_TIMEOUT";
                break;
            case 4:
                return_text = "ERR_MEMORY";
                break;
            case 5:
                return_text = "ERR_ILLEGAL";
                break;
            case 6:
                return_text = "ERR_PROCESSING";
                break;
            case 7:
                return_text = "ERR_NOT_FOUND";
                break;
            case 8:
                return_text = "ERR_IN_USE";
                break;
            case 9:
                return_text = "ERR_TYPE_INVALID";
                break;
            case 10:
                return_text = "ERR_DISCONNECT";
                break;
            case 11:
                return_text = "ERR_ALREADY_OPENED";
                break;
            case 12:
                return_text = "ERR_ALREADY_USED";
                break;
            case 13:
                return_text = "ERR_BOX_COUNT_OVER";
                break;
            case 14:
                return_text = "ERR_BOX_CLIENT_OVER";
                break;
            case 15:
                return_text = "ERR_UNSUPPORTED";
                break;
            case 255:
                return_text = "ERR_FAILURE";
                break;
            default:
                return_text = String.format("%d", state);
                break;
        }
        return return_text;
    }

    //region USB
    public static class USBService extends LMBEpsonPrinterService {

        public USBService(LMBEpsonTicketPrinter printer) {
            super(printer);
        }

        @Override
        protected boolean updateService() {
            Log_Dev.printers.i(LMBEpsonPrinterService.class, "majUsbDevice", "Start");
            UsbManager usbManager = (UsbManager) CommonsCore.getContext().getSystemService(Context.USB_SERVICE);
            final HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            if (deviceList != null && deviceList.size() != 0) {
                String nameForPrint = printer.getNameForPrint();
                String address = printer.getAddress().toLowerCase();
                // Android keys getDeviceList by device name, so this lookup only works while the
                // stored name still equals the device's current name.
                if (deviceList.containsKey(nameForPrint)) {
                    //--- Si l'adresse contenue au Name for print contient une imprimante
                    UsbDevice device = deviceList.get(nameForPrint);
                    if (!Utils.USBUtils.hasPermission(CommonsCore.getContext(), device)) {
                        Utils.USBUtils.askPermission(device, fr.zalritia.tpe.utils.logging.Log_Dev.getInstance(), new Utils.USBUtils.UsbReceiver.USBPermissionListener() {
                            @Override
                            public void onPermissionGranted() {}
                            @Override
                            public void onPermissionDenied() {}
                        });
                        return false;
                    }
                    String serial = device.getSerialNumber();
                    if (deviceMatch(device, printer)){
                        Log_Dev.printers.i(LMBEpsonPrinterService.class, "majUsbDevice", "End OK pour "+nameForPrint+" : "+serial+" - "+address);
                        return true;
                    } else {
                        Log_Dev.printers.i(LMBEpsonPrinterService.class, "majUsbDevice", "Contient "+nameForPrint+" mais does not match : "+serial+" - "+address);
                    }
                }
                //---- Si l'adresse a changé, on va iterrer la liste des devices pour retrouver le bon.
                //---- On met à jour l'adresse de l'imprimante
                Log_Dev.printers.i(LMBEpsonPrinterService.class, "majUsbDevice","L'imprimante a changé d'adresse USB. NameForPrint : "+nameForPrint+" - Address : "+address);
                String devices = "";
                // The first device whose serial matches wins; the devices string is built only for
                // the failure log.
                for (UsbDevice device : deviceList.values()) {
                    devices += "\nUSB Device à tester  (" + device.getProductName() + ")";
                    if (deviceMatch(device, printer)) {
                        String deviceName = device.getDeviceName();
                        Log_Dev.printers.i(LMBEpsonPrinterService.class, "majUsbDevice","Une nouvelle adresse a été trouvé pour " + deviceName +"  : "+address);
                        // Saving the new device name lets later calls take the fast path again.
                        printer.majNameForPrint(deviceName);
                        printer.save(false);
                        return true;
                    }
                }
                Log_Dev.printers.i(LMBEpsonPrinterService.class, "majUsbDevice","L'imprimante n'a pas été retrouvée."+devices);
                return false;
            } else {
                Log_Dev.printers.w(LMBEpsonPrinterService.class, "majUsbDevice","Aucun périphérique USB trouvé");
                return false;
            }
        }
    }
    //endregion
}
