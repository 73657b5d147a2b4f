package com.alnolix.fr.jsonc3api.server;

import com.alnolix.de.jutils.ByteBuffer;
import com.alnolix.fr.jc3api.JC3ApiConstants;
import com.alnolix.fr.jc3api.JC3ApiInterface;
import com.alnolix.fr.jc3api.JC3ApiUtils;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * Bridges C3 library callbacks to the server. Prompts go to the client as messages, and client
 * replies come back through a key queue and a string queue that the C3 thread blocks on.
 */
public class C3Callbacks implements JC3ApiInterface.JC3ApiCallbacks, JC3ApiConstants {

    /**
     * Timeout for C3 print ticket (i.e. maximum delay for a response from UI).
     */
    protected static final long PRINT_REQUEST_TIMEOUT_SECS = 20L;

    /**
     * Timeout value for user input.
     */
    protected static final long USER_INPUT_TIMEOUT_SECS = 120L;

    /**
     * Server instance.
     */
    private Server server_;

    /**
     * Logger instance.
     */
    private Logger logger_;

    /**
     * Print ticket from file.
     */
    private boolean printTicketFile_;

    /**
     * C3 keys queue.
     */
    private LinkedList<C3KeysUI> queueKey_;

    /**
     * Strings queue.
     */
    private LinkedList<String> queueString_;

    /**
     * Timeout task.
     */
    private GetKeyTimeoutAsyncTask getKeyTimeoutAsyncTask_;

    /**
     * Constructor.
     *
     * @param server          : server instance
     * @param logger          : logger instance
     * @param printTicketFile : print ticket from file ?
     */
    public C3Callbacks(Server server, Logger logger, boolean printTicketFile) {
        server_ = server;
        logger_ = logger;
        printTicketFile_ = printTicketFile;
        queueKey_ = new LinkedList<C3KeysUI>();
        queueString_ = new LinkedList<String>();
        getKeyTimeoutAsyncTask_ = null;
    }

    /**
     * Clears the queues.
     */
    public void queuesClear() {
        // Discards every pending key and string.
        queueClear(queueKey_);
        queueClear(queueString_);
    }

    /**
     * Clears the queue.
     *
     * @param queue : queue
     */
    private void queueClear(LinkedList<? extends Object> queue) {
        synchronized (queue) {
            queue.clear();
        }
    }

    /**
     * Is the queue empty ?
     *
     * @param queue : queue
     * @return empty or not
     */
    private boolean queueEmpty(LinkedList<? extends Object> queue) {
        synchronized (queue) {
            return queue.isEmpty();
        }
    }

    /**
     * Dequeues one object.
     *
     * @param queue     : queue
     * @param timeoutMs : maximum waiting time in ms (0 = forever)
     * @return one object of the queue
     */
    private Object dequeueObject(LinkedList<? extends Object> queue, long timeoutMs) {
        // Each queue is its own monitor, and producers add and notify under that same lock. A
        // timeout of 0 waits with no limit. Interrupts are swallowed, and null is returned if the
        // queue is still empty after the single wait.
        synchronized (queue) {
            if (queue.isEmpty()) {
                try {
                    queue.wait(timeoutMs);
                } catch (InterruptedException ignore) {
                }
            }
            return !queue.isEmpty() ? queue.removeFirst() : null;
        }
    }

    /**
     * Queues C3 Key.
     *
     * @param c3key  : C3 key
     * @param fromUI : key comes from the UI ?
     */
    public void queueC3Key(C3Keys c3key, boolean fromUI) {

        if (c3key == null) return;

        logger_.info("Queueing C3 Key : " + c3key.getLabel());

        synchronized (queueKey_) {
            queueKey_.addLast(new C3KeysUI(c3key, fromUI));
            // One element added, so one waiter is woken.
            queueKey_.notify();
        }
    }

