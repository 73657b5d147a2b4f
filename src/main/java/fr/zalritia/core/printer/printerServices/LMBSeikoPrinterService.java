package fr.zalritia.core.printer.printerServices;

import fr.zalritia.core.printer.printers.LMBSeikoTicketPrinter;

import java.io.IOException;

/**
 * Imprimante Seiko : ESC/POS brut vers son adresse Bluetooth ou reseau (port 9100).
 */
public class LMBSeikoPrinterService extends EscPosPrinterService<LMBSeikoTicketPrinter> {

    private EscPosLinks.Link link;

    public LMBSeikoPrinterService(LMBSeikoTicketPrinter printer) {
        super(printer);
    }

    private EscPosLinks.Link link() {
        if (link == null) {
            link = EscPosLinks.forAddress(printer.getAddress());
        }
        return link;
    }

    @Override
    protected void open() throws IOException {
        link().open();
    }

    @Override
    protected void write(byte[] data) throws IOException {
        link().write(data);
    }

    @Override
    protected void close() {
        link().close();
    }
}
