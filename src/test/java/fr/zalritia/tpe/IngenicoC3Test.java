/*
 * Runs payments in C3 mode against a terminal listening locally on a fixed port. c3Device stores a
 * payment configuration and a device that points to it by uuid, and TpeTestApp runs each payment
 * until it has a result. The tests check an accepted payment with its customer ticket, a refused
 * one, and a terminal that stays silent.
 */
package fr.zalritia.tpe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alnolix.c3standin.C3TerminalStandIn;

import fr.zalritia.tpe.ingenico.IngenicoDevice;
import fr.zalritia.tpe.operationResult.OperationResult;

import java.math.BigDecimal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** An Ingenico terminal driven in C3 (the C3NET stand-in on the local C3NET port), as the till stores it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IngenicoC3Test {

    @Test
    public void paymentIsAcceptedWithItsTicketOrRefused() throws Exception {
        // Both tests open the terminal on the same fixed port, and try-with-resources closes it so
        // the next test can bind that port again.
        try (C3TerminalStandIn terminal = new C3TerminalStandIn(9518, 100000)) {
            PaymentDevice device = c3Device();
            assertTrue(device instanceof IngenicoDevice);

            OperationResult ok = TpeTestApp.run(device, TpeTestApp.pay(PayCodes.PaymentOperation.DEBIT, 1234, "T1"));
            assertEquals(ok.errorLabel, OperationResult.Type.SUCCESS, ok.type);
            assertEquals(new BigDecimal("12.34"), ok.getMontant());
            // 1234 hundredths is 12.34, which the customer ticket prints with a comma as 12,34.
            assertTrue(ok.getTicketClient(), ok.getTicketClient().contains("MONTANT 12,34 EUR"));

            // 200000 hundredths, 2000.00, is refused, and its label carries the code 311/0031.
            OperationResult refused = TpeTestApp.run(device, TpeTestApp.pay(PayCodes.PaymentOperation.DEBIT, 200000, "T2"));
            assertEquals(OperationResult.Type.ERROR, refused.type);
            assertTrue(refused.errorLabel, refused.errorLabel.contains("311/0031"));
        }
    }

    /** A terminal that takes the session and never confirms it: C3NET's begin wait ends the payment. */
    @Test
    public void unansweredPaymentTimesOut() throws Exception {
        try (C3TerminalStandIn terminal = new C3TerminalStandIn(9518, 100000)) {
            terminal.silent = true;
            OperationResult r = TpeTestApp.run(c3Device(), TpeTestApp.pay(PayCodes.PaymentOperation.DEBIT, 1234, "T1"));
            assertEquals(OperationResult.Type.ERROR, r.type);
            // The label carries 1000/1265 once the wait ends.
            assertTrue(r.errorLabel, r.errorLabel.contains("1000/1265"));
        }
    }

    private static PaymentDevice c3Device() throws Exception {
        TpeTestApp app = new TpeTestApp();
        // The configuration's uuid_lm matches the device's uuid_config_monetique, which links the
        // device to this configuration's axis address and port.
        app.configs.put(new JSONObject().put("uuid_lm", "cfg-c3").put("protocole", "INGENICO C3")
                .put("params_config", new JSONObject().put("axis_ip", "127.0.0.1").put("axis_port", 5000)));
        return app.device("INGENICO", "NETWORK", "127.0.0.1", new JSONObject().put("protocole", "C3")
                .put("uuid_config_monetique", "cfg-c3").put("params", new JSONObject().put("tpv_number", "00000001"))).start();
    }
}
