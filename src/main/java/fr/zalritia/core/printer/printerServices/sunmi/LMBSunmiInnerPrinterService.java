package fr.zalritia.core.printer.printerServices.sunmi;

import android.graphics.Bitmap;

import fr.zalritia.core.printer.displayer.LineDisplayerCallback;
import fr.zalritia.core.printer.printerServices.EscPosLinks;
import fr.zalritia.core.printer.printerServices.EscPosPrinterService;
import fr.zalritia.core.printer.printers.sunmi.LMBSunmiTicketPrinter;

import java.io.IOException;

/**
 * Imprimante integree des appareils Sunmi, partagee par tous ses modeles : elle se presente en
 * Bluetooth a l'adresse fixe de l'imprimante interne et recoit de l'ESC/POS.
 */
public class LMBSunmiInnerPrinterService extends EscPosPrinterService<LMBSunmiTicketPrinter> {

    /** Adresse Bluetooth fixe de l'imprimante interne. */
    private static final String INNER_PRINTER_ADDRESS = "00:11:22:33:44:55";

    private static LMBSunmiInnerPrinterService INSTANCE;

    private final EscPosLinks.Link link = new EscPosLinks.BluetoothLink(INNER_PRINTER_ADDRESS);

    private LMBSunmiInnerPrinterService() {
        super(null);
    }

    public static synchronized LMBSunmiInnerPrinterService getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LMBSunmiInnerPrinterService();
        }
        return INSTANCE;
    }

    @Override
    protected void open() throws IOException {
        link.open();
    }

    @Override
    protected void write(byte[] data) throws IOException {
        link.write(data);
    }

    @Override
    protected void close() {
        link.close();
    }

    /**
     * L'ecran LCD du T2 mini n'est pas joignable par le lien Bluetooth de l'imprimante : l'image
     * n'est pas affichee et le callback est prevenu de l'echec.
     */
    public void displayLcdBitmap(Bitmap bitmap, LineDisplayerCallback callback) {
        if (callback != null) {
            callback.onFailed();
        }
    }
}
