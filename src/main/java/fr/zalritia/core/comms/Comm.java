/*
 * Puts Bluetooth RFCOMM, USB bulk, TCP and serial byte transports behind one Comm facade that
 * connects, writes, reads and closes the same way whatever the link. Each Comm constructor picks
 * one private AbstractComm implementation, and every public call goes to it. write and read
 * connect on demand and throw when the link still is not up. read starts a background ReadThread
 * that polls the transport and hands decoded text to an IComm callback. The current thread is kept
 * in readThread, which stop and the thread itself check before closing.
 */
package fr.zalritia.core.comms;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.bluetooth.BluetoothUtils;
import fr.zalritia.core.comms.serial.SerialPort;
import fr.zalritia.core.utils.UsbUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;

import org.json.JSONObject;

import static fr.zalritia.core.rfid.RFID.log;

public class Comm {

    /**
     * The single transport every public method goes to; it is set once by the constructor.
     */
    private AbstractComm comm;

    private Type type;
    public Type getType() {
        return type;
    }

    public Comm(BluetoothDevice device){
        type = Type.BLUETOOTH;
        comm = new BluetoothComm(device);
    }
    public Comm(UsbDevice device){
        type = Type.USB;
        comm = new UsbComm(device);
    }

    // network
    public Comm(String ip, int port){
        type = Type.NETWORK;
        comm = new NetworkComm(ip, port);
    }

    /**
     * Rebuilds a Comm from stored settings: USB and Bluetooth take a serial number or MAC address
     * as a String, and NETWORK takes NetworkParams. The type decides the cast, so a mismatched
     * object throws ClassCastException.
     */
    public Comm(Type type, Object device){
        this.type = type;
        if(type == Type.USB) comm = new UsbComm((String) device);
        if(type == Type.BLUETOOTH) comm = new BluetoothComm((String) device);
        if(type == Type.NETWORK) comm = new NetworkComm((NetworkParams) device);
    }


    /**
     * Returns the transport's own connected check after connecting, so a caller gets false instead
     * of an exception when connect returned quietly without a link.
     */
    public boolean connect() throws IOException {
        comm.connect();
        return isConnected();
    }
    /**
     * Polls the transport on its own thread until the running flag is cleared, a read fails or the
     * stream ends. It delivers each chunk through the callback on this background thread, not on
     * the caller's thread.
     */
    private class ReadThread extends Thread {

        private boolean running = true;
        private IComm icomm;
        private ReadThread(IComm icomm) {
            this.icomm = icomm;
        }
        @Override
        public void run() {
            final int SIZE = 512;
            byte[] buffer = new byte[SIZE];
            int i;
            // Each pass sleeps 100 ms, including after data, so a busy link is drained in 512-byte
            // steps at most ten times a second.
            while (running) {
                try {
                    i = comm.read(buffer);
                    // A positive count is decoded with the platform default charset. A multi-byte
                    // character split across two reads can therefore come out garbled.
                    if (i > 0) {
                        String read = new String(buffer, 0, i);
                        log("Comm :: read : " + read);
                        icomm.onRead(read);
                    }
                    // A negative count means end of stream for sockets or a failed USB bulk
                    // transfer. A count of 0 just loops again.
                    if (i < 0) running = false;
                } catch (Exception e) {
                    running = false;
                }
                AndroidUtils.sleep(100);
            }
            log("Comm :: end read");
            // Closes only if no later read() has replaced this thread. Otherwise a stale thread
            // that ends late would shut the connection the new reader is using.
            if (readThread == this) comm.close();
        }
    }
    private ReadThread readThread;

    /**
     * Connects if needed, then starts a new reader. A reader that is already running is not
     * stopped, but it will no longer close the transport when it ends, because readThread now
     * points to the new thread.
     */
    public void read(final IComm icomm) throws IOException {
        log("Comm :: read");
        if(!isConnected()) comm.connect();
        if(!isConnected()) {
            // Closing after a failed lazy connect resets any half-made socket or connection, so
            // the next attempt starts fresh.
            comm.close();
            throw new IOException("Not connected");
        }
        readThread = new ReadThread(icomm);
        readThread.start();
    }

    /**
     * Same connect-or-throw guard as read. The bytes are logged as text before sending.
     */
    public void write(byte[] bytes) throws IOException {
        log("Comm :: write : " + new String(bytes));
        if(!isConnected()) comm.connect();
        if(!isConnected()) {
            comm.close();
            throw new IOException("Not connected");
        }
        comm.write(bytes);
    }

