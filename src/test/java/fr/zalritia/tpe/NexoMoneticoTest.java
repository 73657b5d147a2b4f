package fr.zalritia.tpe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alnolix.pclservice.PclService;

import fr.zalritia.tpe.nexo.NexoMoneticoDevice;
import fr.zalritia.tpe.operationResult.OperationResult;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A Monetico terminal speaking nexo, reached through the PCL service's bridge to the app's loopback
 * port (the service's stand-in joins it to a stand-in nexo terminal), as the till stores it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NexoMoneticoTest {

    @Test
    public void paymentOverThePclBridgeIsAcceptedRefusedOrTimesOutWithTheTerminalOff() throws Exception {
        TpeTestApp.bindPclService();
        PaymentDevice device = new TpeTestApp().device("MONETICO", "NETWORK", "127.0.0.1", null).start();
        assertTrue(device instanceof NexoMoneticoDevice);

        OperationResult ok = TpeTestApp.run(device, TpeTestApp.pay(PayCodes.PaymentOperation.DEBIT, 1234, "T1"));
        assertEquals(OperationResult.Type.SUCCESS, ok.type);
        assertEquals(new BigDecimal("12.34"), ok.getMontant());
        Thread.sleep(1000); // the device tears its link down after telling the outcome; the next sale comes later

        OperationResult refused = TpeTestApp.run(device, TpeTestApp.pay(PayCodes.PaymentOperation.DEBIT, 200000, "T2"));
        assertEquals(OperationResult.Type.ERROR, refused.type);
        assertEquals("Refusal", refused.errorLabel);
        Thread.sleep(1000);

        PclService.terminalOn = false;
        try {
            OperationResult timedOut = TpeTestApp.run(device, TpeTestApp.pay(PayCodes.PaymentOperation.DEBIT, 1234, "T3"));
            assertEquals(OperationResult.Type.ERROR, timedOut.type);
            assertEquals("TimeOut connexion", timedOut.errorLabel);
        } finally {
            PclService.terminalOn = true;
        }
    }
}
