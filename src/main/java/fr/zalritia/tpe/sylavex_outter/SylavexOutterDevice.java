/*
 * Runs a payment or refund through an external payment app by sending an implicit intent that
 * carries the operation type, amount and currency. It then maps the GLOBAL_STATUS code in the
 * returned extras to a cancel, an error or a success on the device handler. onStartActivity
 * launches the app with REQUEST_CODE, and onActivityResult acts only on results carrying that
 * code. Subclasses pass their own device type and package name to reuse this exchange.
 */
package fr.zalritia.tpe.sylavex_outter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import fr.zalritia.tpe.Currency;
import fr.zalritia.tpe.PayCodes;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.PaymentDeviceOutter;
import fr.zalritia.tpe.PaymentDeviceType;
import fr.zalritia.tpe.utils.Utils;
import fr.zalritia.tpe.utils.logging.Log_Dev;

public class SylavexOutterDevice extends PaymentDeviceOutter {

    /**
     * Ties a result to this launch. Results with any other request code match neither branch of
     * onActivityResult and trigger no handler call.
     */
    protected static final int REQUEST_CODE = 8888;

    private static final String ANDROID_ACTION    = "com.sylavex.android.REQUEST";
    protected static final String MESSAGE_TYPE_DEBIT = "Debit";
    protected static final String MESSAGE_TYPE_REFUND = "Refund";
    private static final String APPLICATION_PACKAGE_NAME = "com.sylavex.android.pfn.payment";

    /**
     * These codes are compared as strings against the GLOBAL_STATUS extra.
     */
    protected static final String RESPONSE_ABORTED = "3";
    protected static final String RESPONSE_ERROR = "4";
    protected static final String RESPONSE_REFUSED = "2";
    protected static final String RESPONSE_SUCCESS = "1";
    protected static final String RESPONSE_UNKNOWN = "0";


    public SylavexOutterDevice() {
        super(PaymentDeviceType.SYLAVEX_OUTTER);
    }

    public SylavexOutterDevice(PaymentDeviceType type) {
        super(type);
    }

    protected String getPackageName(){
        return APPLICATION_PACKAGE_NAME;
    }

    @Override
    protected void startCheckAppairage(Runnable runnable, String uuid) {
        // This checks the class constant rather than getPackageName, which subclasses may
        // override.
        boolean isAppInstalled = Utils.appInstalledOnDevice(APPLICATION_PACKAGE_NAME);
        if(isAppInstalled) {
            runnable.run();
        } else {
            getHandler().error("L'application n'est pas installé sur l'appareil.");
        }
    }

    @Override
    protected void onStartActivity(Activity callingActivity, PayCodes.PaymentOperation ope, long amount, Currency currency, String orderId) {
        Log_Dev.d(SmileAndPayOutterDevice.class, "onStartActivity", "Appel de l'application SmileAndPay");

        // The action is implicit and no package is set, so any installed app that declares the
        // action can receive the request.
        Intent intent = new Intent(ANDROID_ACTION);

        if(ope == PayCodes.PaymentOperation.DEBIT) {
            intent.putExtra("MESSAGE_TYPE", MESSAGE_TYPE_DEBIT);
        } else {
            intent.putExtra("MESSAGE_TYPE", MESSAGE_TYPE_REFUND);
        }

        // The amount is sent unchanged as integer minor units with its sign, for example 1250
        // becomes "1250". The number of fraction digits travels separately in CURRENCY_FRACTION.
        intent.putExtra("AMOUNT", String.valueOf(amount));
        intent.putExtra("CURRENCY_CODE", currency.codeInt);
        intent.putExtra("CURRENCY_FRACTION",currency. decimals);
        intent.putExtra("CURRENCY_ALPHA", currency.symbol);

        // A null result means no app handles the action. Checking first reports an error instead
        // of letting startActivityForResult throw ActivityNotFoundException.
        if(intent.resolveActivity(callingActivity.getPackageManager())!=null){
            callingActivity.startActivityForResult(intent,REQUEST_CODE);
        }else{
            Log_Dev.e(getClass(), "onStartActivity", "Impossible d'appeler l'application SmileAndPay");
            getHandler().error("Impossible d'appeler l'application SmileAndPay");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A return without an intent, such as backing out of the app, counts as a cancellation.
        if(intent == null && requestCode == REQUEST_CODE) {
            getHandler().cancel();
            return;
        }
        if(intent!=null && requestCode == REQUEST_CODE) {
            Bundle extras = intent.getExtras();
            // Null extras are replaced by an empty Bundle so the loop and getString can run. An
            // empty bundle then has no GLOBAL_STATUS and ends in the "Autre" error.
            if(extras == null) {
                extras = new Bundle();
            }
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                Log_Dev.d(SmileAndPayOutterDevice.class, "onActivityResult", String.format("%s %s (%s)", key, String.valueOf(value), value == null ? "null" : value.getClass().getName()));
            }
            // Bundle.getString returns null both when the key is absent and when it holds a
            // non-string value. Either case takes the "Autre" branch.
            String globalStatus = extras.getString("GLOBAL_STATUS");
            if(globalStatus == null) {
                getHandler().error("Autre");
                return;
            }
            switch (globalStatus) {
                case RESPONSE_ABORTED:
                    //L'utilisateur a annulé la transaction
                    getHandler().cancel();
                    break;
                case RESPONSE_ERROR:
                    //Erreur technique au sein de la solution Sylavex
                    getHandler().error("Erreur sylavex");
                    break;
                case RESPONSE_REFUSED:
                    //Refus du terminal bancaire
                    getHandler().error("Transaction refusée");
                    break;
                case RESPONSE_SUCCESS:
                    getHandler().success(PaymentDevice.Operation.TypeSuccess.TRANSACTION);
                    break;
                case RESPONSE_UNKNOWN:
                    getHandler().error("Erreur inconnue");
                    break;
            }
        }
    }

    public static boolean appSylavexInstalled() {
        return Utils.appInstalledOnDevice(APPLICATION_PACKAGE_NAME);
    }
}