    /**
     * Clears the reader's flag and closes the transport. The loop only sees the flag between
     * reads, so a thread blocked inside a read keeps running until that read returns or fails.
     */
    public void stop() {
        log("Comm :: stop");
        if (readThread != null) readThread.running = false;
        comm.close();
    }

    /**
     * For Bluetooth and USB this means the device can be found. For a network link it is always
     * true, and for serial it means the port is open.
     */
    public boolean isPaired() {
        return comm.isPaired();
    }
    public boolean isConnected() {
        return comm.isConnected();
    }
    public boolean isBluetooth() {
        return comm instanceof BluetoothComm ? true : false;
    }
    public boolean isUSB() {
        return comm instanceof UsbComm ? true : false;
    }
    public boolean isEthernet() {
        return comm instanceof NetworkComm ? true : false;
    }

    /**
     * label is the display text for each link type. NETWORK shows as "Ethernet".
     */
    public enum Type {
        BLUETOOTH("Bluetooth"),
        NETWORK("Ethernet"),
        USB("Usb");
        public String label;
        Type (String label) {
            this.label = label;
        }
    }

    /**
     * The contract each transport fills in. read returns a byte count, with negative values ending
     * the reader loop.
     */
    private static abstract class AbstractComm {
        protected abstract void connect() throws IOException;
        protected abstract void write(byte[] bytes) throws IOException;
        protected abstract int read(byte[] buffer) throws IOException;
        protected abstract void close();
        protected abstract boolean isPaired();
        protected abstract boolean isConnected();
    }

    private static class BluetoothComm extends AbstractComm {
        private BluetoothDevice device;
        private BluetoothSocket socket;
        private String address;

        private BluetoothComm(BluetoothDevice device){
            this.device = device;
            this.address = device.getAddress();
        }
        /**
         * When built from a stored address, the device is looked up among paired devices now and
         * again on each connect or isPaired call until it is found.
         */
        private BluetoothComm(String address){
            this.address = address;
            getDevice();
        }
        private void getDevice() {
            if (device == null) {
                device = BluetoothUtils.getPairedDeviceByAddress(address);
            }
        }

        protected void connect() throws IOException {
            getDevice();
            if (device == null) throw new IOException("No Bluetooth Device");
            log("BluetoothComm :: connect to " + device.getName());
            // The socket is reused across connect calls until close sets it to null. It is an
            // insecure RFCOMM socket for a fixed service UUID.
            if (socket == null) socket = device.createInsecureRfcommSocketToServiceRecord(
                    UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
            );
            if (!socket.isConnected()) {
                try {
                    socket.connect();
                } catch (IOException e) {
                    // close sets the socket to null, so a failed attempt is never retried on the
                    // same socket object.
                    close();
                    throw e;
                }
                log("BluetoothComm :: connected to " + device.getName() + ":" + device.getAddress());
            } else {
                log("BluetoothComm :: socket already connected to " + device.getName() + ":" + device.getAddress());
            }
        }

        protected void write(byte[] bytes) throws IOException {
            socket.getOutputStream().write(bytes);
        }

        protected int read(byte[] buffer) throws IOException {
            return socket.getInputStream().read(buffer);
        }

        /**
         * Each stream and the socket are closed in separate try blocks so one failure does not
         * skip the rest. Exceptions from a null socket are swallowed too, so close is harmless
         * before connect.
         */
        protected void close() {
            log("BluetoothComm :: close");
            try {
                socket.getInputStream().close();
                log("BluetoothComm :: close input OK");
            } catch (Exception e) {}
            try {
                socket.getOutputStream().close();
                log("BluetoothComm :: close output OK");
            } catch (Exception e) {}
            try {
                socket.close();
                log("BluetoothComm :: close socket OK");
            } catch (Exception e) {}
            socket = null;
        }

        protected boolean isPaired() {
            getDevice();
            return device != null;
        }
        protected boolean isConnected() {
            return socket != null && socket.isConnected();
        }
    }

    private static class UsbComm extends AbstractComm {
        private UsbDevice device;
        private UsbDeviceConnection connection;
        private String serial;
        private UsbEndpoint endPointIn, endPointOut;
        private int maxLength;

