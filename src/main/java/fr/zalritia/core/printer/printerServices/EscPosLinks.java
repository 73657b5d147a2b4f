/*
 * Picks and implements a raw byte link to a printer from its address string: TCP for
 * "host[:port]", Bluetooth RFCOMM for a MAC address. A link is used as open, any number of writes,
 * then close. Open first closes any earlier socket, and write fails with IOException until an open
 * has succeeded.
 */
package fr.zalritia.core.printer.printerServices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;

/**
 * Liens bruts vers une imprimante ESC/POS : socket TCP (port 9100 par defaut) ou Bluetooth SPP.
 */
public class EscPosLinks {

    public static final int DEFAULT_PORT = 9100;
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Connect timeout in milliseconds, used by TCP only; the Bluetooth connect is given no timeout
     * here.
     */
    private static final int TIMEOUT = 5000;

    public interface Link {
        void open() throws IOException;

        void write(byte[] data) throws IOException;

        void close();
    }

    /** Une adresse MAC (AA:BB:CC:DD:EE:FF) donne un lien Bluetooth, le reste "hote[:port]" en TCP. */
    public static Link forAddress(String address) {
        // Only six colon-separated hex pairs count as Bluetooth; null or anything else, such as
        // "printer:9100", goes to TCP.
        if (address != null && address.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")) {
            return new BluetoothLink(address);
        }
        return new TcpLink(address);
    }

    public static class TcpLink implements Link {
        private final String host;
        private final int port;
        private Socket socket;

        public TcpLink(String address) {
            String a = address == null ? "" : address.trim();
            int i = a.lastIndexOf(':');
            // Splits only when there is exactly one colon and it is not the first character.
            // "printer:9101" gives port 9101 and "printer:abc" falls back to 9100. An address with
            // several colons is kept whole as the host, with port 9100.
            if (i > 0 && a.indexOf(':') == i) {
                host = a.substring(0, i);
                int p;
                try {
                    p = Integer.parseInt(a.substring(i + 1));
                } catch (NumberFormatException e) {
                    p = DEFAULT_PORT;
                }
                port = p;
            } else {
                host = a;
                port = DEFAULT_PORT;
            }
        }

        @Override
        public void open() throws IOException {
            // Closing first lets open be called again to replace a dropped connection without
            // keeping the previous socket.
            close();
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), TIMEOUT);
        }

        @Override
        public void write(byte[] data) throws IOException {
            if (socket == null) {
                throw new IOException("not connected");
            }
            OutputStream os = socket.getOutputStream();
            os.write(data);
            os.flush();
        }

        @Override
        public void close() {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                // Close errors are ignored and the socket is cleared, so close can be repeated,
                // and a later write reports "not connected" until the next open.
                socket = null;
            }
        }
    }

    public static class BluetoothLink implements Link {
        private final String mac;
        private BluetoothSocket socket;

        public BluetoothLink(String mac) {
            this.mac = mac;
        }

        @Override
        public void open() throws IOException {
            close();
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                throw new IOException("Bluetooth unavailable");
            }
            BluetoothDevice device = adapter.getRemoteDevice(mac);
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            // Blocks until the device accepts or the connection fails.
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
        public void close() {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                socket = null;
            }
        }
    }
}
