/*
 * Drives a Bixolon printer by writing raw ESC/POS bytes over a Bluetooth or TCP link that it owns.
 * printerOpen must succeed before any printing call. Every output method goes through send, which
 * returns false while no link is held and drops the link after a write error. Text is encoded with
 * the charset picked by setCharacterSet, so that choice must match the code table selected on the
 * printer.
 */
package fr.zalritia.core.printer.printers.bixolon;

import android.content.Context;
import android.graphics.Bitmap;

import fr.zalritia.core.printer.LMBPOSTicketPrinter;
import fr.zalritia.core.printer.PrinterModel;
import fr.zalritia.core.printer.pdl.EscPos;
import fr.zalritia.core.printer.printerServices.EscPosLinks;
import fr.zalritia.core.printer.printerServices.LMBBixolonPrinterService;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Imprimante Bixolon pilotee en ESC/POS par son lien Bluetooth ou reseau : texte mis en forme,
 * codes-barres CODE 128 traces par l'imprimante, images en trame, coupe, tiroir-caisse et
 * afficheur client branche sur l'imprimante.
 */
public abstract class BixolonTicketPrinter extends LMBPOSTicketPrinter<LMBBixolonPrinterService> {

    public static final int DEVICE_BUS_BLUETOOTH = 0;
    public static final int DEVICE_BUS_ETHERNET = 1;
    public static final int DEVICE_BUS_USB = 2;

    public static final int BARCODE_TYPE_Code128 = 73;
    public static final int BARCODE_HRI_NONE = 0;
    public static final int BARCODE_HRI_BELOW = 2;

    protected Context context;
    /**
     * Null whenever no printer is open, which is exactly what isClaimed reports.
     */
    private EscPosLinks.Link link;
    private Charset charset = Charset.forName("US-ASCII");

    public BixolonTicketPrinter(Context context, CONNEXION_TYPE connexion, String deviceName) {
        super(connexion, DEVICE_MARQUE.BIXOLON, deviceName);
        this.context = context;
    }

    public BixolonTicketPrinter(Context context, PrinterModel model) {
        super(DEVICE_MARQUE.BIXOLON, model);
        this.context = context;
    }

    /**
     * Network becomes Ethernet, USB stays USB, and any other type, null included, falls back to
     * Bluetooth.
     */
    public static int getDeviceBus(CONNEXION_TYPE type) {
        if (type == CONNEXION_TYPE.NETWORK) {
            return DEVICE_BUS_ETHERNET;
        } else if (type == CONNEXION_TYPE.USB) {
            return DEVICE_BUS_USB;
        }
        return DEVICE_BUS_BLUETOOTH;
    }

    public static class ResultPrinterOpen {
        public boolean success;
        public Exception exception;

        ResultPrinterOpen(boolean success, Exception exception) {
            this.success = success;
            this.exception = exception;
        }
    }

    /** Ouvre le lien vers l'imprimante (Bluetooth ou reseau ; l'USB n'est pas gere). */
    public ResultPrinterOpen printerOpen(int deviceBus, String modelName, String address, boolean checkStatus) {
        // USB is rejected before the current link is touched, so an open link survives this call.
        if (deviceBus == DEVICE_BUS_USB) {
            return new ResultPrinterOpen(false, new IOException("USB non gere"));
        }
        // Any previous link is closed first, so if the new open fails the printer is left with no
        // link at all.
        printerClose();
        EscPosLinks.Link l = deviceBus == DEVICE_BUS_BLUETOOTH ? new EscPosLinks.BluetoothLink(address) : new EscPosLinks.TcpLink(address);
        try {
            l.open();
            l.write(EscPos.init().getBytes());
            link = l;
            return new ResultPrinterOpen(true, null);
        } catch (Exception e) {
            l.close();
            return new ResultPrinterOpen(false, e);
        }
    }

    public boolean printerClose() {
        if (link != null) {
            link.close();
            link = null;
        }
        return true;
    }

    public boolean isClaimed() {
        return link != null;
    }

    private boolean send(byte[] data) {
        if (link == null) {
            return false;
        }
        try {
            link.write(data);
            return true;
        } catch (IOException e) {
            // After a failed write the link is dropped, so later sends return false at once until
            // printerOpen succeeds again.
            printerClose();
            return false;
        }
    }

