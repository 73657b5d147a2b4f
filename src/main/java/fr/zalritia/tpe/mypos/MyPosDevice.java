/*
 * Runs a card payment or refund on the myPOS terminal through the myPOS Smart SDK, then turns the
 * returned intent into a success or an error on the device handler. onStartActivity converts the
 * integer amount to a decimal value, maps the currency, and opens the SDK's payment or refund
 * screen with request code 1. The host activity must later route the result to onActivityResult,
 * which dumps the extras to the log through the recursive logBundle helper before deciding the
 * outcome. The static check records on the MY_POS device type whether the myPOS application is
 * installed.
 */
package fr.zalritia.tpe.mypos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.mypos.smartsdk.MyPOSAPI;
import com.mypos.smartsdk.MyPOSPayment;
import com.mypos.smartsdk.MyPOSRefund;

import fr.zalritia.tpe.Currency;
import fr.zalritia.tpe.PayCodes;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.PaymentDeviceOutter;
import fr.zalritia.tpe.PaymentDeviceType;
import fr.zalritia.tpe.R;
import fr.zalritia.tpe.utils.Utils;
import fr.zalritia.tpe.utils.logging.Log_Dev;

import org.json.JSONObject;

public class MyPosDevice extends PaymentDeviceOutter {
    public MyPosDevice() {
        super(PaymentDeviceType.MY_POS);
        generateUUID();
    }


    @Override
    protected void onStartActivity(Activity callingActivity, PayCodes.PaymentOperation ope, long amount, Currency currency, String orderId) {
        Log_Dev.i(MyPosDevice.class, "onStartActivity", "com.mypos.transaction.START_TRANSACTION");
        try {
            com.mypos.smartsdk.Currency mpCurrency = translateCurrency(currency);
            // The sign is dropped because the direction is carried by ope, and the minor units are
            // scaled by the currency's decimals: for example, -1250 with decimals 2 becomes 12.5.
            double dAmount = Math.abs(amount);
            dAmount /= Math.pow(10, currency.decimals);

            // Any operation other than DEBIT takes the refund path.
            if(ope == PayCodes.PaymentOperation.DEBIT) {
                MyPOSPayment payment = MyPOSPayment.builder()
                        .productAmount(dAmount)
                        .currency(mpCurrency)
                        .foreignTransactionId(orderId)
                        .fixedPinpad(true).build();

                // Both flags are read only for the log line below and do not change the request.
                boolean moto = payment.isMotoTransaction();
                boolean adresseVeuille = payment.isGiftCardTransaction();

                Log_Dev.i(MyPosDevice.class, "onStartActivity", "IsMoto : " + moto + " - IsGiftCard : " + adresseVeuille);
                // The request code 1 is not checked again in onActivityResult, which treats any
                // result it receives as this transaction's.
                MyPOSAPI.openPaymentActivity(callingActivity, payment, 1);
            } else {
                MyPOSRefund myPOSRefund = MyPOSRefund.builder()
                        .refundAmount(dAmount)
                        .currency(mpCurrency)
                        .foreignTransactionId(orderId)
                        .fixedPinpad(true).build();

                MyPOSAPI.openRefundActivity(callingActivity, myPOSRefund, 1);
            }

        } catch (Exception ex) {
            // Any exception raised while mapping, building or launching lands here, and it is
            // reported with the same app-not-installed message whatever its cause.
            Log_Dev.e(MyPosDevice.class, "onStartActivity", ex.getMessage());
            getHandler().error("L'application de paiement ne semble pas installée sur le terminal.");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log_Dev.i(MyPosDevice.class, "onActivityResult", "RequestCode : " + requestCode + " - ResultCode : " + resultCode);
        if(intent != null) {
            Bundle bundle = intent.getExtras();
            if(bundle != null) {
                String bundleLog = logBundle(bundle, 0);
                if(!Utils.isBlank(bundleLog)) {
                    Log_Dev.i(MyPosDevice.class, "onActivityResult", "Bundle :\n"+bundleLog);
                }

            }
            // A missing status extra defaults to 3, so only an explicit 0 counts as success.
            int status = intent.getIntExtra("status", 3);

            if(status == 0) {
                getHandler().success(PaymentDevice.Operation.TypeSuccess.TRANSACTION);
            } else {
                // String.valueOf turns a null status_text into the text "null", so trim cannot
                // throw. Any text other than TRANSACTION_DECLINED is reported as canceled.
                String sStatus = String.valueOf(intent.getStringExtra("status_text")).trim();

                int resHandler = R.string.sys_canceled;
                if(sStatus.equals("TRANSACTION_DECLINED")) {
                    resHandler = R.string.sys_refused;
                }
                getHandler().error(getString(resHandler));
            }
        } else {
            // A result with no intent at all is reported as a cancellation.
            getHandler().error(getString(R.string.sys_canceled));
        }
    }

    /**
     * Builds a bracketed dump with one "key : value" line per entry and recurses into nested
     * Bundles with one more indent level. For keys a=1 and b={c=2}, the result is "[a : 1\nb : [
     * c : 2\n]\n]". An empty bundle gives "[]".
     */
    private String logBundle(Bundle bundle, int decalage) {
        String decalString = space(decalage);
        String log = "[";
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if(value instanceof Bundle) {
                value = logBundle((Bundle) value, decalage+1);
            }
            log += decalString+key + " : " + value + "\n";
        }
        log += "]";
        return log;
    }

