/*
 * Builds a ticket as ESC/POS bytes in the out buffer through the PrinterReader calls, then pushes
 * that buffer, or a drawer pulse, down one cached link. Callers go instanciateForPrint, the reader
 * calls, then sendPrint. The link is rebuilt when the printer's address changes, opened lazily by
 * send if connectService has not opened it, and closed on any failure. Open and send both hold the
 * instance lock.
 */
package fr.zalritia.core.printer.printerServices;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;

import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.PrinterReader;
import fr.zalritia.core.printer.bitmap.BarcodeUtils;
import fr.zalritia.core.printer.pdl.EscPos;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.utils.PrinterCommands;
import fr.zalritia.core.printer.wrappers.JsonWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Service d'une imprimante qui recoit de l'ESC/POS brut : il lit les commandes du ticket en
 * octets ESC/POS (texte en page de code 858, qui a le signe €, images en trame GS v 0) puis les
 * envoie par le lien de la sous-classe (socket reseau, Bluetooth...). Les reglages (largeur,
 * taille des codes-barres) sont ceux de l'imprimante servie.
 */
public abstract class EscPosPrinterService<T extends LMBAbstractTicketPrinter> implements LMBPrinterService<T>, PrinterReader {

    /**
     * Null when the runtime lacks IBM00858. In that case no code page command is written, and
     * encode falls back to unaccented text in the default charset.
     */
    private static final Charset CP858 = charset();

    protected T printer;
    /**
     * Ticket being built. instanciateForPrint replaces it; sendPrint and getCommands read it
     * without clearing it.
     */
    protected ByteArrayOutputStream out = new ByteArrayOutputStream();
    private volatile boolean connected = false;
    private volatile boolean connecting = false;

    protected EscPosPrinterService(T printer) {
        this.printer = printer;
    }

    private static Charset charset() {
        try {
            return Charset.forName("IBM00858");
        } catch (Exception e) {
            return null;
        }
    }

    private EscPosLinks.Link link;
    private String linkAddress;

    /** Adresse du lien par defaut (Bluetooth, ou reseau "hote[:port]") : celle de l'imprimante. */
    protected String getLinkAddress() {
        return printer.getAddress();
    }

    /**
     * Keeps one link per address. If the address changed, for example from "printer:9100" to a MAC
     * address, the TCP link is closed and replaced by a Bluetooth one, and connected is reset so
     * the next send opens the new link.
     */
    private EscPosLinks.Link link() {
        String address = getLinkAddress();
        if (link != null && !StringUtils.equals(address, linkAddress)) {
            link.close();
            link = null;
            connected = false;
        }
        if (link == null) {
            link = EscPosLinks.forAddress(address);
            linkAddress = address;
        }
        return link;
    }

    /** Remplace le lien deja cree si l'adresse de l'imprimante a change. */
    private synchronized void relink() {
        if (link != null) {
            link();
        }
    }

    /** Ouvre le lien vers l'imprimante ; par defaut, le lien ESC/POS vers son adresse. */
    protected void open() throws IOException {
        link().open();
    }

    protected void write(byte[] data) throws IOException {
        link().write(data);
    }

    protected void close() {
        link().close();
    }

    @Override
    public void connectService(T printer, LMBConnectionCallback callback) {
        if (printer != null) {
            this.printer = printer;
            relink();
        }
        // When already connected, it reports that and returns without starting a thread or
        // touching connecting.
        if (connected) {
            if (callback != null) {
                callback.onAlreadyConnected();
            }
            return;
        }
        connecting = true;
        new Thread(() -> {
            try {
                // Checks again under the lock, since a send on another thread may have opened the
                // link in the meantime.
                synchronized (EscPosPrinterService.this) {
                    if (!connected) {
                        open();
                        connected = true;
                    }
                }
                if (callback != null) {
                    callback.onConnected();
                }
            } catch (Exception e) {
                synchronized (EscPosPrinterService.this) {
                    connected = false;
                    close();
                }
                if (callback != null) {
                    callback.onDisconnected(e);
                }
            } finally {
                connecting = false;
            }
        }, getClass().getSimpleName() + ".connect").start();
    }

