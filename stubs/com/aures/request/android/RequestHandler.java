/*
 * Stand-in for the Aures printer SDK: the thread body that sends the queued print data to the
 * connected Bluetooth or network port.
 */
package com.aures.request.android;

import com.aures.port.android.AuresPort;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class RequestHandler implements Runnable {

    public static final BlockingQueue<byte[]> QUEUE = new LinkedBlockingQueue<>();

    @Override
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                byte[] data = QUEUE.take();
                AuresPort port = AuresPort.getCurrent();
                if (port != null && port.isConnected()) {
                    try {
                        port.write(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (InterruptedException ignored) {
        }
    }
}
