/* Stand-in for the Aures printer SDK: an open USB link; it keeps what it is sent (getReceived). */
package com.aures.port.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class USBPortConnection {

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private boolean open = true;

    public synchronized void write(byte[] data) throws IOException {
        if (!open) {
            throw new IOException("closed");
        }
        received.write(data, 0, data.length);
    }

    public synchronized boolean isOpen() {
        return open;
    }

    public synchronized void close() throws IOException {
        open = false;
    }

    public synchronized byte[] getReceived() {
        return received.toByteArray();
    }
}
