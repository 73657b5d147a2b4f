/*
 * Stand-in for the terminal maker's PCL utilities (outside code: finds the terminals the app can
 * link to over Bluetooth, USB, serial or IP, and activates one). It looks at what Android reports
 * (bonded Bluetooth devices, USB devices of the terminal vendor or of an authorized VID/PID) and
 * keeps the activated companion in the pairing file of the app; getIPTerminals gives the IP
 * terminal activated before, and decodeBroadcastNetworkResponse reads the announcement that a
 * terminal in PCL mode broadcasts on the network ("PCL|name|MAC in 12 hex digits").
 */
package com.alnolix.pclutilities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class PclUtilities {
    private static final int TERMINAL_VENDOR_ID = 0x0B00;
    private static final Set<Long> AUTHORIZED = Collections.synchronizedSet(new HashSet<Long>());

    private final Context context_;
    private final File pairingFile_;

    public class IpTerminal {
        private final String name_, mac_, ip_;
        private final int ssl_;

        public IpTerminal(String name, String mac, String ip, int ssl) {
            name_ = name;
            mac_ = mac;
            ip_ = ip;
            ssl_ = ssl;
        }

        public String getName() { return name_; }
        public String getDeviceName() { return name_; }
        public String getMac() { return mac_; }
        public String getIp() { return ip_; }
        public int getSsl() { return ssl_; }
        public boolean isActivated() { return ("IP|" + name_ + "|" + ip_ + "|" + mac_ + "|" + ssl_).equals(getActivatedCompanion()); }

        /** The same terminal answering again (same name, MAC and address). */
        @Override
        public boolean equals(Object o) {
            return o instanceof IpTerminal && (name_ + "|" + mac_ + "|" + ip_).equals(((IpTerminal) o).name_ + "|" + ((IpTerminal) o).mac_ + "|" + ((IpTerminal) o).ip_);
        }

        @Override
        public int hashCode() { return (name_ + "|" + mac_ + "|" + ip_).hashCode(); }
    }

    public class BluetoothCompanion {
        private final BluetoothDevice device_;

        BluetoothCompanion(BluetoothDevice device) { device_ = device; }

        public BluetoothDevice getBluetoothDevice() { return device_; }
        public boolean isActivated() { return ("BT|" + device_.getAddress()).equals(getActivatedCompanion()); }
    }

    public class UsbCompanion {
        private final UsbDevice device_;

        UsbCompanion(UsbDevice device) { device_ = device; }

        public String getName() { return device_.getProductName() != null ? device_.getProductName() : device_.getDeviceName(); }
        public UsbDevice getUsbDevice() { return device_; }
        public boolean isActivated() { return ("USB|" + getName()).equals(getActivatedCompanion()); }
        public boolean activate() { return activateUsbCompanion(getName()) == 0; }
    }

    /** A serial port opened on a companion. */
    public static class SerialPortDevice {
        private final String port_;
        private boolean open_ = true;

        SerialPortDevice(String port) { port_ = port; }

        public String getPort() { return port_; }
        public void close() { open_ = false; }
        public boolean isOpen() { return open_; }
    }

    public class SerialPortCompanion {
        private final String name_;
        private final SerialPortDevice device_;

        SerialPortCompanion(String name, String port) {
            name_ = name;
            device_ = new SerialPortDevice(port);
        }

        public String getName() { return name_; }
        public SerialPortDevice getSerialPortDevice() { return device_; }
        public boolean isActivated() { return ("RS|" + name_).equals(getActivatedCompanion()); }
    }

    public PclUtilities(Context context, String packageName, String pairingFileName) {
        context_ = context;
        pairingFile_ = new File(context.getFilesDir(), pairingFileName);
    }

    public static boolean isIngenicoUsbDevice(UsbDevice device) {
        return device != null && (device.getVendorId() == TERMINAL_VENDOR_ID
                || AUTHORIZED.contains(((long) device.getVendorId() << 16) | device.getProductId()));
    }

    public boolean AddAuthorizedVidPid(int vid, int pid) {
        AUTHORIZED.add(((long) vid << 16) | pid);
        return true;
    }

    /**
     * The body is empty here. In the PCL utilities this call turns their logcat tracing on or off.
     */
    public void setLogCat(boolean enable) {
    }

    /** The activated companion as written in the pairing file, or null. */
    public String getActivatedCompanion() {
        try {
            return pairingFile_.isFile() ? new String(Files.readAllBytes(pairingFile_.toPath()), StandardCharsets.UTF_8).trim() : null;
        } catch (IOException e) {
            return null;
        }
    }

    private int activate(String companion) {
        try {
            Files.write(pairingFile_.toPath(), companion.getBytes(StandardCharsets.UTF_8));
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public Set<BluetoothCompanion> GetPairedCompanions() {
        Set<BluetoothCompanion> res = new LinkedHashSet<BluetoothCompanion>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.getBondedDevices() != null)
            for (BluetoothDevice d : adapter.getBondedDevices())
                res.add(new BluetoothCompanion(d));
        return res;
    }

    public int ActivateCompanion(String address) {
        for (BluetoothCompanion c : GetPairedCompanions())
            if (c.getBluetoothDevice().getAddress().equalsIgnoreCase(address))
                return activate("BT|" + c.getBluetoothDevice().getAddress());
        return -1;
    }

    public Set<UsbDevice> getUsbDevices() {
        UsbManager manager = (UsbManager) context_.getSystemService(Context.USB_SERVICE);
        Set<UsbDevice> res = new LinkedHashSet<UsbDevice>();
        if (manager != null && manager.getDeviceList() != null)
            res.addAll(manager.getDeviceList().values());
        return res;
    }

    public Set<UsbCompanion> getUsbCompanions() {
        Set<UsbCompanion> res = new LinkedHashSet<UsbCompanion>();
        for (UsbDevice d : getUsbDevices())
            if (isIngenicoUsbDevice(d))
                res.add(new UsbCompanion(d));
        return res;
    }

    public UsbCompanion getUsbCompanion(UsbDevice device) {
        return isIngenicoUsbDevice(device) ? new UsbCompanion(device) : null;
    }

    public int activateUsbCompanion(String name) {
        for (UsbCompanion c : getUsbCompanions())
            if (c.getName().equals(name))
                return activate("USB|" + name);
        return -1;
    }

    /** Serial ports of the companions: the device names of the terminal USB devices. */
    public Set<String> getSerialPortDevices() {
        Set<String> res = new LinkedHashSet<String>();
        for (UsbCompanion c : getUsbCompanions())
            res.add(c.getUsbDevice().getDeviceName());
        return res;
    }

    public SerialPortCompanion getSerialPortCompanion(String port) {
        for (UsbCompanion c : getUsbCompanions())
            if (c.getUsbDevice().getDeviceName().equals(port))
                return new SerialPortCompanion(c.getName(), port);
        return null;
    }

    /**
     * Opens nothing and checks nothing: any device, terminal or not, gets a port named after its
     * device name. The SDK opens a serial link to the terminal here.
     */
    public SerialPortDevice getUsbSerialPort(UsbDevice device) {
        return new SerialPortDevice(device.getDeviceName());
    }

    public int activateSerialPortCompanion(String port, String name) {
        return getSerialPortCompanion(port) != null ? activate("RS|" + name) : -1;
    }

    /** The IP terminal activated before, if any (no network discovery here). */
    public Set<IpTerminal> getIPTerminals() {
        Set<IpTerminal> res = new LinkedHashSet<IpTerminal>();
        String active = getActivatedCompanion();
        if (active != null && active.startsWith("IP|")) {
            String[] f = active.split("\\|", -1);
            if (f.length == 5)
                res.add(new IpTerminal(f[1], f[3], f[2], Integer.parseInt(f[4])));
        }
        return res;
    }

    /** Reads a terminal's network announcement into its name (NUL padded) and its 6-byte MAC; false when it is none. */
    private boolean decodeBroadcastNetworkResponse(byte[] data, int length, byte[] name, int nameLength, byte[] mac, int macLength) {
        String[] f = new String(data, 0, length, StandardCharsets.UTF_8).split("\\|", -1);
        if (f.length != 3 || !f[0].equals("PCL") || !f[2].matches("[0-9A-Fa-f]{12}") || macLength < 6)
            return false;
        byte[] n = f[1].getBytes(StandardCharsets.UTF_8);
        java.util.Arrays.fill(name, 0, nameLength, (byte) 0);
        System.arraycopy(n, 0, name, 0, Math.min(n.length, nameLength));
        for (int i = 0; i < 6; i++)
            mac[i] = (byte) Integer.parseInt(f[2].substring(2 * i, 2 * i + 2), 16);
        return true;
    }

    public int activateIpTerminal(IpTerminal terminal) {
        return activate("IP|" + terminal.getName() + "|" + terminal.getIp() + "|" + terminal.getMac() + "|" + terminal.getSsl());
    }
}
