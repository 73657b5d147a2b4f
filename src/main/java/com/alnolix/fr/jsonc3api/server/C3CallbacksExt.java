package com.alnolix.fr.jsonc3api.server;

import com.alnolix.fr.jc3api.JC3ApiConstants;
import com.alnolix.fr.jc3api.JC3ApiInterface;
import com.alnolix.fr.jsonc3api.Enums;

import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Adapts the extended C3 callback interface. Display, key, string, security, sales confirmation
 * and ticket calls are handed to one shared C3Callbacks instance. Image display, clear screen and
 * barcode events are handled here by sending a server message. After an image or clear-screen
 * message, the thread blocks on the shared string queue for the UI's reply, with a short timeout.
 * Menu, cashback, discount, final amount, card and file callbacks fall back to the parent class.
 */
public class C3CallbacksExt extends JC3ApiInterface.JC3ApiCallbacksExt implements JC3ApiConstants {

    /**
     * Timeout for clear screen.
     */
    protected static final long CLEAR_SCREEN_TIMEOUT_SECS = 2L;

    /**
     * Timeout for display image.
     */
    protected static final long DISPLAY_IMAGE_TIMEOUT_SECS = 5L;

    /**
     * Server instance.
     */
    private Server server_;

    /**
     * Logger instance.
     */
    private Logger logger_;

    /**
     * Callbacks instance.
     */
    private C3Callbacks c3Callbacks_;

    /**
     * Constructor.
     *
     * @param server       : server instance
     * @param logger       : logger instance
     * @param c3Callbacks  : callbacks instance
     */
    public C3CallbacksExt(Server server, Logger logger, C3Callbacks c3Callbacks) {

        server_ = server;
        logger_= logger;
        // Because the C3Callbacks instance is shared, keys and strings queued by the UI feed both
        // the basic and the extended callbacks through the same two queues.
        c3Callbacks_= c3Callbacks;
    }

    /*
     * ====================================
     * JC3ApiCallbacksExt methods overrides
     * ====================================
     */

    @Override
    public void display(String string, int mode) {

        c3Callbacks_.display(string, mode);
    }

    @Override
    public boolean keyAvailable() {

        return c3Callbacks_.keyAvailable();
    }

    @Override
    public int getKey() {

        return c3Callbacks_.getKey();
    }

    @Override
    public int getString(StringBuffer string, int maxlen, String prompt) {

        return c3Callbacks_.getString(string, maxlen, prompt);
    }

    @Override
    public int getSecurity() {

        return c3Callbacks_.getSecurity();
    }

    @Override
    public int getSalesConfirmation() {

        return c3Callbacks_.getSalesConfirmation();
    }

    @Override
    public void printTicket(String ticket) {

        c3Callbacks_.printTicket(ticket);
    }

    @Override
    public int getMenu(IntBuffer stringIndex, String prompt1, String prompt2, int[] trailInfo, String[] trail) {

        // The parent's behaviour is used here, and no message is sent to the UI.
        return super.getMenu(stringIndex, prompt1, prompt2, trailInfo, trail);
    }

    @Override
    public int getCashback(LongBuffer amount, long maxAmount) {

        return super.getCashback(amount, maxAmount);
    }

    @Override
    public int getDiscount(LongBuffer amount, Map<String, String> discounts) {

        return super.getDiscount(amount, discounts);
    }

    @Override
    public int getFinalAmount(LongBuffer newAmount, String currency, String prompt) {

        return super.getFinalAmount(newAmount, currency, prompt);
    }

    @Override
    public void displayImage(byte[] data, String name) {

        // The message goes out first, so the UI can reply before the wait below starts.
        server_.sendMessageDisplayImage(data, name);

        // The first string in the shared queue is taken as the status. That queue is also read by
        // getString and printTicket, so any queued string counts here. The wait is 5 s times 1000,
        // or 5000 ms.
        String status = c3Callbacks_.dequeueString(DISPLAY_IMAGE_TIMEOUT_SECS * 1000); // Wait response from UI
        // A null status means the 5000 ms wait ran out, and the method returns either way.
        if (status != null) logger_.info("Display image status : " + status);
        else logger_.warn("Display image : no response from UI !");
    }

    @Override
    public void clearScreen() {

        server_.sendMessageClearScreen();

        // The wait is 2 s times 1000, or 2000 ms, on the same shared string queue.
        String status = c3Callbacks_.dequeueString(CLEAR_SCREEN_TIMEOUT_SECS * 1000); // Wait response from UI
        if (status != null) logger_.info("Clear screen status : " + status);
        else logger_.warn("Clear screen : no response from UI !");
    }

    @Override
    public void barcodeEvent(String data, C3BarcodeSymbologies symbology) {

        // The terminal's symbology is converted to the JSON API enum, so barcodes from the
        // terminal and from the PCL listener reach the server in the same form.
        Enums.BarcodeSymbologies barcodeSymbology = Enums.BarcodeSymbologies.fromC3Symbology(symbology);
        server_.sendMessageBarcodeEventData(data, barcodeSymbology);
    }

    @Override
    public void cardEvent(String data, C3CardEventTypes eventType) {

        // Card events go to the parent's default and are not forwarded to the server.
        super.cardEvent(data, eventType);
    }

    @Override
    public void fileReceived(byte[] data, String filePath, C3CompressionModes compressionMode) {

        super.fileReceived(data, filePath, compressionMode);
    }
}
