package fr.zalritia.tpe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import fr.zalritia.tpe.operationResult.OperationResult;
import fr.zalritia.tpe.vivaWallet.VivaWalletDevice;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import vivawallet.standin.VivaWalletApi;

/** A Viva Wallet terminal driven through the provider's web API (its stand-in on loopback), as the till stores it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VivaWalletDeviceTest {

    @Test
    public void saleIsAcceptedThenRefundedAgainstItsSessionOrDeclined() throws Exception {
        try (VivaWalletApi api = new VivaWalletApi("caisse-1", "secret", 100000)) {
            TpeTestApp app = new TpeTestApp();
            app.configs.put(new JSONObject().put("uuid_lm", "cfg-viva").put("protocole", "VIVAWALLET")
                    .put("params_config", new JSONObject().put("client_id", "caisse-1").put("client_secret", "secret").put("url_api", api.getUrl())));
            PaymentDevice device = app.device("VIVAWALLET", "NETWORK", "", new JSONObject()
                    .put("uuid_config_monetique", "cfg-viva").put("protocole", "VivaWallet API")).start();
            assertTrue(device instanceof VivaWalletDevice);
            Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

            OperationResult ok = TpeTestApp.run(screen, device, TpeTestApp.pay(PayCodes.PaymentOperation.DEBIT, 1234, "T1"));
            assertEquals(OperationResult.Type.SUCCESS, ok.type);
            assertEquals("479275******9999", ok.getExtras().get("primaryAccountNumberMasked"));

            PaymentDevice.Extra parent = new PaymentDevice.Extra("parentSessionId", ok.getExtras().get("sessionId"));
            OperationResult refund = TpeTestApp.run(screen, device, PaymentDevice.Operation.Transaction(PayCodes.PaymentOperation.CREDIT,
                    "1", 1234, Currency.EUR, "T2", new PaymentDevice.Extra[]{parent}));
            assertEquals(OperationResult.Type.SUCCESS, refund.type);

            OperationResult declined = TpeTestApp.run(screen, device, TpeTestApp.pay(PayCodes.PaymentOperation.DEBIT, 150000, "T3"));
            assertEquals(OperationResult.Type.ERROR, declined.type);
            assertEquals("Declined by issuer", declined.getExtras().get("message"));
        }
    }
}
