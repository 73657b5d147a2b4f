/*
 * Stand-in for the Aures printer SDK (com.aures.jpos.printer.ESCPOSPrinter): turns text, images,
 * feeds, cuts and drawer pulses into ESC/POS and hands them to the USB link or to the request
 * handler's queue (Bluetooth and network ports).
 */
package com.aures.jpos.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.aures.port.android.AuresPort;
import com.aures.port.android.USBPortConnection;
import com.aures.request.android.RequestHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class ESCPOSPrinter {

    private final USBPortConnection usb;
    private String charSet = "IBM437";

    public ESCPOSPrinter() {
        this(null);
    }

    public ESCPOSPrinter(USBPortConnection usb) {
        this.usb = usb;
    }

    private void send(byte[] data) {
        if (usb != null) {
            try {
                usb.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            RequestHandler.QUEUE.add(data);
        }
    }

    public void setCharSet(String charSet) {
        this.charSet = charSet;
    }

    /**
     * The attribute and size arguments are ignored; only the alignment (ESC a) goes out before the
     * text. The SDK's printText also applies the text attribute and size.
     */
    public void printText(String text, int alignment, int attribute, int size) throws UnsupportedEncodingException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x1B);
        out.write('a');
        out.write(alignment);
        byte[] bytes = text.getBytes(charSet);
        out.write(bytes, 0, bytes.length);
        send(out.toByteArray());
    }

    public void printBitmap(Bitmap bitmap, int alignment) throws IOException {
        if (bitmap == null) {
            throw new IOException("no bitmap");
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int row = (w + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x1B, 'a', (byte) alignment, 0x1D, 'v', '0', 0, (byte) (row % 256), (byte) (row / 256), (byte) (h % 256), (byte) (h / 256)});
        int[] pixels = new int[w];
        byte[] line = new byte[row];
        for (int y = 0; y < h; y++) {
            java.util.Arrays.fill(line, (byte) 0);
            bitmap.getPixels(pixels, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                int p = pixels[x];
                if (Color.alpha(p) > 127 && (Color.red(p) + Color.green(p) + Color.blue(p)) / 3 < 127) {
                    line[x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
            out.write(line);
        }
        send(out.toByteArray());
    }

    public void lineFeed(int lines) {
        byte[] data = new byte[Math.max(0, lines)];
        java.util.Arrays.fill(data, (byte) '\n');
        send(data);
    }

    public void cutPaper() {
        send(new byte[]{0x1D, 'V', 0});
    }

    public void openDrawer(int pin, int onTime, int offTime) {
        send(new byte[]{0x1B, 'p', (byte) pin, (byte) (onTime / 2), (byte) (offTime / 2)});
    }

    /** 0 when the pulse could reach the printer, 1 otherwise. */
    public int drawerSts() throws IOException {
        // This checks only that the link is open, unlike the SDK, which reports the state of the
        // drawer itself.
        if (usb != null) {
            return usb.isOpen() ? 0 : 1;
        }
        AuresPort port = AuresPort.getCurrent();
        return port != null && port.isConnected() ? 0 : 1;
    }
}
