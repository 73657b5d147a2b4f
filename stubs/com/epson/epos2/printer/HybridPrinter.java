/*
 * Stand-in for the Epson ePOS2 SDK (com.epson.epos2.printer.HybridPrinter): a cheque/slip
 * printer with no hardware. It keeps the text it is sent (getSentText) and answers each command
 * through the receive listener, on its own thread, as the device would. No cheque is ever
 * inserted, so a MICR read answers CODE_ERR_NO_MICR_DATA.
 */
package com.epson.epos2.printer;

import android.content.Context;

import com.epson.epos2.Epos2Exception;

import java.util.ArrayList;
import java.util.List;

public class HybridPrinter {

    public static final int FALSE = 0;
    public static final int TRUE = 1;
    public static final int PARAM_DEFAULT = -2;

    public static final int CODE_SUCCESS = 0;
    public static final int CODE_PRINTING = 1;
    public static final int CODE_CANCELED = 2;
    public static final int CODE_ERR_AUTORECOVER = 3;
    public static final int CODE_ERR_BATTERY_LOW = 4;
    public static final int CODE_ERR_CANCEL_FAILED = 5;
    public static final int CODE_ERR_CONNECT = 6;
    public static final int CODE_ERR_COVER_OPEN = 7;
    public static final int CODE_ERR_CUTTER = 8;
    public static final int CODE_ERR_DEVICE_BUSY = 9;
    public static final int CODE_ERR_DISCONNECT = 10;
    public static final int CODE_ERR_EMPTY = 11;
    public static final int CODE_ERR_ILLEGAL = 12;
    public static final int CODE_ERR_ILLEGAL_LENGTH = 13;
    public static final int CODE_ERR_INSERTED = 14;
    public static final int CODE_ERR_INVALID_WINDOW = 15;
    public static final int CODE_ERR_IN_USE = 16;
    public static final int CODE_ERR_JOB_NOT_FOUND = 17;
    public static final int CODE_ERR_MECHANICAL = 18;
    public static final int CODE_ERR_MEMORY = 19;
    public static final int CODE_ERR_NOISE_DETECTED = 20;
    public static final int CODE_ERR_NOT_FOUND = 21;
    public static final int CODE_ERR_NO_MAGNETIC_DATA = 22;
    public static final int CODE_ERR_NO_MICR_DATA = 23;
    public static final int CODE_ERR_PAPER_JAM = 24;
    public static final int CODE_ERR_PAPER_PULLED_OUT = 25;
    public static final int CODE_ERR_PAPER_TYPE = 26;
    public static final int CODE_ERR_PARAM = 27;
    public static final int CODE_ERR_PORT = 28;
    public static final int CODE_ERR_PROCESSING = 29;
    public static final int CODE_ERR_READ = 30;
    public static final int CODE_ERR_RECOGNITION = 31;
    public static final int CODE_ERR_REQUEST_ENTITY_TOO_LARGE = 32;
    public static final int CODE_ERR_SPOOLER = 33;
    public static final int CODE_ERR_SYSTEM = 34;
    public static final int CODE_ERR_TIMEOUT = 35;
    public static final int CODE_ERR_TOO_MANY_REQUESTS = 36;
    public static final int CODE_ERR_UNRECOVERABLE = 37;
    public static final int CODE_ERR_WAIT_INSERTION = 38;
    public static final int CODE_ERR_WAIT_REMOVAL = 39;

    public static final int EVENT_ONLINE = 0;
    public static final int EVENT_OFFLINE = 1;
    public static final int EVENT_POWER_OFF = 2;
    public static final int EVENT_COVER_CLOSE = 3;
    public static final int EVENT_COVER_OPEN = 4;
    public static final int EVENT_PAPER_OK = 5;
    public static final int EVENT_PAPER_NEAR_END = 6;
    public static final int EVENT_PAPER_EMPTY = 7;
    public static final int EVENT_DRAWER_HIGH = 8;
    public static final int EVENT_DRAWER_LOW = 9;
    public static final int EVENT_INSERTION_WAIT_SLIP = 10;
    public static final int EVENT_INSERTION_WAIT_VALIDATION = 11;
    public static final int EVENT_INSERTION_WAIT_MICR = 12;
    public static final int EVENT_INSERTION_WAIT_NONE = 13;
    public static final int EVENT_REMOVAL_WAIT_PAPER = 14;
    public static final int EVENT_REMOVAL_WAIT_NONE = 15;
    public static final int EVENT_SLIP_PAPER_OK = 16;
    public static final int EVENT_SLIP_PAPER_EMPTY = 17;

    private static final int METHOD_READMICRDATA = 1;
    private static final int METHOD_SENDDATA = 2;
    private static final int METHOD_EJECTPAPER = 3;
    private static final int METHOD_SELECTPAPERTYPE = 4;
    private static final int METHOD_WAITINSERTION = 5;

