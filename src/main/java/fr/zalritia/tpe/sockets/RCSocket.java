/*
 * Wraps one ISocket and forwards every call to it, so protocol code reaches network, Bluetooth and
 * USB terminals through the same read, write and close. IpSocket and BtSocket share StreamSocket,
 * which turns those calls into stream operations on a link that is already open. UsbSocket instead
 * finds bulk endpoints and opens the device itself in connect. That call must succeed first,
 * because read and write throw while no connection is held.
 */
package fr.zalritia.tpe.sockets;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbConstants;

import fr.zalritia.tpe.RCTpe;
import fr.zalritia.tpe.utils.logging.Log_Dev;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Liaison avec un terminal, la même pour le réseau, le Bluetooth et l'USB : write rend le nombre
 * d'octets écrits, read le nombre d'octets lus (-1 en fin de flux).
 */
public class RCSocket {

    public interface ISocket {
        int read(byte[] buffer) throws IOException;

        int write(byte[] data) throws IOException;

        boolean isConnected();

        boolean isClosed();

        void close() throws IOException;
    }

    private final ISocket socket;

    public RCSocket(ISocket socket) {
        this.socket = socket;
    }

    /**
     * Gives access to the concrete link, for example to reach IpSocket.getRemoteIp.
     */
    public ISocket getLink() {
        return socket;
    }

    public int read(byte[] buffer) throws IOException {
        return socket.read(buffer);
    }

    public int write(byte[] data) throws IOException {
        return socket.write(data);
    }

    public boolean isConnected() {
        return socket.isConnected();
    }

    public boolean isClosed() {
        return socket.isClosed();
    }

    public void close() throws IOException {
        socket.close();
    }

    public static void log(Class c, String log) {
        Log_Dev.i(c, "socket", log);
    }

    /**
     * Flux d'entrée et de sortie d'une liaison déjà ouverte.
     */
    private static abstract class StreamSocket implements ISocket {
        protected abstract InputStream in() throws IOException;

        protected abstract OutputStream out() throws IOException;

        @Override
        public int read(byte[] buffer) throws IOException {
            // Reads up to buffer.length bytes, blocking until data arrives; -1 means the stream
            // has ended.
            return in().read(buffer);
        }

        @Override
        public int write(byte[] data) throws IOException {
            // Writes the whole array and flushes so the frame leaves at once. The count returned
            // is always data.length, since the stream write either completes or throws.
            OutputStream out = out();
            out.write(data);
            out.flush();
            return data.length;
        }
    }

    public static class IpSocket extends StreamSocket {
        private final Socket socket;

        public IpSocket(Socket socket) {
            this.socket = socket;
        }

        @Override
        protected InputStream in() throws IOException {
            return socket.getInputStream();
        }

        @Override
        protected OutputStream out() throws IOException {
            return socket.getOutputStream();
        }

        @Override
        public boolean isConnected() {
            return socket.isConnected();
        }

        @Override
        public boolean isClosed() {
            return socket.isClosed();
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }

        public String getRemoteIp() {
            // Null while the socket has no remote address, for example before it connects.
            return socket.getInetAddress() == null ? null : socket.getInetAddress().getHostAddress();
        }
    }

    public static class BtSocket extends StreamSocket {
        private final BluetoothSocket socket;
        /**
         * Kept here because BluetoothSocket offers no isClosed. It is set before the close call,
         * so the link reads as closed even if that call throws.
         */
        private boolean closed = false;

        public BtSocket(BluetoothSocket socket) {
            this.socket = socket;
        }

        @Override
        protected InputStream in() throws IOException {
            return socket.getInputStream();
        }

        @Override
        protected OutputStream out() throws IOException {
            return socket.getOutputStream();
        }

        @Override
        public boolean isConnected() {
            return socket.isConnected();
        }

        @Override
        public boolean isClosed() {
            return closed;
        }

        @Override
        public void close() throws IOException {
            closed = true;
            socket.close();
        }
    }

    /**
     * Terminal USB : transferts en bloc sur la première interface qui a une sortie et une entrée.
     */
    public static class UsbSocket implements ISocket {
        private static final int TIMEOUT = 1000;

        private final UsbDevice device;
        private UsbDeviceConnection connection;
        private UsbInterface usbInterface;
        private UsbEndpoint in, out;

        public UsbSocket(UsbDevice device) {
            this.device = device;
        }

        public void connect() throws IOException {
            UsbManager manager = (UsbManager) RCTpe.getContext().getSystemService(Context.USB_SERVICE);
            if (manager == null) throw new IOException("USB indisponible");
            // Interfaces are tried in order, and the loop stops after the first one that yields
            // both directions, since in is then set.
            for (int i = 0; i < device.getInterfaceCount() && in == null; i++) {
                UsbInterface itf = device.getInterface(i);
                UsbEndpoint epIn = null, epOut = null;
                for (int e = 0; e < itf.getEndpointCount(); e++) {
                    UsbEndpoint ep = itf.getEndpoint(e);
                    // Only bulk endpoints count. Within one interface, a later endpoint of the
                    // same direction replaces an earlier one.
                    if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) epIn = ep;
                    else epOut = ep;
                }
                if (epIn != null && epOut != null) {
                    usbInterface = itf;
                    in = epIn;
                    out = epOut;
                }
            }
            if (in == null) throw new IOException("Aucune interface USB utilisable");
            connection = manager.openDevice(device);
            // The interface is claimed with force, which detaches any kernel driver holding it. On
            // failure, the half-open connection is closed and cleared so isConnected stays false.
            if (connection == null || !connection.claimInterface(usbInterface, true)) {
                if (connection != null) connection.close();
                connection = null;
                throw new IOException("Connexion USB refusée");
            }
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            if (connection == null) throw new IOException("Non connecté");
            int n = connection.bulkTransfer(in, buffer, buffer.length, TIMEOUT);
            // bulkTransfer returns a negative value on error or after the 1000 ms timeout, and it
            // is turned into 0. So this read never reports -1 the way a stream read does: a
            // timeout reads as zero bytes.
            return Math.max(n, 0);
        }

        @Override
        public int write(byte[] data) throws IOException {
            if (connection == null) throw new IOException("Non connecté");
            int n = connection.bulkTransfer(out, data, data.length, TIMEOUT);
            // Unlike read, a failed write raises an exception. The count returned may be below
            // data.length if the transfer was short.
            if (n < 0) throw new IOException("Ecriture USB impossible");
            return n;
        }

        @Override
        public boolean isConnected() {
            return connection != null;
        }

        @Override
        public boolean isClosed() {
            return connection == null;
        }

        @Override
        public void close() {
            // Acts only while connected, so calling close twice does nothing. Afterwards
            // isConnected is false and isClosed is true, both derived from connection alone.
            if (connection != null) {
                connection.releaseInterface(usbInterface);
                connection.close();
                connection = null;
            }
        }
    }
}
