/*
 * Drives a Bixolon ticket printer by handing every operation to an LMBBixolonTicketPrinter, which
 * opens and closes the link, prints text, images and barcodes, and controls the cash drawer. The
 * service itself tracks the connection flag and supplies fixed layout choices, such as centred
 * barcodes and images and barcodes with no human-readable text. connectService, disconnectService
 * and openDrawer act on the printer passed in. The reader methods act on the printer held in the
 * field, which is set by the constructor or by setPrinter.
 */
package fr.zalritia.core.printer.printerServices;

import android.graphics.Bitmap;

import com.bxl.config.editor.BXLConfigLoader;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.PrinterReader;
import fr.zalritia.core.printer.printers.bixolon.BixolonTicketPrinter;
import fr.zalritia.core.printer.printers.bixolon.LMBBixolonTicketPrinter;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.core.utils.StringsUtils;

import java.util.List;

public class LMBBixolonPrinterService implements LMBPrinterService<LMBBixolonTicketPrinter>, PrinterReader {

    private final int TIMEOUT = 3000;
    private final int STATION = 2;
    private final int CUT_TYPE_FULL = 100;
    /**
     * Brightness passed with every image printed by printBitmap.
     */
    private final int BRIGHTNESS = 90;

    private final int BARCODE_ALIGNMENT = BixolonTicketPrinter.ALIGNMENT_CENTER;
    private final int BARCODE_TEXT_POSITION = BixolonTicketPrinter.BARCODE_HRI_NONE;
    private final int BARCODE_TYPE = BixolonTicketPrinter.BARCODE_TYPE_Code128;
    private final int BITMAP_ALIGNMENT = BixolonTicketPrinter.ALIGNMENT_CENTER;

    private boolean isConnected = false;
    /**
     * Never assigned after construction, so isServiceConnecting returns false.
     */
    private boolean isConnecting = false;

    /**
     * Used by the reading and printing methods; it may differ from the printer given to
     * connectService.
     */
    private LMBBixolonTicketPrinter printer;
    private BXLConfigLoader bxlConfigLoader;

    private int typeConnection;

    public LMBBixolonPrinterService(LMBBixolonTicketPrinter printerToUse) {
        printer = printerToUse;
        // The bus type is derived once, at construction; setPrinter does not update it.
        typeConnection = BixolonTicketPrinter.getDeviceBus(printerToUse.getTypeConnexion());
    }

    public void setPrinter(LMBBixolonTicketPrinter printer) {
        this.printer = printer;
    }

    @Override
    public void instanciateForPrint() {
        Log_Dev.printers.i(LMBBixolonTicketPrinter.class, "instanciateForPrint");
        // Fixes the encoding and the 437 character set for the text printed afterwards.
        printer.setCharacterEncoding(1);
        printer.setCharacterSet(437);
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
        // Barcodes are always Code128, centred, with no human-readable text, and sized by the
        // printer's barcode settings.
        printer.printBarcode(barcode, BARCODE_TYPE, printer.getBarcodeWidth(), printer.getBarcodeHeight(), BARCODE_ALIGNMENT, BARCODE_TEXT_POSITION);
    }

    @Override
    public void printBitmap(Bitmap bitmap) {
        // Images are centred and sent with the printer's maximum logo width.
        printer.printImage(bitmap, printer.getMaxLogoWidth(), BITMAP_ALIGNMENT, BRIGHTNESS);
    }

    @Override
    public void addCut() {
        printer.cutPaper();
    }

    @Override
    public void printLine(String text, JsonWrapperReader.TextAlign align, List<JsonWrapper.TextStyle> style) {
        // When the printer can't show symbols, the euro sign becomes 'E' before accents are
        // stripped; for example "12,50 €" becomes "12,50 E".
        String toPrint = !printer.isSymbolDisplayable() ? StringsUtils.removeAccents(text.replace('€', 'E')) : text;
        // The align and style parameters are not read: each line is centred in font A at the title
        // text size.
        printer.printText(toPrint + "\n", BixolonTicketPrinter.ALIGNMENT_CENTER,
                BixolonTicketPrinter.ATTRIBUTE_FONT_A, printer.getTitleTextSize());
    }

    @Override
    public void jump(int numbers) {
        for (int i = 0; i < numbers; i++) {
            // printLine appends its own newline, so each pass sends two line breaks; jump(2) sends
            // four.
            printLine("\n", null, null);
        }
    }

    @Override
    public int getBottomSpace() {
        return printer.getBottomSpace();
    }

    @Override
    public void connectService(LMBBixolonTicketPrinter printerToUse, LMBConnectionCallback connectionCallback) {
        // Opens the link using the bus derived from the given printer's connection type, together
        // with its model name and address.
        BixolonTicketPrinter.ResultPrinterOpen result = printerToUse.printerOpen(BixolonTicketPrinter.getDeviceBus(printerToUse.getTypeConnexion()), printerToUse.getModelName(), printerToUse.getAddress(), true);
        if (result.success) {
            isConnected = true;
            if (connectionCallback != null) {
                connectionCallback.onConnected();
            }
        } else {
            if (connectionCallback != null) {
                // On failure the exception from the open result goes to the callback, and
                // isConnected keeps its previous value.
                connectionCallback.onDisconnected(result.exception);
            }
        }
    }

    @Override
    public void disconnectService(LMBBixolonTicketPrinter printerToUse, LMBDisconnectionCallback disconnectionCallback) {
        // isConnected is cleared only when closing succeeds, but the callback reports
        // onDisconnected either way.
        if (printerToUse.printerClose()) {
            isConnected = false;
        }
        if (disconnectionCallback != null) {
            disconnectionCallback.onDisconnected();
        }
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
    public void openDrawer(LMBBixolonTicketPrinter printerToUse, LMBPrintingCallback printingCallback) {
        // If drawerOpen reports not busy, the call is done. Otherwise cashDrawerOpen reopens the
        // link and the drawer is opened once more; if either fails, the failure is reported.
        boolean busy = printerToUse.drawerOpen();
        if (!busy) {
            printingCallback.onDone();
        } else if (printerToUse.cashDrawerOpen() && !printerToUse.drawerOpen()) {
            printingCallback.onDone();
        } else {
            printingCallback.onFailed(CommonsCore.getContext().getString(R.string.impossible_ouvrir_tiroir_bixolon));
        }
    }

    /**
     * Returns the printer held in the field, the one set by the constructor or setPrinter.
     */
    public BixolonTicketPrinter getPosPrinter() {
        return printer;
    }

    @Override
    public void setAlignement(JsonWrapperReader.TextAlign align) {
        // Not implemented in bixolon service.
    }
}
