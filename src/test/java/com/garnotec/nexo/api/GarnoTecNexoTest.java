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

import java.net.InetAddress;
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

    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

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

    private final List<Object> pending = new ArrayList<>();

    /** The next callback of that type, which the SDK posts to the main looper; messages are parsed in parallel. */
    private <T> T next(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            for (Object event : pending) {
                if (type.isInstance(event)) {
                    pending.remove(event);
                    return type.cast(event);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            events.drainTo(pending);
            Thread.sleep(10);
        }
        fail("no " + type.getSimpleName() + " from the terminal");
        return null;
    }

    @Test
    public void loginPaymentReversalAndLogout() throws Exception {
        try (NexoTerminal terminal = new NexoTerminal(0)) {
            GarnoTecNexo nexo = GarnoTecNexoProvider.INSTANCE.getGarnoTecNexo(new GarnoTecNexoSettings("1", "Caisse1", "Op1"), handler);
            nexo.connect(InetAddress.getLoopbackAddress().getHostAddress(), terminal.getPort());
            assertEquals(true, next(Boolean.class));

            nexo.login();
            assertEquals(NexoResponseResult.SUCCESS, next(LoginNexoResponse.class).getResult());

            nexo.pay("T1", 1250, null);
            DisplayNexoResponse display = next(DisplayNexoResponse.class);
            assertEquals("Montant 12.50 EUR", display.getOutputText());
            PaymentNexoResponse payment = next(PaymentNexoResponse.class);
            assertEquals(NexoResponseResult.SUCCESS, payment.getResult());
            assertTrue(payment.getCustomerReceipt().contains("12.50 EUR"));

            nexo.reverse(payment.getPoiTransactionId(), ReversalReason.MERCHANT_CANCEL);
            assertEquals(NexoResponseResult.SUCCESS, next(ReversalNexoResponse.class).getResult());
            nexo.reverse(payment.getPoiTransactionId(), ReversalReason.MERCHANT_CANCEL);
            ReversalNexoResponse again = next(ReversalNexoResponse.class);
            assertEquals(ErrorCondition.NotFound, again.getErrorCondition());

            nexo.logout();
            assertEquals(NexoResponseResult.SUCCESS, next(LogoutNexoResponse.class).getResult());
            nexo.pay("T2", 1250, null);
            PaymentNexoResponse loggedOut = next(PaymentNexoResponse.class);
            assertEquals(ErrorCondition.LoggedOut, loggedOut.getErrorCondition());
            assertNull(loggedOut.getCustomerReceipt());
            nexo.disconnect();
        }
    }
}
