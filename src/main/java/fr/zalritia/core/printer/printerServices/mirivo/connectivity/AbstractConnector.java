/*
 * Base for the Bluetooth links that a Mirivo printer service writes through; subclasses implement
 * connect, write and disconnect over the shared context, adapter and device.
 */
package fr.zalritia.core.printer.printerServices.mirivo.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.io.IOException;

/**
 * Lien Bluetooth vers une imprimante Mirivo.
 */
public abstract class AbstractConnector {

    protected final Context context;
    protected final BluetoothAdapter adapter;
    /**
     * Set once at construction; subclasses reach the printer through this device.
     */
    protected final BluetoothDevice device;

    protected AbstractConnector(Context context, BluetoothAdapter adapter, BluetoothDevice device) {
        this.context = context;
        this.adapter = adapter;
        this.device = device;
    }

    public abstract void connect() throws IOException;

    public abstract void write(byte[] data) throws IOException;

    public abstract void disconnect();
}
