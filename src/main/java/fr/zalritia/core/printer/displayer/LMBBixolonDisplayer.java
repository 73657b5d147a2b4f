/*
 * Customer display driven through a Bixolon ticket printer's service. showMessage runs displayText
 * on the shared printer pool through an AsyncTask and reports the result on the UI thread in
 * onPostExecute. displayText normalises the text before sending it to the printer's display:
 * trimmed, euro sign spelled out, accents stripped. The no-argument constructor leaves posPrinter
 * null, so displayText and displayClear can only work on an instance built from a printer.
 */
package fr.zalritia.core.printer.displayer;

import android.os.AsyncTask;

import fr.zalritia.core.printer.printerServices.LMBBixolonPrinterService;
import fr.zalritia.core.printer.printers.bixolon.BixolonTicketPrinter;
import fr.zalritia.core.printer.printers.bixolon.LMBBixolonTicketPrinter;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Ecran d'affichage client
 */
public class LMBBixolonDisplayer extends LMBSmallDisplayer {
    /**
     * Characters per display line, handed to LMBSmallDisplayer.
     */
    private static final int lineLength = 20;

    //BIXOLON ATTRIBUTES
    private LMBBixolonPrinterService service;
    private BixolonTicketPrinter posPrinter;

    /**
     * Set after each displayString call; onPostExecute resets it once a task has reported
     * success.
     */
    private boolean isShowed = false;

    public LMBBixolonDisplayer() {
        super(lineLength);
    }

    public LMBBixolonDisplayer(LMBBixolonTicketPrinter printer) {
        super(lineLength);
        this.service = printer.getService();
        // The printer handle is fetched once here and reused for every message and clear.
        this.posPrinter = service.getPosPrinter();
    }

    @Override
    protected void showMessage(String msg, LineDisplayerCallback callback) {
        new DisplayAsync(callback, msg).executeOnExecutor(LMBPrinterUtils.PRINTER_POOL);
    }

    @Override
    public void disconnect() {
        // Disconnecting only clears the screen; the service and printer references stay in place.
        displayClear();
    }

    private class DisplayAsync extends AsyncTask<Void, Void, Void> {
        private LineDisplayerCallback callback;
        private String msg;
        /**
         * Set only after displayText returns normally, so onPostExecute reports success only when
         * the text reached displayString.
         */
        private boolean showed = false;

        private DisplayAsync(LineDisplayerCallback callback, String msg) {
            this.callback = callback;
            this.msg = msg;
        }

        @Override
        protected Void doInBackground(Void... params) {
            displayText(msg);
            showed = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (showed) {
                callback.onSuccess();
                isShowed = false;
            } else {
                callback.onFailed();
            }
        }
    }

    public void displayText(String textToDisplay) {
        // A null text skips normalisation and is passed to displayString as is.
        if (textToDisplay != null) {
            textToDisplay = textToDisplay.trim();
            if (textToDisplay.contains("€")) {
                // Example: " Total 12,50 € " trims to "Total 12,50 €" and then becomes "Total
                // 12,50  EUR", with two spaces because the original space before the sign is kept.
                textToDisplay = textToDisplay.replace("€", " EUR");
            }
            // Runs after the euro replacement; for example, "Café" becomes "Cafe".
            textToDisplay = StringUtils.stripAccents(textToDisplay);
        }
        posPrinter.displayString(textToDisplay);
        isShowed = true;
    }

    public void displayClear() {
        posPrinter.clearScreen();
    }


}
