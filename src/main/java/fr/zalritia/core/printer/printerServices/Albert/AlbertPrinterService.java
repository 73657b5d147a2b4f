package fr.zalritia.core.printer.printerServices.Albert;

import android.content.Context;
import android.os.Build;

import fr.zalritia.core.printer.printerServices.EscPosPrinterService;
import fr.zalritia.core.printer.printers.LMBAlbertTicketPrinter;

/**
 * Imprimante integree d'un terminal Albert : ESC/POS brut vers l'adresse de l'imprimante
 * (reseau "hote[:port]" du terminal).
 */
public class AlbertPrinterService extends EscPosPrinterService<LMBAlbertTicketPrinter> {

    /** Adresse locale de l'imprimante integree du terminal. */
    private static final String INNER_ADDRESS = "127.0.0.1";

    public AlbertPrinterService(LMBAlbertTicketPrinter printer) {
        super(printer);
    }

    @Override
    protected String getLinkAddress() {
        String address = printer.getAddress();
        return address == null || address.isEmpty() ? INNER_ADDRESS : address;
    }

    /**
     * Rend les imprimantes du terminal : sur un terminal Albert, son imprimante integree ; aucune
     * ailleurs.
     */
    public static void subscribeToPrinterSettings(Context context, GetAlbertPrinters listener) {
        boolean albert = Build.MODEL != null && Build.MODEL.toLowerCase().contains("albert");
        listener.onDone(albert
                ? new PrinterSettings[]{new PrinterSettings("albert-printer", "Albert", INNER_ADDRESS)}
                : new PrinterSettings[0]);
    }

    public interface GetAlbertPrinters {
        void onDone(PrinterSettings[] settings);
    }
}
