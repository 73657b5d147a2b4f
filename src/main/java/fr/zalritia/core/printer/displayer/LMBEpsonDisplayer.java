/*
 * Drives an Epson customer line display through the ePOS2 SDK. Each showMessage call starts a
 * worker thread that takes a one-permit semaphore and creates the LineDisplay on first use. The
 * thread queues initialize, cursor and text commands, connects only if the status reports no
 * connection, then sends. The result arrives either in the receive listener or in the catch block,
 * and both go through finalizeObject, which resets or drops the LineDisplay, releases the
 * semaphore and then calls the callback. disconnect tears the display down on its own thread, and
 * the next message creates a new one.
 */
package fr.zalritia.core.printer.displayer;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.linedisplay.DisplayStatusInfo;
import com.epson.epos2.linedisplay.LineDisplay;
import com.epson.epos2.linedisplay.ReceiveListener;

import java.util.concurrent.Semaphore;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.printer.printers.LMBEpsonTicketPrinter;
import fr.zalritia.tpe.utils.Utils;

/**
 * Ecran d'affichage client
 */
public class LMBEpsonDisplayer extends LMBSmallDisplayer {
    private static final int EPSON_DISPLAYER_LINE_LENGTH = 20;

    /**
     * Protected so subclasses' connect can use it. It is null until the first message and again
     * after an error or disconnect.
     */
    protected LineDisplay mLineDisplay;

    /**
     * Source of the connection target; it is null when built through LMBAuresDisplayer.
     */
    private final LMBEpsonTicketPrinter printer;

    /**
     * Held from the start of a message until its result is handled, so messages use mLineDisplay
     * one at a time.
     */
    private final Semaphore mDisplayLock = new Semaphore(1);

    public LMBEpsonDisplayer(LMBEpsonTicketPrinter printer) {
        super(EPSON_DISPLAYER_LINE_LENGTH);
        this.printer = printer;
    }

    @Override
    public void showMessage(final String message, final LineDisplayerCallback callback) {
        // Each message gets its own thread, and concurrent calls take turns on mLineDisplay. On success
        // the callback fires from the SDK receive listener; on an exception it fires from this
        // thread.
        Utils.ThreadUtils.createAndStart(LMBEpsonDisplayer.class, "showMessage : " + message, new Runnable() {
            @Override
            public void run() {
                // Waits even if the thread is interrupted. The permit is given back only in
                // finalizeObject.
                mDisplayLock.acquireUninterruptibly();
                StringBuilder logs = new StringBuilder("- Start : " + message);

                boolean isSuccess = true;
                try {
                    if (mLineDisplay == null) {
                        // Recreated after disconnectLineDisplay has set the field to null.
                        mLineDisplay = instanciateLineDisplay();
                    }
                    logs.append("\n- addInitialize");
                    mLineDisplay.addInitialize();
                    logs.append("\n- setReceiveEventListener");
                    // Registered before sendData so it is in place when the SDK reports the send
                    // result; finalizeObject detaches it again.
                    mLineDisplay.setReceiveEventListener(new ReceiveListener() {
                        @Override
                        public void onDispReceive(LineDisplay lineDisplay, int code) {
                            Log_Dev.afficheur.i(LMBEpsonDisplayer.class, "showMessage.onDispReceive", logs.toString());
                            finalizeObject(code == LineDisplay.CODE_SUCCESS, callback, null);
                        }
                    });

                    logs.append("\n- addSetCursorPosition");
                    // Places the cursor at column 1, row 1, so each message is written from the
                    // same starting point.
                    mLineDisplay.addSetCursorPosition(1, 1);
                    logs.append("\n- addText");
                    mLineDisplay.addText(message);

                    logs.append("\n- getStatus");
                    DisplayStatusInfo statusInfo = mLineDisplay.getStatus();
                    logs.append("\n- Status : " + (statusInfo != null ? statusInfo.getConnection() : "null"));
                    // 0 : not connected
                    if (statusInfo == null || statusInfo.getConnection() == 0) {
                        // Commands are queued before connecting, and a display that is already
                        // connected is reused, so later messages skip the connect step.
                        connect(logs);
                    }

                    logs.append("\n- sendData");
                    mLineDisplay.sendData();

                } catch (Exception e) {
                    Log_Dev.afficheur.e(LMBEpsonDisplayer.class, "showMessage.Exception", logs.toString());
                    isSuccess = false;
                    // Any exception, including a failed connect, ends here. The callback then runs
                    // on this worker thread and the display is dropped, so the next message starts
                    // from a fresh LineDisplay.
                    finalizeObject(isSuccess, callback, e);
                }
            }

            private LineDisplay instanciateLineDisplay() throws Epos2Exception {
                // Overrides finalize only to log and print any Throwable raised by the SDK's own
                // finalize.
                return new LineDisplay(2, CommonsCore.getContext()){
                    @Override
                    protected void finalize() {
                        try {
                            super.finalize();
                        } catch (Throwable throwable) {
                            Log_Dev.afficheur.e(LineDisplay.class, "finalize.Exception", throwable);
                            throwable.printStackTrace();
                        }
                    }
                };
            }

            private void finalizeObject(boolean isSuccess, LineDisplayerCallback callback, Exception error) {
                Log_Dev.afficheur.i(LMBEpsonDisplayer.class, "finalizeObject", "Success : " + isSuccess + " - Error : " + errorCodeToString(error));

                if (mLineDisplay != null) {

                    // On an exception the whole display is disconnected and discarded. On a
                    // listener result, even a failure code, the connection is kept: queued
                    // commands are cleared and the listener is detached so the next message
                    // registers its own.
                    if (error != null) {
                        disconnectLineDisplay();
                    } else {
                        mLineDisplay.clearCommandBuffer();
                        mLineDisplay.setReceiveEventListener(null);
                    }
                }
                // Released before the callback runs, so a slow callback does not hold up the next
                // waiting message.
                mDisplayLock.release();

                if (isSuccess) {
                    callback.onSuccess();
                } else {
                    callback.onFailed();
                }
            }
        });
    }

