package com.alnolix.fr.jc3api.concurrency;

import org.apache.log4j.Logger;

/**
 * One client and server pair is shared per class loader. Every access goes through static
 * synchronized methods, so starts and stops never overlap.
 */
public class JC3ApiLockControl {

    private static JC3ApiLockClient c3LockClient_;

    private static JC3ApiLockServer c3LockServer_;

    /**
     * Returns true when a server already answers, even one started elsewhere, or when the server
     * started here answers within three tries.
     */
    public static synchronized boolean startC3LockServer(int c3LockSrvPort,
            Logger log) {

        boolean connected = true;

        if (c3LockClient_ == null) {
            c3LockClient_ = new JC3ApiLockClient(
                    c3LockSrvPort, log);
        }

        // If this process already started a server, the ALIVE round trip is skipped.
        if (c3LockServer_ == null) { // check first locally to avoid roundtrip
            if (!c3LockClient_.isServerAlive()) {
                c3LockServer_ = JC3ApiLockServer
                        .getInstance(log, c3LockSrvPort);
                // wait for the server thread to signal it has started
                boolean started = true;
                synchronized (c3LockServer_) {
                    // Started while holding the monitor, so the signal cannot come before the wait.
                    c3LockServer_.start();
                    try {
                        // Blocks until c3LockServer_ is notified. An interrupt marks the start as
                        // failed and skips the retries.
                        c3LockServer_.wait();
                    } catch (InterruptedException e) {
                        if (log != null) {
                            log.error("C3LOCK START Exception : " + e);
                        }
                        started = false;
                    }
                }
                connected = false;
                // Sleeps double after each failed try: 200, 400 then 800 ms, at most 1400 ms in
                // all.
                long sleep = 200;
                int eachTry = 0;
                int maxTry = 3;
                while (eachTry < maxTry && started && !connected) {
                    if (c3LockClient_.isServerAlive()) {
                        connected = true;
                    } else {
                        if (log != null) {
                            log.warn("LOCK server not yet ready, sleeping "
                                    + sleep
                                    + "ms before retry " + (eachTry + 1) + "/"
                                    + maxTry + "...");
                        }
                        try {
                            Thread.sleep(sleep);
                            sleep *= 2;
                        } catch (InterruptedException e) {
                            if (log != null) {
                                log
                                        .error("C3LOCK START Exception : " + e);
                            }
                            break;
                        }
                    }
                    ++eachTry;
                }
                if (!connected) {
                    if (log != null) {
                        log
                                .warn("Failed to establish connection with LOCK server");
                    }
                    // Tears down the client and server so the next call starts from nothing.
                    stopC3LockServer(log);
                }
            }
        }

        return connected;

    }

    /**
     * Sends HALT to any server that answers, even one not started here. It then drops the client
     * and, once HALT was answered, joins the server thread started here. Returns false only when
     * that join is interrupted.
     */
    public static synchronized boolean stopC3LockServer(Logger log) {

        boolean disconnected = true;

        if (c3LockClient_ == null) {
            return disconnected;
        }

        boolean halted = false;
        if (c3LockClient_.isServerAlive()) {
            halted = c3LockClient_.halt();
        }

        c3LockClient_.disconnect();
        c3LockClient_ = null;

        if (c3LockServer_ != null) {
            try {
                // Only a server thread that was asked to stop is joined. One that did not answer is
                // left running, and a later stop halts it once it answers.
                if (halted)
                    c3LockServer_.join();
            } catch (InterruptedException e) {
                if (log != null) {
                    log.error("C3LOCK STOP Exception : " + e);
                }
                disconnected = false;
            }
            c3LockServer_ = null;
            JC3ApiLockServer.releaseInstance();
        }

        return disconnected;
    }

}
