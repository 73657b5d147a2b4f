/*
 * Drives the nexo client, obtained from its provider, against a local NexoTerminal. One test runs
 * connect, login, payment, two reversals of the same payment, logout, and a payment after logout.
 * A second test routes the traffic through a relay that delivers each terminal answer in two
 * parts. Every handler callback pushes one object onto a shared queue: the response, the error, or
 * a success flag. next runs the main looper, drains that queue into pending, and returns the first
 * event of the requested type, so events of other types wait for a later call. Each test connects
 * before it logs in, and logs in before it pays.
 */
package com.garnotec.nexo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.garnotec.nexo.display.DisplayNexoResponse;
import com.garnotec.nexo.login.LoginNexoResponse;
import com.garnotec.nexo.logout.LogoutNexoResponse;
import com.garnotec.nexo.payment.PaymentNexoResponse;
import com.garnotec.nexo.reversal.ReversalNexoResponse;
import com.garnotec.nexo.reversal.ReversalReason;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import nexo.terminal.NexoTerminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Login, payment (with its display), reversal and logout of GarnoTecNexo against the stand-in terminal. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GarnoTecNexoTest {

    /**
     * A thread-safe queue, because callbacks may add to it from threads other than the test's.
     * Only next drains it.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    /**
     * Each callback is flattened to one object: the response if present, otherwise the ErrorEvent.
     * Connection, disconnection and abort callbacks all push a bare Boolean, so
     * next(Boolean.class) returns whichever of those arrived first.
     */
    private final GarnoTecNexoHandler handler = new GarnoTecNexoHandler() {
        public void onConnectionCompleted(boolean isSuccessful) { events.add(isSuccessful); }
        public void onDisconnectionCompleted(boolean isSuccessful) { events.add(isSuccessful); }
        public void onError(ErrorEvent error) { events.add(error); }
        public void onLoginCompleted(LoginNexoResponse response, ErrorEvent error) { events.add(response != null ? response : error); }
        public void onLogoutCompleted(LogoutNexoResponse response, ErrorEvent error) { events.add(response != null ? response : error); }
        public void onDisplayCompleted(DisplayNexoResponse response, ErrorEvent error) { events.add(response != null ? response : error); }
        public void onPaymentAborted(boolean isSuccessful, ErrorEvent error) { events.add(isSuccessful); }
        public void onReversalAborted(boolean isSuccessful, ErrorEvent error) { events.add(isSuccessful); }
        public void onPaymentCompleted(PaymentNexoResponse response, ErrorEvent error) { events.add(response != null ? response : error); }
        public void onReversalCompleted(ReversalNexoResponse response, ErrorEvent error) { events.add(response != null ? response : error); }
        public void onRefundCompleted(PaymentNexoResponse response, ErrorEvent error) { events.add(response != null ? response : error); }
    };

    /**
     * Holds events already drained but not yet requested. Keeping them across calls lets next find
     * a display whether it was parsed before or after its payment response.
     */
    private final List<Object> pending = new ArrayList<>();

    /** The next callback of that type, which the SDK posts to the main looper; messages are parsed in parallel. */
    private <T> T next(Class<T> type) throws InterruptedException {
        // Polls for at most 500 rounds, each with a 10 ms sleep (about 5 s plus looper time),
        // before failing the test.
        for (int i = 0; i < 500; i++) {
            for (Object event : pending) {
                if (type.isInstance(event)) {
                    // The method returns immediately after removing the event, so the for-each
                    // loop never continues over a list it has just changed, which would throw
                    // ConcurrentModificationException.
                    pending.remove(event);
                    return type.cast(event);
                }
            }
            // Running posted main-looper tasks lets the client's callbacks reach the handler.
            // Draining afterwards picks up whatever those callbacks added.
            shadowOf(Looper.getMainLooper()).idle();
            events.drainTo(pending);
            Thread.sleep(10);
        }
        // fail throws AssertionError, so the return below is never reached.
        fail("no " + type.getSimpleName() + " from the terminal");
        return null;
    }

    @Test
    public void loginPaymentReversalAndLogout() throws Exception {
        // Port 0 picks a free port, and the terminal is closed at the end even if an assertion
        // fails.
        try (NexoTerminal terminal = new NexoTerminal(0)) {
            GarnoTecNexo nexo = GarnoTecNexoProvider.INSTANCE.getGarnoTecNexo(new GarnoTecNexoSettings("1", "Caisse1", "Op1"), handler);
            nexo.connect(InetAddress.getLoopbackAddress().getHostAddress(), terminal.getPort());
            assertEquals(true, next(Boolean.class));

            nexo.login();
            assertEquals(NexoResponseResult.SUCCESS, next(LoginNexoResponse.class).getResult());

            // The amount 1250 is in cents: both the display text and the receipt show it as 12.50
            // EUR.
            nexo.pay("T1", 1250, null);
            DisplayNexoResponse display = next(DisplayNexoResponse.class);
            assertEquals("Montant 12.50 EUR", display.getOutputText());
            PaymentNexoResponse payment = next(PaymentNexoResponse.class);
            assertEquals(NexoResponseResult.SUCCESS, payment.getResult());
            assertTrue(payment.getCustomerReceipt().contains("12.50 EUR"));

            // The same POI transaction is reversed twice. The first reversal must succeed and the
            // second must come back with ErrorCondition NotFound.
            nexo.reverse(payment.getPoiTransactionId(), ReversalReason.MERCHANT_CANCEL);
            assertEquals(NexoResponseResult.SUCCESS, next(ReversalNexoResponse.class).getResult());
            nexo.reverse(payment.getPoiTransactionId(), ReversalReason.MERCHANT_CANCEL);
            ReversalNexoResponse again = next(ReversalNexoResponse.class);
            assertEquals(ErrorCondition.NotFound, again.getErrorCondition());

            nexo.logout();
            assertEquals(NexoResponseResult.SUCCESS, next(LogoutNexoResponse.class).getResult());
            // After logout, a payment is still answered, but with LoggedOut and no customer
            // receipt.
            nexo.pay("T2", 1250, null);
            PaymentNexoResponse loggedOut = next(PaymentNexoResponse.class);
            assertEquals(ErrorCondition.LoggedOut, loggedOut.getErrorCondition());
            assertNull(loggedOut.getCustomerReceipt());
            nexo.disconnect();
        }
    }

    /** A terminal's answer that reaches the till in two parts, as larger ones do on a network. */
    @Test
    public void answerArrivingInTwoPartsIsReadWhole() throws Exception {
        // The relay listens on a free loopback port with a backlog of 1, and the client connects
        // to the relay instead of to the terminal.
        try (NexoTerminal terminal = new NexoTerminal(0);
             ServerSocket relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // This thread accepts the client and opens its own connection to the terminal. A
            // second thread copies client-to-terminal bytes unchanged, while this thread copies
            // terminal-to-client bytes split in two.
            new Thread(() -> {
                try (Socket till = relay.accept(); Socket pos = new Socket(InetAddress.getLoopbackAddress(), terminal.getPort())) {
                    new Thread(() -> pump(till, pos, false)).start();
                    pump(pos, till, true);
                } catch (IOException e) {
                    // The test is over.
                }
            }).start();
            GarnoTecNexo nexo = GarnoTecNexoProvider.INSTANCE.getGarnoTecNexo(new GarnoTecNexoSettings("1", "Caisse1", "Op1"), handler);
            // The client is pointed at the relay's port, so every terminal answer reaches it in
            // two parts 200 ms apart.
            nexo.connect(InetAddress.getLoopbackAddress().getHostAddress(), relay.getLocalPort());
            assertEquals(true, next(Boolean.class));

            nexo.login();
            // A successful login shows that the client joined the two parts of the answer into one
            // message before parsing it.
            assertEquals(NexoResponseResult.SUCCESS, next(LoginNexoResponse.class).getResult());
            nexo.disconnect();
        }
    }

    /**
     * Copies what one side sends to the other, then closes the other; split sends each read in two
     * halves, 200 ms apart.
     */
    private static void pump(Socket from, Socket to, boolean split) {
        // The destination socket is closed when the source ends or fails. That ends the opposite
        // pump's read on the same socket, which then closes its own destination, so both
        // directions shut down.
        try (Socket sink = to) {
            InputStream in = from.getInputStream();
            OutputStream out = sink.getOutputStream();
            byte[] buffer = new byte[65536];
            // The loop stops when read returns -1 at the end of the stream. Otherwise a blocking
            // read on this 64 KiB buffer returns at least one byte.
            for (int n; (n = in.read(buffer)) > 0; ) {
                // A 10-byte read sends bytes 0 to 4, then bytes 5 to 9 after 200 ms. An odd
                // 11-byte read sends 5 bytes, then 6.
                int half = split ? n / 2 : n;
                out.write(buffer, 0, half);
                out.flush();
                if (split) {
                    Thread.sleep(200);
                    out.write(buffer, half, n - half);
                    out.flush();
                }
            }
        } catch (IOException | InterruptedException e) {
            // One side closed the connection.
        }
    }
}
