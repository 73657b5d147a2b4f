/*
 * Stand-in for the Aures printer SDK: the Bluetooth port. There is no radio here: it keeps what
 * it is sent (getReceived).
 */
package com.aures.port.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BluetoothPort extends AuresPort {

    private static final BluetoothPort INSTANCE = new BluetoothPort();
    private String address;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public static BluetoothPort getInstance() {
        return INSTANCE;
    }

    /**
     * Any non-empty address counts as connected, and no device is reached. The SDK's connect opens
     * a Bluetooth link and fails when the printer can't be reached.
     */
    public synchronized void connect(String address) throws IOException {
        if (address == null || address.isEmpty()) {
            throw new IOException("no address");
        }
        this.address = address;
        setCurrent(this);
    }

    public synchronized void disconnect() throws IOException, InterruptedException {
        address = null;
    }

    @Override
    public synchronized boolean isConnected() {
        return address != null;
    }

    @Override
    public synchronized void write(byte[] data) throws IOException {
        if (address == null) {
            throw new IOException("not connected");
        }
        received.write(data, 0, data.length);
    }

    public synchronized byte[] getReceived() {
        return received.toByteArray();
    }
}
