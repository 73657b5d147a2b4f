/*
 * Stand-in for the terminal maker's PCL utilities (outside code): the paired Bluetooth terminals
 * are the adapter's bonded devices, and the activated one is the address kept in the pairing file.
 */
package com.alnolix.pclutilities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public class PclUtilities {

    public static class BluetoothCompanion {
        private final BluetoothDevice bluetoothDevice;
        private final boolean activated;

        BluetoothCompanion(BluetoothDevice bluetoothDevice, boolean activated) {
            this.bluetoothDevice = bluetoothDevice;
            this.activated = activated;
        }

        public BluetoothDevice getBluetoothDevice() {
            return bluetoothDevice;
        }

        public boolean isActivated() {
            return activated;
        }
    }

    private final Context context;
    private final String fileName;

    public PclUtilities(Context context, String packageName, String fileName) {
        this.context = context;
        this.fileName = fileName;
    }

    /** Keeps address as the activated terminal; 0 when done, -1 when the file can't be written. */
    public int ActivateCompanion(String address) {
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(String.valueOf(address).getBytes(StandardCharsets.UTF_8));
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public Set<BluetoothCompanion> GetPairedCompanions() {
        Set<BluetoothCompanion> companions = new HashSet<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return companions;
        }
        String activated = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8))) {
            activated = reader.readLine();
        } catch (IOException e) {
            // Nothing activated yet.
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            companions.add(new BluetoothCompanion(device, device.getAddress().equals(activated)));
        }
        return companions;
    }
}
