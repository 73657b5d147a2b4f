/*
 * Stand-in for the Epson ePOS-Print SDK (com.epson.eposprint.Builder): collects a ticket as
 * text lines and marks ([IMAGE], [BARCODE ...], [CUT], [PULSE]) so the stand-in Print keeps a
 * readable copy of what the app sent.
 */
package com.epson.eposprint;

import android.content.Context;
import android.graphics.Bitmap;

public class Builder {

    private final StringBuilder commands = new StringBuilder();

    public Builder(String printerModel, int lang, Context context) throws EposException {
        if (printerModel == null) {
            throw new EposException(1);
        }
    }

    public void addText(String text) throws EposException {
        commands.append(text);
    }

    /**
     * Size, style and alignment leave no mark in the kept text, where the SDK adds a command for
     * each.
     */
    public void addTextSize(int width, int height) throws EposException {
    }

    public void addTextStyle(int reverse, int ul, int em, int color) throws EposException {
    }

    public void addTextAlign(int align) throws EposException {
    }

    public void addBarcode(String data, int type, int hri, int font, int width, int height) throws EposException {
        commands.append("[BARCODE ").append(data).append("]\n");
    }

    public void addImage(Bitmap bitmap, int x, int y, int width, int height, int color) throws EposException {
        commands.append("[IMAGE ").append(width).append('x').append(height).append("]\n");
    }

    /**
     * Mode, halftone, brightness and compress are dropped here.
     */
    public void addImage(Bitmap bitmap, int x, int y, int width, int height, int color, int mode, int halftone, double brightness, int compress) throws EposException {
        addImage(bitmap, x, y, width, height, color);
    }

    public void addCut(int type) throws EposException {
        commands.append("[CUT]\n");
    }

    public void addPulse(int drawer, int time) throws EposException {
        commands.append("[PULSE ").append(drawer).append("]\n");
    }

    public void clearCommandBuffer() {
        commands.setLength(0);
    }

    String getCommands() {
        return commands.toString();
    }
}
