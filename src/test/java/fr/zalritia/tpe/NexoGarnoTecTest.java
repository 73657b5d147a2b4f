package fr.zalritia.tpe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import fr.zalritia.tpe.garnoTec.NexoGarnoTec;
import fr.zalritia.tpe.operationResult.OperationResult;

import java.math.BigDecimal;

import nexo.terminal.NexoTerminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A nexo terminal (its stand-in on loopback, on the nexo port the device uses), as the till stores
 * it. One payment per connection: the GarnoTec client's read loop outlives its disconnection.
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own: the GarnoTec client's statics (its pool and main-thread handler) must not
// reach GarnoTecNexoTest, which later fails to log in.
@Config(application = Application.class, instrumentedPackages = "fr.zalritia.tpe.garnoTec")
public class NexoGarnoTecTest {

    private static OperationResult pay(long montantC3) throws Exception {
        try (NexoTerminal terminal = new NexoTerminal(2018)) {
            PaymentDevice device = new TpeTestApp().device("GARNOTEC", "NETWORK", "127.0.0.1", null).start();
            assertTrue(device instanceof NexoGarnoTec);
            return TpeTestApp.run(device, TpeTestApp.pay(PayCodes.PaymentOperation.DEBIT, montantC3, "T1"));
        }
    }

    @Test
    public void paymentIsAccepted() throws Exception {
        OperationResult ok = pay(1234);
        assertEquals(OperationResult.Type.SUCCESS, ok.type);
        assertEquals(new BigDecimal("12.34"), ok.getMontant());
    }

    @Test
    public void paymentAboveTheCeilingIsRefusedWithItsCondition() throws Exception {
        OperationResult refused = pay(200000);
        assertEquals(OperationResult.Type.ERROR, refused.type);
        assertEquals("REFUSAL", refused.errorLabel.toUpperCase());
    }
}
