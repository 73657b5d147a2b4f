/*
 * Prints over classic Bluetooth by opening an RFCOMM socket to the SPP service and writing bytes
 * to its output stream; connect must come before write.
 */
package fr.zalritia.core.printer.printerServices.mirivo.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import fr.zalritia.core.printer.printerServices.EscPosLinks;

import java.io.IOException;

/**
 * Bluetooth classique : port serie (SPP) en RFCOMM.
 */
public class BluetoothSppConnector extends AbstractConnector {

    private BluetoothSocket socket;

    public BluetoothSppConnector(Context context, BluetoothAdapter adapter, BluetoothDevice device) {
        super(context, adapter, device);
    }

    @Override
    public void connect() throws IOException {
        disconnect();
        if (adapter != null) {
            // Android advises cancelling any running discovery before connecting, because
            // discovery slows the connection.
            adapter.cancelDiscovery();
        }
        socket = device.createRfcommSocketToServiceRecord(EscPosLinks.SPP_UUID);
        // Blocks until the connection is made, or throws an IOException.
        socket.connect();
    }

    @Override
    public void write(byte[] data) throws IOException {
        if (socket == null) {
            throw new IOException("not connected");
        }
        socket.getOutputStream().write(data);
        socket.getOutputStream().flush();
    }

    @Override
    public void disconnect() {
        if (socket != null) {
            try {
                // Close errors are dropped, so disconnect never throws and connect can always
                // start from a cleared socket.
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }
}
