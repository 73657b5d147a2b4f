/*
 * Stand-in for the WpPrinter (Advantech USB printer) SDK: a printer that keeps the ESC/POS it is
 * sent (getReceived). Connecting reports state 2 (connected) to the handler, disconnecting 0,
 * as message.arg1.
 */
package wpprinter.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayOutputStream;

public class WpPrinter {

    private final Handler handler;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private boolean connected = false;

    public WpPrinter(Context context, Handler handler, Looper looper) {
        this.handler = handler;
    }

    private void state(int state) {
        if (handler != null) {
            Message m = Message.obtain(handler);
            m.arg1 = state;
            handler.sendMessage(m);
        }
    }

    public void connect(UsbDevice device) {
        connected = device != null;
        state(connected ? 2 : 0);
    }

    public void disconnect() {
        connected = false;
        state(0);
    }

    private synchronized void put(byte[] data) {
        if (connected) {
            received.write(data, 0, data.length);
        }
    }

    /**
     * Attribute and size are ignored here, while the SDK applies them to the printed text.
     */
    public void printText(String text, int alignment, int attribute, int size, boolean getResponse) {
        put(new byte[]{0x1B, 'a', (byte) alignment});
        put(text.getBytes());
    }

    public void lineFeed(int lines, boolean getResponse) {
        for (int i = 0; i < lines; i++) {
            put(new byte[]{'\n'});
        }
    }

    public void cutPaper(int feed, boolean getResponse) {
        put(new byte[]{0x1D, 'V', 0});
    }

    public void print1dBarcode(String data, int symbology, int hri, int width, int height, int alignment, boolean getResponse) {
        byte[] code = data.getBytes();
        put(new byte[]{0x1D, 'h', (byte) height, 0x1D, 'w', (byte) width, 0x1D, 'H', (byte) hri, 0x1D, 'k', (byte) symbology, (byte) code.length});
        put(code);
    }

    /**
     * This stub writes a text marker holding the width in place of image data and ignores level,
     * while the SDK sends the bitmap itself to be printed.
     */
    public void printBitmap(Bitmap bitmap, int alignment, int width, int level, boolean getResponse) {
        put(new byte[]{0x1B, 'a', (byte) alignment});
        put(("[IMAGE " + width + "]\n").getBytes());
    }

    public void executeDirectIo(byte[] command, boolean getResponse) {
        put(command);
    }

    public synchronized byte[] getReceived() {
        return received.toByteArray();
    }
}