    /**
     * Uses the paired printer's target; LMBAuresDisplayer replaces this with a fixed target.
     */
    public void connect(StringBuilder logs) throws Epos2Exception {
        String target = printer.getTarget();
        logs.append("\n- connect to target : " + target);
        mLineDisplay.connect(target, LineDisplay.PARAM_DEFAULT);
    }


    @Override
    public void disconnect() {
        Utils.ThreadUtils.createAndStart(getClass(), "finalizeObject", new Runnable() {
            @Override
            public void run() {
                disconnectLineDisplay();
            }
        });
    }

    private void disconnectLineDisplay() {
        try {
            try {
                // Disconnect errors are ignored so that clearing the buffer and dropping the
                // display still happen.
                mLineDisplay.disconnect();
            } catch (Exception e) {
            }
            mLineDisplay.clearCommandBuffer();
            mLineDisplay.setReceiveEventListener(null);

            mLineDisplay = null;
        } catch (NullPointerException e) {
        }
    }

    /**
     * For logs: null gives "NONE", an Epos2Exception gives the name of its status constant or
     * "EPSON_UNKNOWN", and any other exception gives its message.
     */
    private static String errorCodeToString(Exception error) {
        if (error == null) {
            return "NONE";
        }
        if (error instanceof  Epos2Exception) {
            int errStatus = ((Epos2Exception) error).getErrorStatus();
            switch (errStatus){
                case Epos2Exception.ERR_PARAM:
                    return "ERR_PARAM";
                case Epos2Exception.ERR_CONNECT:
                    return "ERR_CONNECT";
                case Epos2Exception.ERR_TIMEOUT:
                    return "ERR_TIMEOUT";
                case Epos2Exception.ERR_MEMORY:
                    return "ERR_MEMORY";
                case Epos2Exception.ERR_ILLEGAL:
                    return "ERR_ILLEGAL";
                case Epos2Exception.ERR_PROCESSING:
                    return "ERR_PROCESSING";
                case Epos2Exception.ERR_NOT_FOUND:
                    return "ERR_NOT_FOUND";
                case Epos2Exception.ERR_IN_USE:
                    return "ERR_IN_USE";
                case Epos2Exception.ERR_TYPE_INVALID:
                    return "ERR_TYPE_INVALID";
                case Epos2Exception.ERR_DISCONNECT:
                    return "ERR_DISCONNECT";
                case Epos2Exception.ERR_ALREADY_OPENED:
                    return "ERR_ALREADY_OPENED";
                case Epos2Exception.ERR_ALREADY_USED:
                    return "ERR_ALREADY_USED";
                case Epos2Exception.ERR_BOX_COUNT_OVER:
                    return "ERR_BOX_COUNT_OVER";
                case Epos2Exception.ERR_BOX_CLIENT_OVER:
                    return "ERR_BOX_CLIENT_OVER";
                case Epos2Exception.ERR_UNSUPPORTED:
                    return "ERR_UNSUPPORTED";
                case Epos2Exception.ERR_FAILURE:
                    return "ERR_FAILURE";
                default:
                    return "EPSON_UNKNOWN";
            }
        }

        return error.getMessage();
    }
}
