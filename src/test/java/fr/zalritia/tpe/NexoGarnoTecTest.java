package fr.zalritia.tpe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import fr.zalritia.tpe.garnoTec.NexoGarnoTec;
import fr.zalritia.tpe.operationResult.OperationResult;

import java.math.BigDecimal;
import java.time.Duration;

import nexo.terminal.NexoTerminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A nexo terminal (its stand-in on loopback, on the nexo port the device uses), as the till stores
 * it. Two payments on the same device, each on its own connection (a stale read loop of the first
 * connection used to tear down the second, and the failed logout retried without end).
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own: the GarnoTec client's statics (its pool and main-thread handler) must not
// reach GarnoTecNexoTest, which later fails to log in.
@Config(application = Application.class, instrumentedPackages = "fr.zalritia.tpe.garnoTec")
public class NexoGarnoTecTest {

    @Test
    public void paymentIsAcceptedThenOneAboveTheCeilingIsRefused() throws Exception {
        try (NexoTerminal terminal = new NexoTerminal(2018)) {
            PaymentDevice device = new TpeTestApp().device("GARNOTEC", "NETWORK", "127.0.0.1", null).start();
            assertTrue(device instanceof NexoGarnoTec);
            OperationResult ok = TpeTestApp.run(device, TpeTestApp.pay(PayCodes.PaymentOperation.DEBIT, 1234, "T1"));
            assertEquals(OperationResult.Type.SUCCESS, ok.type);
            assertEquals(new BigDecimal("12.34"), ok.getMontant());
            // The first payment's logout and disconnection end before the cashier starts the next one.
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
            }

            OperationResult refused = TpeTestApp.run(device, TpeTestApp.pay(PayCodes.PaymentOperation.DEBIT, 200000, "T2"));
            assertEquals(OperationResult.Type.ERROR, refused.type);
            assertEquals("REFUSAL", refused.errorLabel.toUpperCase());
        }
    }
}
