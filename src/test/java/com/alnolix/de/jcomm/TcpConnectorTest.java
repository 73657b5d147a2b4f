/*
 * JUnit tests for the TCP and echo connectors that ConnectorCreator builds from address strings,
 * mostly against loopback peers run in threads inside the test. They check a write and read round
 * trip and bytes that arrive in two parts. They also check that overlapping connects on one
 * passive connector leave its connect timeout unchanged. Two more cover the current timeout chosen
 * by ConnectionTimeouts and an interrupted echo read.
 */
package com.alnolix.de.jcomm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;

public class TcpConnectorTest {

    @Test
    public void activeTcpConnectorExchangesBytesWithLoopbackServer() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 1 suffices for the single
        // client.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread peer = new Thread(() -> {
                try (Socket s = server.accept()) {
                    InputStream in = s.getInputStream();
                    byte[] b = new byte[4];
                    // Loops until all four bytes arrive, since one read may return fewer.
                    for (int n = 0; n < 4; ) n += in.read(b, n, 4 - n);
                    s.getOutputStream().write(new String(b, "US-ASCII").toUpperCase().getBytes("US-ASCII"));
                } catch (Exception ignored) {
                }
            });
            peer.start();

            Connector connector = ConnectorCreator.createConnector("tcpa:127.0.0.1:" + server.getLocalPort());
            Connection connection = connector.connect(2000);
            connection.establish();
            // Both read timeouts are 2000 ms, so a stuck read ends instead of hanging the test.
            connection.setReadTimeouts(2000, 2000);
            connection.pedanticWrite("ping".getBytes("US-ASCII"));
            byte[] answer = new byte[4];
            connection.pedanticRead(answer, 4);
            // The peer upper-cases what it received, so PING shows the bytes went both ways.
            assertEquals("PING", new String(answer, "US-ASCII"));

            NetworkInfo info = new NetworkInfo();
            connector.getNetworkInfo(info);
            assertEquals("tcp", info.type_);
            connector.disconnect(connection);
            connector.destroy();
            peer.join(2000);
        }
    }

    @Test
    public void readWithInfiniteTotalTimeoutGetsBytesSentInTwoParts() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread peer = new Thread(() -> {
                try (Socket s = server.accept()) {
                    s.getOutputStream().write("pi".getBytes("US-ASCII"));
                    s.getOutputStream().flush();
                    // The 200 ms pause makes the four bytes arrive in two separate parts.
                    Thread.sleep(200);
                    s.getOutputStream().write("ng".getBytes("US-ASCII"));
                    // Waits for the client to close before closing its own side.
                    s.getInputStream().read();
                } catch (Exception ignored) {
                }
            });
            peer.start();

            Connector connector = ConnectorCreator.createConnector("tcpa:127.0.0.1:" + server.getLocalPort());
            Connection connection = connector.connect(2000);
            connection.establish();
            byte[] answer = new byte[4];
            // infinite total with a byte timeout, as the C3 lock server reads its commands
            connection.pedanticRead(answer, 4, 0xffffffffL, 2000);
            assertEquals("ping", new String(answer, "US-ASCII"));
            connector.disconnect(connection);
            connector.destroy();
            peer.join(2000);
        }
    }

    @Test
    public void connectsOverlappingOnOnePassiveConnectorLeaveItsTimeout() throws Exception {
        int port;
        // A server is opened and closed only to learn a free port, on which the passive connector
        // then waits.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        Connector connector = ConnectorCreator.createConnector("tcpp:127.0.0.1:" + port);
        long before = connector.getConnectTimeout();
        // first times out after 1000 ms while other, started 300 ms later with a 5000 ms limit, is
        // still waiting, so the two connects overlap.
        Thread first = new Thread(() -> {
            try { connector.connect(1000); } catch (CommException timedOut) { }
        });
        Connection[] second = new Connection[1];
        Thread other = new Thread(() -> {
            try { second[0] = connector.connect(5000); } catch (CommException ignored) { }
        });
        first.start();
        Thread.sleep(300);
        other.start();
        first.join();
        // Opening a socket to the port lets the second connect complete before its limit.
        try (Socket peer = new Socket(InetAddress.getLoopbackAddress(), port)) {
            other.join(5000);
        }
        // After both connects, the connector's timeout must equal the one read before them.
        assertEquals(before, connector.getConnectTimeout());
        connector.disconnect(second[0]);
        connector.destroy();
    }

    @Test
    public void timeoutsGivenWithTheirDefaultsAreTheOnesUsed() throws Exception {
        // Expects the 2000 given as the third argument to be the current timeout.
        assertEquals(2000, new ConnectionTimeouts(5000, 0, 2000, 0).getCurrentTimeout());
    }

    @Test
    public void echoReadWaitingForMoreEndsOnInterruptWithTheBytesRead() throws Exception {
        // The echo connector needs no peer, since what is written is read back.
        Connector connector = ConnectorCreator.createConnector("echoa:");
        Connection connection = connector.connect();
        connection.establish();
        connection.pedanticWrite("abc".getBytes("US-ASCII"));
        byte[] answer = new byte[5];
        int[] count = {-1};
        Thread reader = new Thread(() -> {
            // Asks for five bytes though only three were written, so the read waits for more.
            try { count[0] = connection.read(answer, 5); } catch (CommException ignored) { }
        });
        // Daemon, so a read that never ends does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        Thread.sleep(300);
        reader.interrupt();
        reader.join(3000);
        assertFalse(reader.isAlive());
        // count holds what read returned, expected to be 3.
        assertEquals("abc", new String(answer, 0, count[0], "US-ASCII"));
        connector.disconnect(connection);
        connector.destroy();
    }
}