    /**
     * Dequeues one C3 key.
     *
     * @param blocking : blocking ?
     * @return C3 key
     */
    public C3Keys getC3Key(boolean blocking) {

        // A non-blocking call never waits: with nothing queued it returns C3_KEY_NOKEY.
        if (!blocking && !keyAvailable()) return C3Keys.C3_KEY_NOKEY;

        // Even a blocking call waits at most 120 s (120 * 1000 = 120000 ms); null means time ran
        // out.
        C3KeysUI c3KeyUI = (C3KeysUI) dequeueObject(queueKey_, USER_INPUT_TIMEOUT_SECS * 1000);
        // The cancellation key queued by the timeout task has fromUI false, so the task is not
        // joined from its own key.
        if (c3KeyUI != null && c3KeyUI.isFromUI()) {
            // Key pressed => interrupt timeout task
            // If c3KeyUI is null, timeout has occurred => dont interrupt
            if (getKeyTimeoutAsyncTask_ != null) {
                // Key pressed => interrupt asynchronous task
                getKeyTimeoutAsyncTask_.interrupt();
                try {
                    // Joining makes sure the task has exited, so it cannot queue a cancellation
                    // after the real key.
                    getKeyTimeoutAsyncTask_.join();
                } catch (InterruptedException ignore) {
                }
            }
        }
        // In case of timeout, timeout task has just finished
        getKeyTimeoutAsyncTask_ = null;
        // A timeout maps to C3_KEY_NOKEY, never null.
        return c3KeyUI != null ? c3KeyUI.getC3Key() : C3Keys.C3_KEY_NOKEY;
    }

    /*
     * ================================
     * JC3ApiCallbacks methods overrides
     * ================================
     */

    @Override
    public int getKey() {

        // Never blocks; with an empty queue this returns the C3_KEY_NOKEY code.
        return getC3Key(false).getKey();

    }

    @Override
    public boolean keyAvailable() {
        return !queueEmpty(queueKey_);
    }

    /**
     * Queues C3 String.
     *
     * @param string : string to enqueue
     */
    public void queueString(String string) {

        if (string == null) return;

        logger_.info("Queueing C3 String : `" + string + "'");

        synchronized (queueString_) {
            queueString_.addLast(string);
            queueString_.notify();
        }
    }

    /**
     * Dequeues C3 String.
     *
     * @param timeoutMs : maximum waiting time in ms (0 = forever)
     * @return string
     */
    public String dequeueString(long timeoutMs) {

        // Returns null when nothing arrives within timeoutMs.
        return (String) dequeueObject(queueString_, timeoutMs);
    }