    /**
     * Returns two spaces per level, so level 0 gives an empty prefix.
     */
    private String space(int decalage) {
        String space = "";
        for (int i = 0; i < decalage; i++) {
            space += "  ";
        }
        return space;
    }

    @Override
    public JSONObject getPrinterJSON() {
        JSONObject object = new JSONObject();
        Utils.JSONUtils.put(object, "device_type", "printer_mypos_device");
        Utils.JSONUtils.put(object, "lib_terminal_paiement", getName());
        return object;
    }

    private static com.mypos.smartsdk.Currency translateCurrency(Currency currency) {
        // EUR is the fallback, so any symbol outside the cases below is charged in EUR. A null
        // symbol makes the string switch throw NullPointerException, and onStartActivity's catch
        // then reports it.
        com.mypos.smartsdk.Currency trad = com.mypos.smartsdk.Currency.EUR;
        switch (currency.symbol) {
            case "RON":
                trad = com.mypos.smartsdk.Currency.RON;
                break;
            case "EUR":
                trad = com.mypos.smartsdk.Currency.EUR;
                break;
            case "USD":
                trad = com.mypos.smartsdk.Currency.USD;
                break;
            case "GBP":
                trad = com.mypos.smartsdk.Currency.GBP;
                break;
            case "BGN":
                trad = com.mypos.smartsdk.Currency.BGN;
                break;
            case "DKK":
                trad = com.mypos.smartsdk.Currency.DKK;
                break;
            case "PLN":
                trad = com.mypos.smartsdk.Currency.PLN;
                break;
            case "CZK":
                trad = com.mypos.smartsdk.Currency.CZK;
                break;
            case "SEK":
                trad = com.mypos.smartsdk.Currency.SEK;
                break;
            case "CHF":
                trad = com.mypos.smartsdk.Currency.CHF;
                break;
            case "HUF":
                trad = com.mypos.smartsdk.Currency.HUF;
                break;
            case "NOK":
                trad = com.mypos.smartsdk.Currency.NOK;
                break;
            case "HRK":
                trad = com.mypos.smartsdk.Currency.HRK;
                break;
            case "ISK":
                trad = com.mypos.smartsdk.Currency.ISK;
                break;
        }
        return trad;
    }





    public static void check() {
        Log_Dev.i(MyPosDevice.class, "check");
        // The installation state is passed as the second argument of setBuiltIn, and the first
        // argument is fixed to true.
        boolean builtIn = appMyPostInstalled();
        PaymentDeviceType.MY_POS.setBuiltIn(true, builtIn);
    }

    public static boolean appMyPostInstalled() {
        return Utils.appInstalledOnDevice("com.mypos");
    }

    @Override
    public boolean hasPrinter() {
        return true;
    }
}
