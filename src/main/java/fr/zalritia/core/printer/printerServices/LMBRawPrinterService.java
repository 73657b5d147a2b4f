/*
 * Sends ESC/POS bytes straight to a basic ticket printer's address and opens and closes a fresh
 * link for each job. sendPrint and openDrawer run send on the caller's thread. connectService only
 * checks on its own thread that the link opens, then closes it again. The shared connected flag
 * records how the last open or send ended, not a link kept open.
 */
package fr.zalritia.core.printer.printerServices;

import fr.zalritia.core.printer.pdl.EscPos;
import fr.zalritia.core.printer.printers.LMBBasicTicketPrinter;

/**
 * Envoie tel quel l'ESC/POS construit par une imprimante basique vers son adresse (Bluetooth, ou
 * reseau "hote[:port]", port 9100 par defaut). Chaque envoi ouvre puis ferme le lien.
 */
public class LMBRawPrinterService implements LMBPrinterService<LMBBasicTicketPrinter> {

    /**
     * Volatile because connectService writes it from its own thread while isServiceConnected is
     * read from other threads.
     */
    private volatile boolean connected = false;

    private void send(LMBBasicTicketPrinter printer, byte[] data, LMBPrintingCallback callback) {
        EscPosLinks.Link link = EscPosLinks.forAddress(printer.getAddress());
        try {
            link.open();
            link.write(data);
            connected = true;
            callback.onDone();
        } catch (Exception e) {
            connected = false;
            // An exception without a message is reported by its simple class name, so the callback
            // never receives a null message.
            callback.onFailed(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        } finally {
            link.close();
        }
    }

    @Override
    public void connectService(LMBBasicTicketPrinter printer, LMBConnectionCallback callback) {
        new Thread(() -> {
            EscPosLinks.Link link = EscPosLinks.forAddress(printer.getAddress());
            try {
                link.open();
                connected = true;
                if (callback != null) {
                    callback.onConnected();
                }
            } catch (Exception e) {
                connected = false;
                if (callback != null) {
                    callback.onDisconnected(e);
                }
            } finally {
                link.close();
            }
        }, "LMBRawPrinterService.connect").start();
    }

    @Override
    public void disconnectService(LMBBasicTicketPrinter printer, LMBDisconnectionCallback callback) {
        // No link is held between jobs, so disconnecting only clears the flag and reports success
        // at once.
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
        return false;
    }

    @Override
    public void sendPrint(LMBBasicTicketPrinter printer, LMBPrintingCallback callback) {
        send(printer, printer.getCommands(), callback);
    }

    @Override
    public void openDrawer(LMBBasicTicketPrinter printer, LMBPrintingCallback callback) {
        send(printer, (EscPos.init() + EscPos.openCashier()).getBytes(), callback);
    }
}