        /**
         * Keeps the serial number so the device can be found again later by the String
         * constructor's lookup.
         */
        private UsbComm(UsbDevice device){
            this.device = device;
            this.serial = device.getSerialNumber();
        }
        private UsbComm(String serial){
            this.serial = serial;
            getDevice();
        }
        private void getDevice() {
            if (device == null) {
                device = UsbUtils.getPairedDeviceBySerialNumber(serial);
            }
        }

        /**
         * Finds interface and endpoints on every call, even when already connected, and refreshes
         * maxLength each time. Opening the device and claiming the interface only happen while
         * connection is null.
         */
        protected void connect() throws IOException {
            log("UsbComm :: connect");
            getDevice();
            if (device == null) throw new IOException("No USB Device");
            
            UsbManager usbManager = UsbUtils.getManager();
            if (usbManager == null) throw new IOException("No USB Manager");

            UsbInterface usbInterface = findInterface();
            if (usbInterface == null) throw new IOException("No USB Interface");
            
            endPointIn = findEndPoint(usbInterface, UsbConstants.USB_DIR_IN);
            if (endPointIn == null) throw new IOException("No USB EndPoint IN");
            // The IN endpoint's max packet size becomes the length asked for by every read.
            maxLength = endPointIn.getMaxPacketSize();

            endPointOut = findEndPoint(usbInterface, UsbConstants.USB_DIR_OUT);
            if (endPointOut == null) throw new IOException("No USB EndPoint IN");
            
            if (connection != null) return;
            connection = usbManager.openDevice(device);
            if (connection == null) throw new IOException("No USB Connection");

            // claimInterface with force true detaches any kernel driver holding the interface. On
            // failure the just-opened connection is closed so isConnected reports false.
            if (!connection.claimInterface(usbInterface, true)) {
                close();
                throw new IOException("USB ClaimInterface false");
            }
        }

        protected void write(byte[] bytes) {
            log("UsbComm :: write : " + new String(bytes));
            // Timeout 0 means the bulk transfer waits without limit. The returned count is not
            // checked.
            connection.bulkTransfer(endPointOut, bytes, bytes.length, 0);
        }

        protected int read(byte[] buffer) {
            // Blocks without a timeout, so the reader thread stays in this call until data arrives
            // or the transfer fails.
            return connection.bulkTransfer(endPointIn, buffer, maxLength, 0);
        }

        protected void close() {
            log("UsbComm :: close");
            if (connection != null) connection.close();
            connection = null;
        }

        protected boolean isPaired() {
            getDevice();
            return device != null;
        }
        /**
         * Only tracks whether a connection object is held, not whether the device is still
         * attached.
         */
        protected boolean isConnected() {
            return connection != null;
        }

        /**
         * Always uses interface 0 and ignores any others.
         */
        private UsbInterface findInterface() {
            if(device == null) return null;
            if(device.getInterfaceCount() > 0) {
                UsbInterface usbInterface = device.getInterface(0);
                log("UsbComm :: found interface 1 : " + usbInterface.getInterfaceClass() + " - " + usbInterface.getInterfaceSubclass() + " - " + usbInterface.getInterfaceProtocol());
                return usbInterface;
            }
            return null;
        }
        /**
         * Returns the first bulk endpoint in the requested direction, or null when the interface
         * has none. Interrupt and control endpoints are skipped.
         */
        private UsbEndpoint findEndPoint(UsbInterface usbInterface, int direction) {
            for(int i=0;i<usbInterface.getEndpointCount();i++){
                UsbEndpoint endPoint = usbInterface.getEndpoint(i);
                if(endPoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && endPoint.getDirection() == direction) {
                    return endPoint;
                }
            }
            return null;
        }

    }

    /**
     * Wraps a serial port that is opened once in the constructor. If opening throws, the stack
     * trace is printed and serial stays null, so write and read throw "Serial null" through
     * connect.
     */
    public static class SerialComm extends AbstractComm {

        private AbstractSerial serial;

