package fr.zalritia.tpe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sylavex.common.client.controller.NepClient;

import fr.zalritia.tpe.operationResult.OperationResult;
import fr.zalritia.tpe.sylavex.SylavexDevice;

import java.math.BigDecimal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A Sylavex terminal (its client SDK's stand-in plays the terminal) set up as the till stores it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SylavexDeviceTest {

    private PaymentDevice start() throws Exception {
        TpeTestApp app = new TpeTestApp();
        app.configs.put(new JSONObject().put("uuid_lm", "cfg-syl").put("protocole", "SYLAVEX")
                .put("params_config", new JSONObject().put("login", "caisse").put("pass", "secret")
                        .put("nepweb_ip", "127.0.0.1").put("nepweb_port", "443").put("nepweb_route", "/nepweb/ws")));
        app.device("SYLAVEX", "NETWORK", "127.0.0.1", new JSONObject().put("uuid_config_monetique", "cfg-syl"));
        PaymentDevice device = app.start();
        assertTrue(device instanceof SylavexDevice);
        return device;
    }

    @Test
    public void paymentIsAcceptedWithItsTicketOrRefusedWithItsReason() throws Exception {
        PaymentDevice device = start();
        OperationResult ok = TpeTestApp.run(device, TpeTestApp.pay(PayCodes.PaymentOperation.DEBIT, 1234, "T1"));
        assertEquals(OperationResult.Type.SUCCESS, ok.type);
        assertEquals(new BigDecimal("12.34"), ok.getMontant());
        assertTrue(ok.getTicketClient(), ok.getTicketClient().contains("MONTANT 12.34 EUR"));
        assertTrue(ok.getExtras().containsKey("authorizationNumber"));

        OperationResult refused = TpeTestApp.run(device, TpeTestApp.pay(PayCodes.PaymentOperation.DEBIT, 200000, "T2"));
        assertEquals(OperationResult.Type.ERROR, refused.type);
        assertEquals("Montant trop élevé", refused.errorLabel);

        OperationResult refund = TpeTestApp.run(device, TpeTestApp.pay(PayCodes.PaymentOperation.CREDIT, 5000, "T3"));
        assertEquals("Transaction non permise", refund.errorLabel);
    }

    @Test
    public void unansweredSignatureCheckTimesOut() throws Exception {
        NepClient.UI_TIMEOUT_MS = 300;
        PaymentDevice device = start();
        device.setUIListener(new TpeHandler.EmptyUITpeListener() {
            @Override
            public void onQuestion(String question, String txtYes, String txtNo, PaymentDevice.Result<Boolean> result) {
                // The cashier never answers.
            }
        });
        OperationResult result = TpeTestApp.run(device, TpeTestApp.pay(PayCodes.PaymentOperation.DEBIT, 60000, "T4"));
        assertEquals(OperationResult.Type.ERROR, result.type);
        assertEquals("Pas de réponse dans le délai imparti", result.errorLabel);
    }
}
