/*
 * Sends ESC/POS to a Mirivo mobile printer through the Bluetooth connector that the printer object
 * exposes, and looks that connector up again at every open, write and close.
 */
package fr.zalritia.core.printer.printerServices.mirivo;

import fr.zalritia.core.printer.printerServices.EscPosPrinterService;
import fr.zalritia.core.printer.printerServices.mirivo.connectivity.AbstractConnector;
import fr.zalritia.core.printer.printers.mirivo.LMBMirivoTicketPrinter;

import java.io.IOException;

/**
 * Imprimante mobile Mirivo : ESC/POS par le connecteur Bluetooth (SPP ou basse energie) de
 * l'imprimante.
 */
public class LMBMirivoPrinterService extends EscPosPrinterService<LMBMirivoTicketPrinter> {

    public LMBMirivoPrinterService(LMBMirivoTicketPrinter printer) {
        super(printer);
    }

    /**
     * A printer that has no connector yet fails open and write with an IOException instead of a
     * null dereference.
     */
    private AbstractConnector connector() throws IOException {
        AbstractConnector connector = printer.getAbstractConnector();
        if (connector == null) {
            throw new IOException("Imprimante non appairee");
        }
        return connector;
    }

    @Override
    protected void open() throws IOException {
        connector().connect();
    }

    @Override
    protected void write(byte[] data) throws IOException {
        connector().write(data);
    }

    @Override
    protected void close() {
        // Close must not throw, so a missing connector is skipped here instead of going through
        // connector().
        AbstractConnector connector = printer.getAbstractConnector();
        if (connector != null) {
            connector.disconnect();
        }
    }
}
