package fr.zalritia.tpe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.sylavex.common.client.controller.NepClient;

import fr.zalritia.tpe.operationResult.OperationResult;
import fr.zalritia.tpe.smileandpay.SmileAndPayDevice;
import fr.zalritia.tpe.sylavex.SylavexDevice;
import fr.zalritia.tpe.ui.UIBuiltIn;

import java.math.BigDecimal;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A Sylavex terminal (its client SDK's stand-in plays the terminal) set up as the till stores it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SylavexDeviceTest {

    private PaymentDevice start() throws Exception {
        return start("SYLAVEX");
    }

    private PaymentDevice start(String marque) throws Exception {
        TpeTestApp app = new TpeTestApp();
        app.configs.put(new JSONObject().put("uuid_lm", "cfg-syl").put("protocole", "SYLAVEX")
                .put("params_config", new JSONObject().put("login", "caisse").put("pass", "secret")
                        .put("nepweb_ip", "127.0.0.1").put("nepweb_port", "443").put("nepweb_route", "/nepweb/ws")));
        app.device(marque, "NETWORK", "127.0.0.1", new JSONObject().put("uuid_config_monetique", "cfg-syl"));
        PaymentDevice device = app.start();
        assertTrue(device.getClass().getSimpleName(), device instanceof SylavexDevice || device instanceof SmileAndPayDevice);
        return device;
    }

    /** A Smile&Pay terminal, reached through the same Sylavex client. */
    @Test
    public void smileAndPayPaysOrRefusesAbovePlafond() throws Exception {
        PaymentDevice device = start("SMILE_AND_PAY");
        assertTrue(device instanceof SmileAndPayDevice);
        OperationResult ok = TpeTestApp.run(device, TpeTestApp.pay(PayCodes.PaymentOperation.DEBIT, 1234, "T1"));
        assertEquals(OperationResult.Type.SUCCESS, ok.type);
        assertEquals(new BigDecimal("12.34"), ok.getMontant());
        assertEquals("Montant trop élevé", TpeTestApp.run(device, TpeTestApp.pay(PayCodes.PaymentOperation.DEBIT, 200000, "T2")).errorLabel);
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
    public void signatureCheckIsAnsweredOnTheBuiltInScreen() throws Exception {
        PaymentDevice device = start();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        device.setUIListener(new UIBuiltIn(screen, "Paiement"));
        OperationResult[] result = new OperationResult[1];
        device.executeOperation(screen, r -> result[0] = r, TpeTestApp.pay(PayCodes.PaymentOperation.DEBIT, 60000, "T5"));
        boolean answered = false;
        for (int i = 0; i < 3000 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView yes = dialog == null ? null : dialog.findViewById(R.id.btnYes);
            TextView question = dialog == null ? null : dialog.findViewById(R.id.txtMessage);
            if (!answered && yes != null && yes.isShown() && "Oui".contentEquals(yes.getText())
                    && "Signature du porteur conforme ?".equals(question.getText().toString())) {
                answered = yes.performClick();
            }
            Thread.sleep(10);
        }
        assertTrue(answered);
        assertEquals(OperationResult.Type.SUCCESS, result[0].type);
        assertTrue(result[0].getTicketClient().contains("MONTANT 600.00 EUR"));
    }

    @Test
    public void unansweredSignatureCheckTimesOut() throws Exception {
        long timeout = NepClient.UI_TIMEOUT_MS;
        NepClient.UI_TIMEOUT_MS = 300;
        try {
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
        } finally {
            NepClient.UI_TIMEOUT_MS = timeout;
        }
    }
}
