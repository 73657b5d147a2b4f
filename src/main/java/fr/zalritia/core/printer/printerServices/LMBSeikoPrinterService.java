package fr.zalritia.core.printer.printerServices;

import fr.zalritia.core.printer.printers.LMBSeikoTicketPrinter;

/**
 * Imprimante Seiko : ESC/POS brut vers son adresse Bluetooth ou reseau (port 9100).
 */
public class LMBSeikoPrinterService extends EscPosPrinterService<LMBSeikoTicketPrinter> {

    public LMBSeikoPrinterService(LMBSeikoTicketPrinter printer) {
        super(printer);
    }
}
