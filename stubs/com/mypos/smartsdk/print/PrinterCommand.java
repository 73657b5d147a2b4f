/* Stand-in for the myPOS Smart SDK (com.mypos.smartsdk), not served by Maven Central: one command of a print job, serialised to JSON by the app. */
package com.mypos.smartsdk.print;

import android.graphics.Bitmap;

public class PrinterCommand {

    public enum CommandType {TEXT, IMAGE, HEADER, FOOTER}

    public enum Alignment {ALIGN_LEFT, ALIGN_CENTER, ALIGN_RIGHT}

    private final CommandType type;
    private String text;
    private transient Bitmap image;
    private Alignment alignment = Alignment.ALIGN_LEFT;

    public PrinterCommand(CommandType type, String text) {
        this.type = type;
        this.text = text;
    }

    public PrinterCommand(CommandType type, Bitmap image) {
        this.type = type;
        this.image = image;
    }

    public PrinterCommand setAlignment(Alignment alignment) {
        this.alignment = alignment;
        return this;
    }

    public CommandType getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public Alignment getAlignment() {
        return alignment;
    }
}