    private boolean send(String commands) {
        return send(commands.getBytes(charset));
    }

    /** 1 : un octet par caractere. */
    public void setCharacterEncoding(int encoding) {
    }

    /** Page de code (437, 850, 858) : choisie sur l'imprimante et pour coder le texte. */
    public void setCharacterSet(int codePage) {
        // Example: 858 gives table 19 and charset IBM00858, 850 gives table 2 and IBM850, and 1252
        // falls to the default, table 0 and IBM437.
        int n;
        switch (codePage) {
            case 850:
                n = 2;
                break;
            case 858:
                n = 19;
                break;
            default:
                n = 0;
                codePage = 437;
        }
        try {
            charset = Charset.forName("IBM" + (codePage == 858 ? "00858" : String.valueOf(codePage)));
        } catch (Exception e) {
            // If the platform lacks the IBM charset, text goes out as US-ASCII while the printer
            // still switches tables.
            charset = Charset.forName("US-ASCII");
        }
        // Without an open link this command is dropped, but the charset change still applies.
        send(new byte[]{0x1B, 0x74, (byte) n});
    }

    public boolean printText(String data, int alignment, int attribute, int textSize) {
        return send(getStrWithOptions(alignment, attribute, 1) + data);
    }

    public boolean printBarcode(String data, int symbology, int width, int height, int alignment, int textPosition) {
        // The {B prefix selects CODE 128 subset B, and the length byte counts it, so data 12345
        // gives a 7-byte code and an 11-byte command.
        byte[] code = ("{B" + data).getBytes(charset);
        byte[] cmd = new byte[code.length + 4];
        cmd[0] = 0x1D;
        cmd[1] = 'k';
        cmd[2] = (byte) symbology;
        // The count is stored in one byte, so only the low eight bits of a longer length are sent.
        cmd[3] = (byte) code.length;
        System.arraycopy(code, 0, cmd, 4, code.length);
        // Height is clamped to 1..255 and width to 1..6, so height 300 becomes 255 and width 0
        // becomes 1. The && chain stops at the first failed send.
        return send(getStrWithOptions(alignment, ATTRIBUTE_NORMAL, 1)
                + (char) 0x1D + 'h' + (char) Math.max(1, Math.min(255, height))
                + (char) 0x1D + 'w' + (char) Math.max(1, Math.min(6, width))
                + (char) 0x1D + 'H' + (char) textPosition)
                && send(cmd) && send("\n");
    }

    public boolean printImage(Bitmap bitmap, int width, int alignment, int brightness) {
        if (bitmap == null) {
            return false;
        }
        return send(getStrWithOptions(alignment, ATTRIBUTE_NORMAL, 1)) && send(EscPos.rasterImage(bitmap, width)) && send("\n");
    }

    public boolean cutPaper() {
        return send(EscPos.cutFull());
    }

    /** Envoie l'impulsion d'ouverture ; vrai si l'imprimante n'a pas pu la recevoir. */
    public boolean drawerOpen() {
        // send is false both with no open link and after a failed write, so either case returns
        // true here.
        return !send(EscPos.openCashier());
    }

    /** Rouvre le lien pour une nouvelle tentative d'ouverture du tiroir. */
    public boolean cashDrawerOpen() {
        // Only reopens the link, closing any current one, and does not send the pulse itself. It
        // returns whether the new link accepted the init sequence.
        return printerOpen(getDeviceBus(getTypeConnexion()), getModelName(), getAddress(), false).success;
    }

    /** Ecrit sur l'afficheur client branche sur l'imprimante (ESC = 2 le selectionne). */
    public boolean displayString(String text) {
        // ESC = 1 at the end switches output back to the printer so later text is printed; null
        // text only sends the selection and 0x0C bytes.
        return send("" + (char) 0x1B + '=' + (char) 2 + (char) 0x0C + (text == null ? "" : text) + (char) 0x1B + '=' + (char) 1);
    }

    public boolean clearScreen() {
        return send("" + (char) 0x1B + '=' + (char) 2 + (char) 0x0C + (char) 0x1B + '=' + (char) 1);
    }
}