    @Override
    public void display(String string, int mode) {

        // Display string
        if (mode != 7 && mode != 6 && mode != 5)
            logger_.info(String.format("[0x%02X] %s", mode, string));

            // Display mode label and string
        else if (mode == 7)
            logger_.info(String.format("[0x%02X] %s : %s", mode, C3DisplayModes.findMode(mode).getLabel(), string));

            // Display "clear screen"
        else if (mode == 5 && string.length() == 0)
            logger_.info(String.format("[0x%02X] %s : CLEAR SCREEN", mode, C3DisplayModes.findMode(mode).getLabel()));

            // Display data length
        else
            logger_.info(String.format("[0x%02X] %s : %d bytes ...", mode, C3DisplayModes.findMode(mode).getLabel(), string.length()));

        // A new display supersedes any pending input timeout. The task is stopped and joined
        // before the message goes out, so it cannot cancel input on the new screen.
        if (getKeyTimeoutAsyncTask_ != null) {
            // Display to UI is immediately followed by a wait for key
            // => suspend other timeout task on the way
            getKeyTimeoutAsyncTask_.interrupt();
            try {
                getKeyTimeoutAsyncTask_.join();
            } catch (InterruptedException ignore) {
            }
            getKeyTimeoutAsyncTask_ = null;
        }

        server_.sendMessageDisplay(string, mode);

        // Mode 1 blocks this thread until a key arrives or 120 s pass; mode 2 holds it for 1 s.
        if (mode == 1) {    // Wait for Key
            // Wait user input (with timeout)
            getC3Key(true);
        } else if (mode == 2) {    // Pause for one second
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignore) {
            }
        } else if (mode != 194 && mode != 7 && mode != 6 && mode != 5 && (mode & 0x80) == 0x80
                && ((mode & 0x08) == 0x08 || (mode & 0x04) == 0x04
                || (mode & 0x02) == 0x02 || (mode & 0x01) == 0x01)) {
            // User input is available with timeout
            getKeyTimeoutAsyncTask_ = new GetKeyTimeoutAsyncTask(string, USER_INPUT_TIMEOUT_SECS * 1000);
            // Other modes with bit 0x80 and any of the low four bits set return at once (except
            // 194, 5, 6 and 7). This task then queues a cancellation key unless a UI key comes
            // within 120 s. Example: 0x81 qualifies; 0x80 and 0xC2 (194) do not.
            getKeyTimeoutAsyncTask_.start();
        }
    }

    @Override
    public int getString(StringBuffer string, int maxlen, String prompt) {

        logger_.info(String.format("%s (maxlen = %d)", prompt, maxlen));

        server_.sendMessageGetString(maxlen, prompt);

        // Polls the string queue once per second and checks keys between polls. The loop returns
        // after about 121 polls with no input. Any key other than 65 is dequeued and discarded.
        int cnt = 0;
        while (true) {
            String str = dequeueString(1000); // Timeout = 1000ms
            if (str != null) {
                // Too long input is cut, e.g. "123456" with maxlen 4 becomes "1234".
                if (str.length() > maxlen) str = str.substring(0, maxlen);
                logger_.info("Input String : `" + str + "'");
                // The caller's buffer is replaced, not appended to.
                string.setLength(0);
                string.append(str);
                return 18;
            } else if (getKey() == 65) return 65;
            if (cnt++ >= USER_INPUT_TIMEOUT_SECS)  // Timeout
                return 65;
        }
    }

    @Override
    public int getSecurity() {

        server_.sendMessageGetSecurity();

        C3Keys key = getC3Key(true);

        // A timeout, seen as C3_KEY_NOKEY, becomes 65.
        return (key != C3Keys.C3_KEY_NOKEY) ? key.getKey() : 65;
    }

    @Override
    public int getSalesConfirmation() {

        server_.sendMessageGetSalesConfirmation();

        C3Keys key = getC3Key(true);

        return (key != C3Keys.C3_KEY_NOKEY) ? key.getKey() : 65;
    }

    @Override
    public void printTicket(String ticket) {

        String ticketData = null;
        // In file mode the argument is a path. If the file is missing or unreadable, nothing is
        // sent and no status is awaited.
        if (printTicketFile_) {
            logger_.info("C3 print ticket from file `" + ticket + "'");
            if (!new File(ticket).exists()) logger_.warn("Ticket file not found !");
            else {
                try {
                    ByteBuffer ticketBuffer = ByteBuffer.createFromFile(ticket);
                    ticketData = JC3ApiUtils.bytes2String(ticketBuffer.getArray());
                } catch (IOException exc) {
                    logger_.error("C3 print ticket exception : ", exc);
                }
            }
        } else {
            logger_.info("C3 print ticket from buffer");
            ticketData = ticket;
        }

        if (ticketData != null) { // OK

            server_.sendMessagePrintTicket(ticketData);

            // Waits up to 20 s (20000 ms) on the shared string queue, so any queued string is
            // taken as the print status.
            String status = dequeueString(PRINT_REQUEST_TIMEOUT_SECS * 1000); // Wait for response from UI
            if (status != null) logger_.info("Print status : " + status);
            else logger_.warn("Print ticket : no response from UI !");
        }
    }

    /*
     * =================
     * Nested classes
     * =================
     */

    /**
     * C3 key / source embedding internal class.
     */
    static class C3KeysUI {

        /**
         * fromUI separates client key presses from the cancellation key the timeout task adds.
         */
        C3Keys c3Key_;
        boolean fromUI_;

        C3KeysUI(C3Keys c3Key, boolean fromUI) {
            c3Key_ = c3Key;
            fromUI_ = fromUI;
        }

        C3Keys getC3Key() {
            return c3Key_;
        }

        boolean isFromUI() {
            return fromUI_;
        }
    }

    /**
     * GetKey timeout task.
     */
    class GetKeyTimeoutAsyncTask extends Thread {

        String msg_;
        long delayMs_;

        public GetKeyTimeoutAsyncTask(String msg, long delayMs) {
            msg_ = msg;
            delayMs_ = delayMs;
        }

        @Override
        public void run() {
            // Sleeps in 1 s steps, so the deadline is checked to within about a second. An
            // interrupt during sleep is re-set so the loop condition sees it.
            long startTick = JC3ApiUtils.GetTick();
            do {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignore) {
                    Thread.currentThread().interrupt();
                }
            } while (!isInterrupted() && JC3ApiUtils.GetTick() < (startTick + delayMs_));
            // An interrupted task queues nothing.
            if (!isInterrupted()) {
                logger_.warn("No input from user on message `" + msg_ + "' after " + (delayMs_ / 1000) + "s => cancelling C3 input !");
                queueC3Key(C3Keys.C3_KEY_CANCELLATION, false); // Simulate user input press
            }
        }
    }
}