        public SerialComm(String port) {
            try {
                serial = new AbstractSerial.FazeSerial(port);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Opens nothing. It only checks that the constructor managed to create the port.
         */
        protected void connect() throws IOException {
            if(serial == null) throw new IOException("Serial null");

        }

        public void write(byte[] bytes) throws IOException {
            connect();
            serial.write(bytes);
        }

        protected int read(byte[] buffer) throws IOException {
            connect();
            return serial.read(buffer);
        }

        protected boolean isPaired() {
            return isConnected();
        }
        protected boolean isConnected() {
            return serial.isConnected();
        }
        /**
         * Does nothing, so the port stays open after stop.
         */
        protected void close(){}

        private static abstract class AbstractSerial {

            protected abstract void write(byte[] bytes) throws IOException;
            protected abstract int read(byte[] buffer) throws IOException;
            protected abstract boolean isConnected();

            private static class FazeSerial extends AbstractSerial {
                private SerialPort serial;
                /**
                 * Opens the port by name and sets 9600 baud, 8 data bits, 1 stop bit and a parity
                 * value of 0, all before the first read or write.
                 */
                private FazeSerial(String port){
                    serial = SerialPort.getCommPort(port);
                    serial.openPort();
                    serial.setBaudRate(9600);
                    serial.setNumDataBits(8);
                    serial.setNumStopBits(1);
                    serial.setParity(0);
                }

                protected boolean isConnected() {
                    return serial != null && serial.isOpen();
                }

                protected int read(byte[] buffer) throws SerialPort.SerialPortIOException, SerialPort.SerialPortTimeoutException {
                    return serial.getInputStream().read(buffer);
                }

                protected void write(byte[] bytes) throws SerialPort.SerialPortIOException, SerialPort.SerialPortTimeoutException {
                    serial.getOutputStream().write(bytes);
                }

            }
        }
    }

    private static class NetworkComm extends AbstractComm {
        private Socket socket;
        private String ip;
        private int port;

        private NetworkComm(String ip, int port) {
            this.ip = ip;
            this.port = port;
        }
        private NetworkComm(NetworkParams params) {
            this.ip = params.ip;
            this.port = params.port;
        }

        protected void connect() throws IOException {
            log("NetworkComm :: connect : " + ip + ":" + port);
            // A new Socket is created after close set the old one to null, because a closed Java
            // socket cannot be connected again.
            if (socket == null) socket = new Socket();
            if (!socket.isConnected()) {
                try {
                    // Resolves the host name, then waits at most 2000 ms for the TCP connect. A
                    // timeout throws SocketTimeoutException, which is handled here like any other
                    // IOException.
                    socket.connect(new InetSocketAddress(InetAddress.getByName(ip), port), 2000);
                } catch (IOException e) {
                    close();
                    throw e;
                }
                log("NetworkComm :: connected");
            }
            else {
                log("NetworkComm :: socket already connected");
            }
        }

        protected void write(byte[] bytes) throws IOException {
            socket.getOutputStream().write(bytes);
        }

        protected int read(byte[] buffer) throws IOException {
            return socket.getInputStream().read(buffer);
        }

        /**
         * Same defensive close as Bluetooth: each step fails independently and the socket always
         * ends null.
         */
        protected void close() {
            log("NetworkComm :: close");
            try {
                socket.getInputStream().close();
                log("NetworkComm :: close input OK");
            } catch (Exception e) {}
            try {
                socket.getOutputStream().close();
                log("NetworkComm :: close output OK");
            } catch (Exception e) {}
            try {
                socket.close();
                log("NetworkComm :: close socket OK");
            } catch (Exception e) {}
            socket = null;
        }

        /**
         * TCP has no pairing step, so a network link always counts as paired.
         */
        protected boolean isPaired() {
            return true;
        }
        protected boolean isConnected() {
            return socket != null && socket.isConnected();
        }
    }

    /**
     * Host and port for a network link, stored in JSON under the keys "ip" and "port" so toJSON
     * output can be read back by the JSON constructor.
     */
    public static class NetworkParams {

        private static final String IP = "ip";
        private static final String PORT = "port";
        public String ip;
        public int port;

        public NetworkParams(String ip, int port) {
            this.ip = ip;
            this.port = port;
        }
        /**
         * getString and getInt throw JSONException when a key is missing or the port is not
         * numeric, so an incomplete record fails here.
         */
        public NetworkParams(JSONObject json) throws Exception {
            this(
                json.getString(IP),
                json.getInt(PORT)
            );
        }

        public JSONObject toJSON() throws Exception {
            JSONObject object = new JSONObject();
            object.put(IP, ip);
            object.put(PORT, port);
            return object;
        }
    }

    /**
     * Receives each chunk of text the reader thread reads. It is called on that background thread,
     * so UI work must be moved to the main thread.
     */
    public interface IComm {
        void onRead(String message);
    }

}
