/*
 * Sends each message to the customer display over a fresh ESC/POS link to the favourite printer's
 * address, then closes that link. Nothing stays open between messages, which is why disconnect has
 * nothing to do.
 */
package fr.zalritia.core.printer.displayer.hp;

import fr.zalritia.core.printer.displayer.LMBSmallDisplayer;
import fr.zalritia.core.printer.displayer.LineDisplayerCallback;
import fr.zalritia.core.printer.printerServices.EscPosLinks;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Afficheur client d'un poste HP (2 x 20 caracteres) branche derriere l'imprimante favorite :
 * le texte lui est envoye precede de la commande d'effacement (0x0C).
 */
public class LMBHPDisplayer extends LMBSmallDisplayer {

    private static final int LINE_LENGTH = 20;

    public LMBHPDisplayer() {
        super(LINE_LENGTH);
    }

    @Override
    protected void showMessage(String msg, LineDisplayerCallback callback) {
        // Each message gets its own thread, so display returns at once and the callback runs on
        // that worker thread.
        new Thread(() -> {
            LMBAbstractTicketPrinter printer = LMBPrinterUtils.getFavoriPrinter();
            if (printer == null) {
                callback.onFailed();
                return;
            }
            EscPosLinks.Link link = EscPosLinks.forAddress(printer.getAddress());
            try {
                link.open();
                // € becomes "EUR" and accents are stripped before getBytes, which uses the
                // platform default charset.
                String text = StringUtils.stripAccents(msg == null ? "" : msg.replace("€", "EUR"));
                link.write(("\f" + text).getBytes());
                callback.onSuccess();
            } catch (Exception e) {
                callback.onFailed();
            } finally {
                link.close();
            }
        }, "LMBHPDisplayer").start();
    }

    @Override
    public void disconnect() {
    }
}
