/*
 * Stand-in for the Star Micronics StarIO SDK (com.starmicronics.stario.StarIOPort). A "TCP:host"
 * port is a raw socket to host:9100 (a printer on the network, or a loopback listener in a run);
 * any other port is a printer in memory that keeps what it was sent (getReceived). A search finds
 * no devices.
 */
package com.starmicronics.stario;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Only a "TCP:" name opens a connection in this stub; other names, such as "BT:" or "USB:", which
 * the real SDK opens as devices, are written to memory instead.
 */
public class StarIOPort {

    private static final Map<String, ByteArrayOutputStream> MEMORY = new HashMap<>();

    private final String portName;
    private final String portSettings;
    private Socket socket;

    private StarIOPort(String portName, String portSettings) {
        this.portName = portName;
        this.portSettings = portSettings;
    }

    public static StarIOPort getPort(String portName, String portSettings, int timeout, Context context) throws StarIOPortException {
        if (portName == null || portName.isEmpty()) {
            throw new StarIOPortException("Invalid port name");
        }
        StarIOPort port = new StarIOPort(portName, portSettings);
        if (portName.startsWith("TCP:")) {
            String host = portName.substring(4);
            int p = 9100;
            int i = host.lastIndexOf(':');
            if (i > 0) {
                try {
                    p = Integer.parseInt(host.substring(i + 1));
                    host = host.substring(0, i);
                } catch (NumberFormatException ignored) {
                }
            }
            try {
                port.socket = new Socket();
                port.socket.connect(new InetSocketAddress(host, p), timeout);
            } catch (IOException e) {
                throw new StarIOPortException("Failed to open port: " + e.getMessage());
            }
        }
        return port;
    }

    public static void releasePort(StarIOPort port) throws StarIOPortException {
        if (port != null && port.socket != null) {
            try {
                port.socket.close();
            } catch (IOException e) {
                throw new StarIOPortException(e.getMessage());
            }
        }
    }

    /**
     * Always empty in this stub; the real SDK searches the given target for printers.
     */
    public static ArrayList<PortInfo> searchPrinter(String target, Context context) throws StarIOPortException {
        return new ArrayList<>();
    }

    /** What the in-memory printer of this port name received. */
    public static synchronized byte[] getReceived(String portName) {
        ByteArrayOutputStream out = MEMORY.get(portName);
        return out == null ? new byte[0] : out.toByteArray();
    }

    public String getPortName() {
        return portName;
    }

    public String getPortSettings() {
        return portSettings;
    }

    public StarPrinterStatus beginCheckedBlock() throws StarIOPortException {
        return retreiveStatus();
    }

    public StarPrinterStatus endCheckedBlock() throws StarIOPortException {
        return retreiveStatus();
    }

    /**
     * This status is made up, unlike the real SDK, which reads it from the printer: offline only
     * for a closed socket, and the other flags are always false.
     */
    private StarPrinterStatus retreiveStatus() {
        StarPrinterStatus status = new StarPrinterStatus();
        status.offline = socket != null && socket.isClosed();
        return status;
    }

    public void setEndCheckedBlockTimeoutMillis(int timeout) {
    }

    public void writePort(byte[] data, int offset, int length) throws StarIOPortException {
        if (socket != null) {
            try {
                socket.getOutputStream().write(data, offset, length);
                socket.getOutputStream().flush();
            } catch (IOException e) {
                throw new StarIOPortException("Write failed: " + e.getMessage());
            }
        } else {
            synchronized (StarIOPort.class) {
                ByteArrayOutputStream out = MEMORY.get(portName);
                if (out == null) {
                    out = new ByteArrayOutputStream();
                    MEMORY.put(portName, out);
                }
                out.write(data, offset, length);
            }
        }
    }
}
