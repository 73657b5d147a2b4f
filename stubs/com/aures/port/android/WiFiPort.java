/*
 * Stand-in for the Aures printer SDK: the network port, a raw socket to "host[:port]" (9100 by
 * default).
 */
package com.aures.port.android;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class WiFiPort extends AuresPort {

    private static final WiFiPort INSTANCE = new WiFiPort();
    private Socket socket;

    public static WiFiPort getInstance() {
        return INSTANCE;
    }

    public synchronized void connect(String address) throws IOException {
        if (socket != null) {
            socket.close();
            socket = null;
        }
        String host = address;
        int port = 9100;
        int i = address == null ? -1 : address.lastIndexOf(':');
        if (i > 0) {
            host = address.substring(0, i);
            port = Integer.parseInt(address.substring(i + 1));
        }
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), 5000);
        setCurrent(this);
    }

    public synchronized void disconnect() throws IOException, InterruptedException {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    @Override
    public synchronized boolean isConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    @Override
    public synchronized void write(byte[] data) throws IOException {
        if (socket == null) {
            throw new IOException("not connected");
        }
        socket.getOutputStream().write(data);
        socket.getOutputStream().flush();
    }
}
