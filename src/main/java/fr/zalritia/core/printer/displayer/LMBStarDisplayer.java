/*
 * Sends text to a Star customer display through the Star printer service. showMessage runs an
 * AsyncTask on the shared printer pool. The task turns the message into pass-through display
 * commands with createTextPattern and hands them to LMBStarPrinterService.displayText. The
 * service's LMBPrintingCallback is forwarded to the caller's callback, so the result comes only
 * from the service, because onPostExecute does nothing. disconnect has nothing to release.
 */
package fr.zalritia.core.printer.displayer;

import android.os.AsyncTask;
import android.os.Handler;

import com.starmicronics.starioextension.IDisplayCommandBuilder;
import com.starmicronics.starioextension.StarIoExt;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.printer.printerServices.LMBPrintingCallback;
import fr.zalritia.core.printer.starPrinter.LMBStarPrinterService;
import fr.zalritia.core.printer.starPrinter.LMBStarTicketPrinter;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;

public class LMBStarDisplayer extends LMBSmallDisplayer {
    private static final int STAR_DISPLAYER_LINE_LENGTH = 20;
    private static final String TAG = "LMBStarDisplayer";

    private LMBStarTicketPrinter printer;

    private LMBStarPrinterService printerService;

    private Handler handler;

    public LMBStarDisplayer(LMBStarTicketPrinter printer, LMBStarPrinterService printerService) {
        super(STAR_DISPLAYER_LINE_LENGTH);
        this.printer = printer;
        this.handler = new Handler(CommonsCore.getContext().getMainLooper());
        this.printerService = printerService;
    }

    @Override
    public void showMessage(String msg, LineDisplayerCallback callback) {
        new DisplayAsync(callback, msg).executeOnExecutor(LMBPrinterUtils.PRINTER_POOL);
    }

    private class DisplayAsync extends AsyncTask<Void, Void, Void> {
        private LineDisplayerCallback callback;
        private String msg;

        private DisplayAsync(LineDisplayerCallback callback, String msg) {
            this.callback = callback;
            this.msg = msg;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Commands are built on the pool thread, then sent by the service with the caller's
            // callback wrapped.
            byte[] commands = createTextPattern(msg);

            printerService.displayText(printer, commands, new LMBPrintingCallback() {
                @Override
                public void onFailed(String message) {
                    // The service's failure message is dropped; the caller only learns that the
                    // display failed.
                    callback.onFailed();
                }

                @Override
                public void onDone() {
                    callback.onSuccess();
                }
            });

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
        }
    }

    public byte[] createTextPattern(String dataString) {
        // Example: "Café 3,50 €" becomes "Cafe 3,50 Euro". Only é, è and à are replaced, so other
        // accented letters such as ê or ç pass through unchanged.
        String filtered = dataString.replace("€", "Euro");
        filtered = filtered.replace("é", "e");
        filtered = filtered.replace("è", "e");
        filtered = filtered.replace("à", "a");
        filtered = filtered.trim();


        IDisplayCommandBuilder builder = StarIoExt.createDisplayCommandBuilder(StarIoExt.DisplayModel.SCD222);
        // The screen is cleared first so each message replaces the previous one instead of being
        // appended.
        builder.appendClearScreen();
        // Encoded with the platform default charset, so any non-ASCII character left after
        // filtering becomes several bytes.
        byte[] data = filtered.getBytes();
        builder.appendInternational(IDisplayCommandBuilder.InternationalType.USA);//USA international character set
        builder.append(data);

        return builder.getPassThroughCommands();
    }

    /**
     * Nothing is held open here; the connection belongs to the printer service.
     */
    @Override
    public void disconnect() {

    }
}
