/*
 * Connects to an Aures ESC/POS ticket printer over Bluetooth, network or USB and writes ticket
 * content to it through an ESCPOSPrinter. connectService opens the port chosen by the printer's
 * connection type and starts a RequestHandler thread for Bluetooth and network links. It then
 * builds printerManager, on the USB connection when one exists. disconnectService closes the same
 * port and stops that thread. The reader methods and openDrawer all use printerManager, so they
 * need a successful connectService first, and their print errors are logged rather than returned.
 */
package fr.zalritia.core.printer.printerServices;

import android.content.Context;
import android.graphics.Bitmap;

import com.aures.jpos.printer.ESCPOSPrinter;
import com.aures.port.android.BluetoothPort;
import com.aures.port.android.USBPort;
import com.aures.port.android.USBPortConnection;
import com.aures.port.android.WiFiPort;
import com.aures.request.android.RequestHandler;
import com.google.zxing.BarcodeFormat;

import fr.zalritia.core.images.BitmapUtils;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.PrinterReader;
import fr.zalritia.core.printer.bitmap.BarcodeUtils;
import fr.zalritia.core.printer.printers.LMBAuresTicketPrinter;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.tpe.RCTpe;
import fr.zalritia.tpe.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class LMBAuresPrinterService implements LMBPrinterService<LMBAuresTicketPrinter>, PrinterReader {

    /**
     * Never changes, so isServiceConnecting always reports false.
     */
    private final boolean isConnecting = false;

    /**
     * Set after a successful connectService and cleared at the end of every disconnectService,
     * whether or not the port closed cleanly.
     */
    private boolean isConnected = false;

    private ESCPOSPrinter printerManager;
    /**
     * Runs the RequestHandler for Bluetooth and network links; USB connections don't start one.
     */
    private Thread requestHandler;
    /**
     * Set only by a USB connection; when it is non-null, connectService builds printerManager on
     * it.
     */
    private USBPortConnection usbPortConnection;
    private final LMBAuresTicketPrinter printer;

    public LMBAuresPrinterService(LMBAuresTicketPrinter printer) {
        this.printer = printer;
    }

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

    @Override
    public void addBarcode(String barcode) {
        // The barcode is drawn as a CODE_128 bitmap with zxing, sized by the configured barcode
        // height and title width, then printed as an image.
        Bitmap bitmap = BarcodeUtils.createBarCode(barcode, BarcodeFormat.CODE_128, printer.getBarcodeHeight(), printer.getTitleWidth());
        try {
            // An IOException is only logged, so the caller gets no sign that the barcode was not
            // printed.
            printerManager.printBitmap(bitmap, 1);
        } catch (IOException e) {
            Log_Dev.printers.e(getClass(), "printBitmap", e);
        }
    }

    @Override
    public void printBitmap(Bitmap bitmap) {
        // Converted to black and white before it is sent; as in addBarcode, an IOException is only
        // logged.
        bitmap = BitmapUtils.blackAndWhite(bitmap);
        try {
            printerManager.printBitmap(bitmap, 1);
        } catch (IOException e) {
            Log_Dev.printers.e(getClass(), "printBitmap", e);
        }
    }

    @Override
    public void addCut() {
        printerManager.lineFeed(5);
        printerManager.cutPaper();
    }

    @Override
    public void printLine(String text, JsonWrapperReader.TextAlign align, List<JsonWrapper.TextStyle> style) {
        // A null align or style takes this branch, which also keeps a null align out of the switch
        // in getAlignment, and prints with justification 1. For example printLine("Total", LEFT,
        // null) uses 1, while printLine("Total", LEFT, styles) uses 0.
        if(align == null || style == null){
            try {
                printerManager.printText(text + "\n", 1, 0, 0);
            } catch (UnsupportedEncodingException e) {
                Log_Dev.printers.e(getClass(), "printLine", e);
            }
        }else {
            // The style list only chooses the branch; its entries are never applied to the text.
            int justification = getAlignment(align);
            try {
                printerManager.printText(text + "\n", justification, 0, 0);
            } catch (UnsupportedEncodingException e) {
                Log_Dev.printers.e(getClass(), "printLine", e);
            }
        }
    }

    /**
     * Maps to the justification codes given to printText: RIGHT gives 2, CENTER gives 1, and LEFT
     * or any other value gives 0.
     */
    private int getAlignment(JsonWrapperReader.TextAlign textAlign){
        switch (textAlign){
            case RIGHT:
                return 2;
            case CENTER:
                return 1;
            default:
                return 0;

        }
    }

    @Override
    public void setAlignement(JsonWrapperReader.TextAlign align) {
        /**
         * Not implemented for Aures Printer
         */
    }

    @Override
    public void jump(int numbers) {
        // Each blank line goes through printLine with nulls, so it is printed as a lone newline;
        // jump(2) sends two of them.
        for (int i = 0; i < numbers; i++) {
            printLine("", null, null);
        }
    }

    @Override
    public int getBottomSpace() {
        return 0;
    }

    @Override
    public void connectService(LMBAuresTicketPrinter printerToUse, LMBConnectionCallback connectionCallback) {
        Log_Dev.printers.i(getClass(), "connectService", "Tentative connexion à l'imprimante aures");
        // An existing connection is closed first, with no callback, so the new port replaces it.
        if (isConnected) {
            disconnectService(printerToUse, null);
        }
        try {
            switch (printerToUse.getTypeConnexion()) {
                case BT: {
                    // Bluetooth and network ports are singletons from the Aures library; each
                    // connects to the printer's address, and then a new RequestHandler thread is
                    // started for the link.
                    BluetoothPort port = BluetoothPort.getInstance();
                    port.connect(printerToUse.getAddress());
                    requestHandler = new Thread(new RequestHandler());
                    Utils.ThreadUtils.createAndStart(getClass(), "connectService", requestHandler);
                    break;
                }
                case NETWORK:
                    WiFiPort.getInstance().connect(printerToUse.getAddress());
                    requestHandler = new Thread(new RequestHandler());
                    Utils.ThreadUtils.createAndStart(getClass(), "connectService", requestHandler);
                    break;
                case USB:
                    Context context = RCTpe.getContext();
                    // USB connects to device index 0 found by USBPort; the printer's address is
                    // not used on this path.
                    USBPort usbPort = new USBPort(Utils.USBUtils.getManager(context), context);
                    usbPortConnection = usbPort.connect_device(0);
                    break;
                default:
                    break;
            }
            // A USB connection is passed to the ESCPOSPrinter constructor; for any other link the
            // no-argument constructor is used.
            if (usbPortConnection == null) {
                printerManager = new ESCPOSPrinter();
            } else {
                printerManager = new ESCPOSPrinter(usbPortConnection);
            }
            // Text is encoded with the IBM437 code page.
            printerManager.setCharSet("IBM437");
            // Reached for every connection type, including one that matches no case and opens no
            // port.
            isConnected = true;
            if (connectionCallback != null) {
                connectionCallback.onConnected();
            }
        } catch (IOException e) {
            // Only IOException is caught here, and it reaches the caller through
            // onDisconnected(e); isConnected is false on this path, because a prior connection was
            // already closed above.
            Log_Dev.printers.e(getClass(), "connectService", "Echec de connexion à l'imprimante aures");
            if (connectionCallback != null) {
                connectionCallback.onDisconnected(e);
            }
        }
    }

    @Override
    public void disconnectService(LMBAuresTicketPrinter printerToUse, LMBDisconnectionCallback disconnectionCallback) {
        Log_Dev.printers.i(getClass(), "disconnectService", "Tentative de déconnexion de l'imprimante aures");
        try {
            switch (printerToUse.getTypeConnexion()) {
                case BT:
                    BluetoothPort.getInstance().disconnect();
                    // The request thread is interrupted only while alive, so a finished or
                    // never-started thread is left alone.
                    if (requestHandler != null && requestHandler.isAlive()) {
                        requestHandler.interrupt();
                    }
                    break;
                case NETWORK:
                    WiFiPort.getInstance().disconnect();
                    if (requestHandler != null && requestHandler.isAlive()) {
                        requestHandler.interrupt();
                    }
                    break;
                case USB:
                    usbPortConnection.close();
                    break;
                default:
                    break;
            }
            if (disconnectionCallback != null) {
                disconnectionCallback.onDisconnected();
            }
        } catch (IOException | InterruptedException e) {
            if (disconnectionCallback != null) {
                // A close failure is reported through onDiconnectionFailed only when a callback is
                // given; the call from connectService passes null, so its failures are only
                // logged.
                disconnectionCallback.onDiconnectionFailed();
            }
            Log_Dev.printers.e(getClass(), "disconnectService", e);
        }
        // Cleared even when closing failed, so the service reports disconnected afterwards in
        // every case.
        isConnected = false;
    }

    @Override
    public void openDrawer(LMBAuresTicketPrinter printerToUse, LMBPrintingCallback printingCallback) {
        Log_Dev.printers.i(getClass(), "openDrawer", "Tentative d'ouverture de la caisse");
        // The three values are passed unchanged to the library's drawer command.
        printerManager.openDrawer(0, 100, 100);
        try {
            // Blocks the calling thread for 500 ms before the drawer status is read.
            Thread.sleep(500);
            // A status of 0 is taken as success; any other value reports the fixed French failure
            // message.
            if (printerManager.drawerSts() == 0) {
                printingCallback.onDone();
            } else {
                printingCallback.onFailed("Le tiroir caisse n'a pas été ouvert");
            }
        } catch (InterruptedException | IOException e) {
            printingCallback.onFailed(e.toString());
            Log_Dev.printers.e(getClass(), "openDrawer", e);
        }
    }

    @Override
    public boolean isServiceConnecting() {
        return isConnecting;
    }

    @Override
    public boolean isServiceConnected() {
        return isConnected;
    }
}
