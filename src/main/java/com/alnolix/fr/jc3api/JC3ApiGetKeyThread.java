package com.alnolix.fr.jc3api;

import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * Polls the POS keyboard (callbacks keyAvailable/getKey) while a C3NET operation runs, under the
 * callbacks lock, and hands each key to the frame builder until interrupted.
 */
public class JC3ApiGetKeyThread extends Thread {

    /** Receives the keys read by the thread. */
    public interface FrameBuilder {
        void sendKeyToC3(int key);
    }

    protected static final long POLL_MS = 100;

    protected final JC3ApiInterface.JC3ApiCallbacks callbacks_;
    protected final ReentrantLock lock_;
    protected final FrameBuilder frameBuilder_;
    protected final Logger logger_;

    public JC3ApiGetKeyThread(JC3ApiInterface.JC3ApiCallbacks callbacks, ReentrantLock lock,
            FrameBuilder frameBuilder, Logger logger) {
        super("JC3ApiGetKeyThread");
        setDaemon(true);
        callbacks_ = callbacks;
        lock_ = lock;
        frameBuilder_ = frameBuilder;
        logger_ = logger;
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            lock_.lock();
            try {
                if (callbacks_.keyAvailable())
                    frameBuilder_.sendKeyToC3(callbacks_.getKey());
            } finally {
                lock_.unlock();
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                break;
            }
        }
        logger_.debug("GetKey thread stopped");
    }
}
