/*
 * Builds payment devices from stored till settings and pays through a Concert terminal run
 * locally, one terminal per test with its port written into the settings. TpeTestApp builds the
 * device and runs each payment until it has a result.
 */
package fr.zalritia.tpe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import concert.terminal.ConcertTerminal;

import fr.zalritia.tpe.concert.ConcertDevice;
import fr.zalritia.tpe.operationResult.OperationResult;
import fr.zalritia.tpe.verifone.VerifoneDevice;

import java.math.BigDecimal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A Concert V3 terminal on the network (its stand-in on loopback), set up as the till stores it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConcertDeviceTest {

    @Test
    public void paymentIsAcceptedWithItsCardOrRefused() throws Exception {
        // try-with-resources closes the terminal when the test ends, whether it passes or fails;
        // the device reaches it at the port read back with getPort.
        try (ConcertTerminal terminal = new ConcertTerminal(0, 100000)) {
            TpeTestApp app = new TpeTestApp().device("CONCERT", "NETWORK", "127.0.0.1", new JSONObject()
                    .put("params", new JSONObject().put("port_concert", terminal.getPort()))
                    .put("config_setup_rc", new JSONObject().put("version", 3)));
            PaymentDevice device = app.start();
            assertTrue(device instanceof ConcertDevice);

            // Amounts are given in hundredths: 1234 comes back as 12.34.
            OperationResult ok = TpeTestApp.run(device, TpeTestApp.pay(PayCodes.PaymentOperation.DEBIT, 1234, "T1"));
            assertEquals(OperationResult.Type.SUCCESS, ok.type);
            assertEquals(new BigDecimal("12.34"), ok.getMontant());
            assertEquals(CardType.cb, ok.getCardType());

            // The credit of 5000 ends in an error whose label is the device's generic error
            // string.
            OperationResult refused = TpeTestApp.run(device, TpeTestApp.pay(PayCodes.PaymentOperation.CREDIT, 5000, "T2"));
            assertEquals(OperationResult.Type.ERROR, refused.type);
            assertEquals(device.getString(R.string.error_occur), refused.errorLabel);
        }
    }

    /** A Verifone terminal, set up for Concert V3 through its own protocol wrapper. */
    @Test
    public void verifonePaysOverConcertV3() throws Exception {
        try (ConcertTerminal terminal = new ConcertTerminal(0, 100000)) {
            // Here the port sits in config_setup_rc, next to the ref naming the protocol wrapper,
            // and not under params.
            PaymentDevice device = new TpeTestApp().device("VERIFONE", "NETWORK", "127.0.0.1", new JSONObject()
                    .put("config_setup_rc", new JSONObject().put("ref", "VerifoneConcertV3").put("port_concert", terminal.getPort()))).start();
            assertTrue(device instanceof VerifoneDevice);
            OperationResult ok = TpeTestApp.run(device, TpeTestApp.pay(PayCodes.PaymentOperation.DEBIT, 1234, "T1"));
            assertEquals(OperationResult.Type.SUCCESS, ok.type);
            assertEquals(CardType.cb, ok.getCardType());
        }
    }
}