    @Override
    public void disconnectService(T printer, LMBDisconnectionCallback callback) {
        close();
        connected = false;
        if (callback != null) {
            callback.onDisconnected(null);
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

    @Override
    public boolean beforePrint(T printer, LMBPrintingCallback callback) {
        if (printer != null) {
            this.printer = printer;
            relink();
        }
        return true;
    }

    /** Envoie les octets, en rouvrant le lien s'il le faut. Vrai si tout est parti. */
    protected synchronized void send(byte[] data, LMBPrintingCallback callback) {
        try {
            // Opens on demand, so printing works even if connectService was never called or a
            // previous send failed.
            if (!connected) {
                open();
                connected = true;
            }
            write(data);
            callback.onDone();
        } catch (Exception e) {
            connected = false;
            close();
            // A failure resets connected and closes the link so the next call starts with a fresh
            // open. An exception without a message is reported by its class name, for example
            // "IOException".
            callback.onFailed(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        }
    }

    @Override
    public void sendPrint(T printer, LMBPrintingCallback callback) {
        // Sends everything written since the last instanciateForPrint; the buffer is kept, so a
        // second call sends the same ticket again.
        send(out.toByteArray(), callback);
    }

    @Override
    public void openDrawer(T printer, LMBPrintingCallback callback) {
        // Independent of the ticket buffer: ESC @ then the drawer pulse, sent as a single write.
        send((EscPos.init() + EscPos.openCashier()).getBytes(), callback);
    }

    /* PrinterReader : le ticket en ESC/POS */

    @Override
    public void instanciateForPrint() {
        out = new ByteArrayOutputStream();
        out.write(PrinterCommands.RESET_CONFIG, 0, PrinterCommands.RESET_CONFIG.length);
        out.write(PrinterCommands.SET_INTER_FRANCE, 0, PrinterCommands.SET_INTER_FRANCE.length);
        // The code page command is written only when encode will produce CP858 bytes, so the text
        // and the printer's code page agree.
        if (CP858 != null) {
            // ESC t 19 : page de code 858
            out.write(new byte[]{0x1B, 0x74, 19}, 0, 3);
        }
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
    public int getBottomSpace() {
        return printer.getBottomSpace();
    }

    @Override
    public void setAlignement(JsonWrapperReader.TextAlign align) {
        // Anything other than LEFT or RIGHT, including null, centres the text.
        String cmd = align == JsonWrapperReader.TextAlign.LEFT ? EscPos.textLeft()
                : align == JsonWrapperReader.TextAlign.RIGHT ? EscPos.textRight() : EscPos.textCenter();
        raw(cmd.getBytes());
    }

    @Override
    public void printLine(String text, JsonWrapperReader.TextAlign align, List<JsonWrapper.TextStyle> styles) {
        boolean bold = styles != null && styles.contains(JsonWrapper.TextStyle.BOLD);
        boolean underline = styles != null && styles.contains(JsonWrapper.TextStyle.UNDERSCORE);
        int size = 0;
        // Only the first of TAILLE2, TAILLE3 or TAILLE4 found applies. Each GS ! value sets the
        // same multiplier for width and height, so 0x22 triples both. Size is dropped when the
        // printer does not display styles, but bold and underline are still applied.
        if (styles != null && printer.isStyleDisplayable()) {
            if (styles.contains(JsonWrapper.TextStyle.TAILLE2)) {
                size = 0x11;
            } else if (styles.contains(JsonWrapper.TextStyle.TAILLE3)) {
                size = 0x22;
            } else if (styles.contains(JsonWrapper.TextStyle.TAILLE4)) {
                size = 0x33;
            }
        }
        if (bold) raw(new byte[]{0x1B, 0x45, 1});
        if (underline) raw(new byte[]{0x1B, 0x2D, 1});
        if (size != 0) raw(new byte[]{0x1D, 0x21, (byte) size});
        raw(encode(text == null ? "" : text));
        raw(new byte[]{'\n'});
        // Styles are switched off after the line feed, in reverse order, so the next line starts
        // plain.
        if (size != 0) raw(new byte[]{0x1D, 0x21, 0});
        if (underline) raw(new byte[]{0x1B, 0x2D, 0});
        if (bold) raw(new byte[]{0x1B, 0x45, 0});
    }

    protected byte[] encode(String text) {
        // With CP858 available, accents are kept, and € too unless the printer cannot show
        // symbols. Without CP858, "Café 5 €" is sent as "Cafe 5 EUR".
        if (!printer.isSymbolDisplayable()) {
            text = text.replace("€", "EUR");
        }
        if (CP858 != null) {
            return text.getBytes(CP858);
        }
        return StringUtils.stripAccents(text.replace("€", "EUR")).getBytes();
    }

    @Override
    public void jump(int lines) {
        for (int i = 0; i < lines; i++) {
            raw(new byte[]{'\n'});
        }
    }

    @Override
    public void addCut() {
        raw(EscPos.cutFull().getBytes());
    }

    @Override
    public void addBarcode(String barcode) {
        // Produces a CODE_128 image no wider than both the title width and the logo limit. If the
        // code cannot be encoded, the bitmap is null and printBitmap prints nothing.
        printBitmap(BarcodeUtils.createBarCode(barcode, BarcodeFormat.CODE_128, printer.getBarcodeHeight(), Math.min(printer.getTitleWidth(), printer.getMaxLogoWidth())));
    }

    @Override
    public void printBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        // The raster is cut to the title width in dots when that width is positive.
        raw(EscPos.rasterImage(bitmap, printer.getTitleWidth()));
        raw(new byte[]{'\n'});
    }

    private void raw(byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }

    /** Le dernier ticket lu, tel qu'il part vers l'imprimante. */
    public byte[] getCommands() {
        return out.toByteArray();
    }
}
