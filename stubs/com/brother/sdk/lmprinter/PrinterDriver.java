/*
 * Stand-in for the Brother label printer SDK (PrinterDriver): an open label printer. It keeps
 * the labels it prints (getPrintedLabels); on a network channel each label goes to the printer's
 * address as a PNG image (raw, port 9100 style); printing on a closed channel, or to a network
 * printer that doesn't take the label, fails.
 */
package com.brother.sdk.lmprinter;

import android.graphics.Bitmap;

import com.brother.sdk.lmprinter.setting.PrintImageSettings;

import java.util.ArrayList;
import java.util.List;

public class PrinterDriver {

    private static final List<Bitmap> PRINTED = new ArrayList<>();
    private final Channel channel;
    private boolean open = true;

    PrinterDriver(Channel channel) {
        this.channel = channel;
    }

    public PrintError printImage(Bitmap bitmap, PrintImageSettings settings) {
        if (!open || bitmap == null) {
            return new PrintError(PrintError.ErrorCode.ChannelErrorStreamStatusError);
        }
        if (channel.type == Channel.ChannelType.Wifi) {
            try (java.net.Socket socket = new java.net.Socket()) {
                socket.connect(PrinterDriverGenerator.socketAddress(channel.address), 3000);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, socket.getOutputStream());
            } catch (Exception e) {
                return new PrintError(PrintError.ErrorCode.ChannelErrorStreamStatusError);
            }
        }
        synchronized (PRINTED) {
            PRINTED.add(bitmap);
        }
        return new PrintError(PrintError.ErrorCode.NoError);
    }

    public void closeChannel() {
        open = false;
    }

    public static List<Bitmap> getPrintedLabels() {
        synchronized (PRINTED) {
            return new ArrayList<>(PRINTED);
        }
    }
}
