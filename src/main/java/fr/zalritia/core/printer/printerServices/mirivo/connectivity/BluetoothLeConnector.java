/*
 * Prints over Bluetooth Low Energy by connecting GATT, waiting for service discovery and writing
 * to the first characteristic that accepts writes. The GATT callback runs on another thread and
 * signals the caller through two latches: ready for connection setup and written for each chunk.
 * connect must succeed before write. A disconnection clears the characteristic and releases both
 * latches, so no waiter blocks for the full timeout.
 */
package fr.zalritia.core.printer.printerServices.mirivo.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Bluetooth basse energie : les octets sont ecrits, par paquets de 20, dans la premiere
 * caracteristique inscriptible trouvee sur l'imprimante.
 */
public class BluetoothLeConnector extends AbstractConnector {

    /**
     * 20 bytes is the payload of one write at the default BLE ATT MTU of 23 minus the 3-byte
     * header.
     */
    private static final int CHUNK = 20;
    /**
     * Applies to each wait separately: the whole setup in connect, and every single chunk in
     * write.
     */
    private static final int TIMEOUT_S = 10;

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;
    private CountDownLatch ready;
    private CountDownLatch written;
    private volatile int writeStatus;

    public BluetoothLeConnector(Context context, BluetoothAdapter adapter, BluetoothDevice device) {
        super(context, adapter, device);
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                characteristic = null;
                release(ready);
                release(written);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            for (BluetoothGattService service : g.getServices()) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    int props = c.getProperties();
                    // The null test keeps the first match in service order; later writable
                    // characteristics are ignored.
                    if (characteristic == null && (props & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        characteristic = c;
                    }
                }
            }
            // Released even when nothing writable was found, so connect wakes at once and fails on
            // its null check.
            release(ready);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            writeStatus = status;
            release(written);
        }
    };

    /**
     * A callback may come before its latch exists, for example a disconnection before any write,
     * hence the null check.
     */
    private static void release(CountDownLatch latch) {
        if (latch != null) {
            latch.countDown();
        }
    }

    @Override
    public void connect() throws IOException {
        // Tears down any earlier GATT first, so calling connect twice leaves one connection.
        disconnect();
        ready = new CountDownLatch(1);
        gatt = device.connectGatt(context, false, callback);
        try {
            ready.await(TIMEOUT_S, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Null here covers a timeout, an interrupt, an early disconnection or a device with no
        // writable characteristic.
        if (characteristic == null) {
            disconnect();
            throw new IOException("No writable characteristic");
        }
    }

    @Override
    public void write(byte[] data) throws IOException {
        if (gatt == null || characteristic == null) {
            throw new IOException("not connected");
        }
        // Example: 45 bytes go out as chunks of 20, 20 and 5 bytes, and each chunk waits for its
        // acknowledgement before the next.
        for (int i = 0; i < data.length; i += CHUNK) {
            // Read into locals because a disconnection on the callback thread can null the fields
            // in the middle of the loop.
            BluetoothGattCharacteristic target = characteristic;
            BluetoothGatt currentGatt = gatt;
            if (target == null || currentGatt == null) {
                throw new IOException("not connected");
            }
            // Preset to failure, so a latch released by a disconnection instead of
            // onCharacteristicWrite still ends in an error.
            writeStatus = BluetoothGatt.GATT_FAILURE;
            written = new CountDownLatch(1);
            target.setValue(Arrays.copyOfRange(data, i, Math.min(data.length, i + CHUNK)));
            if (!currentGatt.writeCharacteristic(target)) {
                throw new IOException("write refused");
            }
            boolean acked = false;
            try {
                acked = written.await(TIMEOUT_S, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (!acked) {
                throw new IOException("write timed out");
            }
            if (writeStatus != BluetoothGatt.GATT_SUCCESS) {
                throw new IOException("write failed: " + writeStatus);
            }
        }
    }

    @Override
    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        characteristic = null;
    }
}