    private HybdReceiveListener receiveListener;
    private HybdStatusChangeListener statusListener;
    private boolean connected = false;
    private final StringBuilder buffer = new StringBuilder();
    private final List<String> sent = new ArrayList<>();

    public HybridPrinter(int lang, Context context) throws Epos2Exception {
    }

    public void setReceiveEventListener(HybdReceiveListener listener) {
        this.receiveListener = listener;
    }

    public void setStatusChangeEventListener(HybdStatusChangeListener listener) {
        this.statusListener = listener;
    }

    public void connect(String target, int timeout) throws Epos2Exception {
        if (connected) {
            throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        }
        if (target == null || target.isEmpty()) {
            throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        }
        connected = true;
    }

    public void disconnect() throws Epos2Exception {
        connected = false;
    }

    public void beginTransaction() throws Epos2Exception {
        checkConnected();
    }

    /**
     * Does nothing in this stub, while the SDK ends on the device the transaction that
     * beginTransaction opened.
     */
    public void endTransaction() throws Epos2Exception {
    }

    public void startMonitor() throws Epos2Exception {
        checkConnected();
        if (statusListener != null) {
            statusListener.onHybdStatusChange(this, EVENT_ONLINE);
        }
    }

    public void stopMonitor() throws Epos2Exception {
    }

    /**
     * Online just mirrors the connection flag, whereas the SDK reads the device's actual state and
     * reports more fields than these two.
     */
    public HybridPrinterStatusInfo getStatus() {
        return new HybridPrinterStatusInfo(connected ? TRUE : FALSE, connected ? TRUE : FALSE);
    }

    private void checkConnected() throws Epos2Exception {
        if (!connected) {
            throw new Epos2Exception(Epos2Exception.ERR_CONNECT);
        }
    }

    private void answer(final int method, final int code, final String micr) {
        final HybdReceiveListener listener = receiveListener;
        if (listener == null) {
            return;
        }
        new Thread(() -> listener.onHybdReceive(this, method, code, micr, getStatus()), "HybridPrinter").start();
    }

    public void selectPaperType(int type) throws Epos2Exception {
        checkConnected();
        answer(METHOD_SELECTPAPERTYPE, CODE_SUCCESS, "");
    }

    public void readMicrData(int font, int timeout) throws Epos2Exception {
        checkConnected();
        answer(METHOD_READMICRDATA, CODE_ERR_NO_MICR_DATA, "");
    }

    /**
     * Answers CODE_ERR_TIMEOUT at once whatever the timeout, where the SDK waits that long for a
     * slip to be inserted.
     */
    public void waitInsertion(int timeout) throws Epos2Exception {
        checkConnected();
        answer(METHOD_WAITINSERTION, CODE_ERR_TIMEOUT, "");
    }

    public void ejectPaper() throws Epos2Exception {
        checkConnected();
        answer(METHOD_EJECTPAPER, CODE_SUCCESS, "");
    }

    public void addPageBegin() throws Epos2Exception {
    }

    /**
     * A form feed stands in the kept text for the page end command the SDK would add.
     */
    public void addPageEnd() throws Epos2Exception {
        buffer.append('\f');
    }

    /**
     * Area, direction, font, size, style and horizontal position leave nothing in the buffer here,
     * though the SDK adds a command for each, so getSentText holds only text and line breaks.
     */
    public void addPageArea(int x, int y, int width, int height) throws Epos2Exception {
    }

    public void addPageDirection(int direction) throws Epos2Exception {
    }

    /**
     * The coordinates are ignored, and each position shows as one line break instead of a
     * page-mode position command.
     */
    public void addPagePosition(int x, int y) throws Epos2Exception {
        buffer.append('\n');
    }

    public void addTextFont(int font) throws Epos2Exception {
    }

    public void addTextSize(int width, int height) throws Epos2Exception {
    }

    public void addTextStyle(int reverse, int ul, int em, int color) throws Epos2Exception {
    }

    public void addHPosition(int x) throws Epos2Exception {
    }

    public void addFeedLine(int line) throws Epos2Exception {
        for (int i = 0; i < line; i++) {
            buffer.append('\n');
        }
    }

    public void addText(String text) throws Epos2Exception {
        buffer.append(text);
    }

    public void clearCommandBuffer() {
        buffer.setLength(0);
    }

    public void sendData(int timeout) throws Epos2Exception {
        checkConnected();
        sent.add(buffer.toString());
        answer(METHOD_SENDDATA, CODE_SUCCESS, "");
    }

    /** What the printer received, one entry per sendData. */
    public List<String> getSentText() {
        return sent;
    }
}
