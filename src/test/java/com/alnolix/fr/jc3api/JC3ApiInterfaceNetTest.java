/*
 * Tests JC3ApiInterfaceNet against local TCP servers. C3TerminalStandIn serves the debit, refund
 * and loyalty calls, and a server that accepts but never answers covers the timeout path.
 * JC3ApiLockControl's lock server is started repeatedly and under interruption. Callbacks records
 * display lines and printed tickets so the tests can check what reached the caller. terminal
 * builds each interface from Properties, with no connect retries and ticket printing to file
 * turned off.
 */
package com.alnolix.fr.jc3api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alnolix.c3standin.C3TerminalStandIn;
import com.alnolix.fr.jc3api.concurrency.JC3ApiLockControl;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.junit.Test;

public class JC3ApiInterfaceNetTest {

    /**
     * Answers every prompt with fixed values (no key, security 0, 65 from getString). Only display
     * and printTicket record anything.
     */
    static class Callbacks implements JC3ApiInterface.JC3ApiCallbacks {
        final List<String> displays = new ArrayList<>();
        final List<String> tickets = new ArrayList<>();
        public boolean keyAvailable() { return false; }
        public int getKey() { return 0; }
        public int getSecurity() { return 0; }
        public int getString(StringBuffer out, int max, String proposed) { return 65; }
        public void display(String line, int mode) { displays.add(line); }
        public void printTicket(String ticket) { tickets.add(ticket); }
        public int getSalesConfirmation() { return 0; }
    }

    /**
     * timeoutMs sets both the general and the begin timeout, while the connect timeout is fixed at
     * 2000 ms.
     */
    private static JC3ApiInterfaceNet terminal(Callbacks callbacks, String address, String timeoutMs) {
        Properties p = new Properties();
        p.setProperty("jc3api.c3net.address", address);
        p.setProperty("jc3api.c3net.timeout", timeoutMs);
        p.setProperty("jc3api.c3net.timeout.begin", timeoutMs);
        p.setProperty("jc3api.c3net.timeout.connect", "2000");
        p.setProperty("jc3api.c3net.retries.connect", "0");
        p.setProperty("jc3api.c3net.printticket.file", "false");
        return new JC3ApiInterfaceNet(callbacks, new JC3ApiParams(p), Logger.getLogger("c3test"));
    }

    @Test
    public void debitThenRefundReachTheCallbacksParsed() throws Exception {
        try (C3TerminalStandIn standIn = new C3TerminalStandIn(0, 100000)) {
            Callbacks callbacks = new Callbacks();
            JC3ApiInterfaceNet itf = terminal(callbacks, standIn.getAddress(), "10000");

            JC3ApiC3Rspn debit = itf.processC3Debit("00000001", 1234, "978");
            assertEquals(0, debit.getcC3ErrorInt());
            // The amount comes back zero-padded to twelve digits, so 1234 becomes 000000001234.
            assertEquals("000000001234", debit.getcAmount());
            // 1234 in currency 978 is displayed as 12,34 EUR, which shows the amount is read in
            // hundredths.
            assertTrue(callbacks.displays.contains("12,34 EUR"));
            assertTrue(callbacks.tickets.get(0).contains("DEBIT\nMONTANT 12,34 EUR"));
            assertTrue(debit.getMerchantTicket().contains("ACCEPTE"));

            // A refund of the same amount, whose ticket is the second one recorded.
            JC3ApiC3Rspn refund = itf.processC3Refund("00000001", "1", 1234, "978", null, null, null);
            assertEquals(0, refund.getcC3ErrorInt());
            assertTrue(callbacks.tickets.get(1).contains("REMBOURSEMENT\nMONTANT 12,34 EUR"));

            // nothing left to refund: the terminal declines
            JC3ApiC3Rspn again = itf.processC3Refund("00000001", "1", 1234, "978", null, null, null);
            assertEquals(311, again.getcC3ErrorInt());
        }
    }

    @Test
    public void loyaltyIdKeepsTheCallersUseCase() throws Exception {
        try (C3TerminalStandIn standIn = new C3TerminalStandIn(0, 100000)) {
            JC3ApiInterfaceNet itf = terminal(new Callbacks(), standIn.getAddress(), "10000");
            // The use case is set before the loyalty ID call, so the assertion checks that the
            // call leaves it as the caller set it.
            itf.setLoyaltyUseCase(JC3ApiConstants.C3LoyaltyUseCases.C3_LOYALTYUSECASE_PAYMENT_ONLY);
            itf.processC3GetLoyaltyID("00000001");
            // the next payments still send the caller's loyalty mode
            assertEquals(JC3ApiConstants.C3LoyaltyUseCases.C3_LOYALTYUSECASE_PAYMENT_ONLY, itf.loyaltyUseCase_);
        }
    }

    @Test
    public void silentTerminalEndsInTimeout() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Accepts the connection and holds it for 3000 ms without sending, longer than the
            // 1500 ms timeout given to the interface.
            Thread accepter = new Thread(() -> {
                try (Socket s = silent.accept()) {
                    Thread.sleep(3000);
                } catch (Exception ignored) {
                }
            });
            accepter.start();
            JC3ApiInterfaceNet itf = terminal(new Callbacks(), "127.0.0.1:" + silent.getLocalPort(), "1500");
            JC3ApiC3Rspn rspn = itf.processC3Debit("00000001", 1234, "978");
            // The timeout is reported in the response code, not in the C3 error field.
            assertEquals(JC3ApiConstants.C3AgentErrors.C3_AGENT_ERROR_C3NET_SESSION_NOT_CONFIRMED.getError(), rspn.getcResponseCodeInt());
            // Waits for the accepter to close its socket before the server closes.
            accepter.join();
        }
    }

    @Test
    public void lockServerStartsEveryTimeItIsAsked() throws Exception {
        Logger log = Logger.getLogger("c3test");
        // Sixty rounds, each on a new port, to give a quickly sent start signal many chances to
        // occur.
        for (int i = 0; i < 60; i++) {
            int port;
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            final int p = port;
            final boolean[] started = new boolean[1];
            // Runs in its own thread so a start that never returns shows up after the 3000 ms
            // join.
            Thread starter = new Thread(() -> started[0] = JC3ApiLockControl.startC3LockServer(p, log));
            starter.setDaemon(true);
            starter.start();
            starter.join(3000);
            boolean hangs = starter.isAlive();
            // frees the class lock, so the other tests do not hang too
            starter.interrupt();
            starter.join();
            // the server's "started" signal must not be lost when it comes quickly
            assertFalse("start " + i + " hangs", hangs);
            assertTrue(started[0]);
            // Stopped at the end of each round so the next start begins with no server running.
            JC3ApiLockControl.stopC3LockServer(log);
        }
    }

    @Test
    public void cancelledLockServerStartEnds() throws Exception {
        Logger log = Logger.getLogger("c3test");
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        final int p = port;
        // the caller is cancelled (interrupted) as it starts the server
        Thread starter = new Thread(() -> {
            // The interrupt flag is already set when startC3LockServer is entered.
            Thread.currentThread().interrupt();
            JC3ApiLockControl.startC3LockServer(p, log);
        });
        starter.setDaemon(true);
        starter.start();
        // The interrupted start has 5000 ms to return before it counts as hanging.
        starter.join(5000);
        boolean hangs = starter.isAlive();
        // frees the class lock, so the other tests do not hang too
        starter.interrupt();
        starter.join();
        assertFalse(hangs);
        // halts the server left running
        Thread.sleep(200);
        JC3ApiLockControl.startC3LockServer(p, log);
        JC3ApiLockControl.stopC3LockServer(log);
    }
}
