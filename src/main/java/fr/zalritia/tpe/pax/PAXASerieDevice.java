/*
 * Drives a PAX A-series payment by handing it to an external application through an Android intent
 * with the action com.sylavex.android.REQUEST, then turning that application's reply into a call
 * on the device handler. onStartActivity builds the request and launches it for a result under
 * REQUEST_CODE. The platform later delivers the reply to onActivityResult, which reads
 * GLOBAL_STATUS and calls success, error or cancel. The static check decides at startup whether
 * the A-series type is marked as built in, using the PAX detection and the device model.
 */
package fr.zalritia.tpe.pax;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import fr.zalritia.tpe.Currency;
import fr.zalritia.tpe.PayCodes;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.PaymentDeviceType;
import fr.zalritia.tpe.utils.Utils;
import fr.zalritia.tpe.utils.logging.Log_Dev;

import org.json.JSONObject;

/*******************************************************************************
 * PAXASerieDevice
 * <p>
 * Paiement CB sur Pax sylavex
 ******************************************************************************/
public class PAXASerieDevice extends PAXDevice {

    /**
     * Message constants for the sylavex request. The onStartActivity code shown here only sends
     * the Debit and Refund types.
     */
    private static final String MESSAGE_NAME = "PosRequest";
    private static final String MESSAGE_TYPE_DEBIT = "Debit";
    private static final String MESSAGE_TYPE_REFUND = "Refund";
    private static final String MESSAGE_TYPE_REVERSAL = "Reversal";
    private static final String MESSAGE_TYPE_DEBIT_DIFF = "Debit_Differed";
    private static final String MESSAGE_TYPE_INITIAL_RESERVATION = "InitialReservation";
    private static final String POS_CAPABILITIES = "110010";
    private static final String SUB_MESSAGE_TYPE = "VAD";

    /**
     * GLOBAL_STATUS values returned by the sylavex application, mapped in onActivityResult.
     */
    private static final String RESPONSE_SUCCESS = "1";
    private static final String RESPONSE_REFUSED = "2";
    private static final String RESPONSE_ABORTED = "3";
    private static final String RESPONSE_ERROR = "4";
    private static final String RESPONSE_UNKNOWN = "0";

    /**
     * Shared by startActivityForResult and the check in onActivityResult, so both must use the
     * same value or the reply never reaches the handler.
     */
    private static final int REQUEST_CODE = 8888;

    public PAXASerieDevice() {
        super(PaymentDeviceType.PAXASerie);
        generateUUID();
    }

    @Override
    public JSONObject toJSON() {
        // Adds brand and protocol tags to the parent's JSON; the protocol value A is what
        // separates this device from the E-series one, which writes E.
        JSONObject o = super.toJSON();
        Utils.JSONUtils.put(o, "marque_terminal", "PAX");
        Utils.JSONUtils.put(o, "protocole", "A");
        return o;
    }

    @Override
    protected void onStartActivity(Activity activity, PayCodes.PaymentOperation paymentOperation, long montant, Currency currency, String actionCode) {
        Log_Dev.d(PAXASerieDevice.class, "onStartActivity", "Appel de l'application netping de pax");
        // Any operation other than DEBIT, null included, takes the refund branch, so a refund is
        // requested whenever the operation is not a debit.
        if (paymentOperation == PayCodes.PaymentOperation.DEBIT) {
            Intent intent = new Intent("com.sylavex.android.REQUEST");
            intent.putExtra("MESSAGE_TYPE", MESSAGE_TYPE_DEBIT);
            // The long amount is sent as its plain decimal string, so 1250 becomes "1250" with no
            // separator, while the number of decimals is sent separately as CURRENCY_FRACTION.
            intent.putExtra("AMOUNT", String.valueOf(montant));
            intent.putExtra("CURRENCY_CODE", currency.codeInt);
            intent.putExtra("CURRENCY_FRACTION", currency.decimals);
            intent.putExtra("CURRENCY_ALPHA", currency.symbol);
            // The activity is started only when an application handles the sylavex action.
            // Otherwise the handler gets an error instead of the launch being attempted.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivityForResult(intent, REQUEST_CODE);
            } else {
                Log_Dev.e(getClass(), "onStartActivity", "Impossible d'appeler l'application sylavex");
                getHandler().error("Impossible d'appeler l'application sylavex");
            }
        } else {
            // This builds the same request as the debit branch except for the Refund message type,
            // so any change to the extras must be made in both branches.
            Intent intent = new Intent("com.sylavex.android.REQUEST");
            intent.putExtra("MESSAGE_TYPE", MESSAGE_TYPE_REFUND);
            intent.putExtra("AMOUNT", String.valueOf(montant));
            intent.putExtra("CURRENCY_CODE", currency.codeInt);
            intent.putExtra("CURRENCY_FRACTION", currency.decimals);
            intent.putExtra("CURRENCY_ALPHA", currency.symbol);
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivityForResult(intent, REQUEST_CODE);
            } else {
                Log_Dev.e(getClass(), "onStartActivity", "Impossible d'appeler l'application sylavex");
                getHandler().error("Impossible d'appeler l'application sylavex");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No data means the user backed out of the payment app. Results with another request code
        // return without notifying the handler.
        if (data == null && requestCode == REQUEST_CODE) {
            getHandler().cancel();
            return;
        }
        if (data != null
                && requestCode == REQUEST_CODE) {
            // A reply with no extras cannot carry a status, so it is reported as a generic error
            // rather than as a cancel.
            Bundle b = data.getExtras();
            if (b == null) {
                getHandler().error("Autre");
                return;
            }
            // Logs each returned extra with its value and runtime class, writing null for absent
            // values, before any status is read.
            for (String key : b.keySet()) {
                Object tmp = b.get(key);
                Log_Dev.d(PAXASerieDevice.class, "PAXDevice", String.format("%s %s (%s)", key, String.valueOf(tmp), tmp == null ? "null" : tmp.getClass().getName()));
            }

            // Bundle.getString yields null when the key is missing, and the next check turns that
            // into a generic error.
            String status = b.getString("GLOBAL_STATUS");

            if (status == null) {
                getHandler().error("Autre");
                return;
            }

            // Status 1 is success, 2 a refusal, 4 a PAX error, 3 a user abort reported as cancel,
            // and 0 an unknown error; any other string matches no case and leaves the handler
            // uncalled.
            switch (status) {
                case RESPONSE_SUCCESS:
                    getHandler().success(PaymentDevice.Operation.TypeSuccess.TRANSACTION);
                    break;
                case RESPONSE_REFUSED:
                    getHandler().error("Transaction refusée");
                    break;
                case RESPONSE_ERROR:
                    getHandler().error("Erreur pax");
                    break;
                case RESPONSE_ABORTED:
                    getHandler().cancel();
                    break;
                case RESPONSE_UNKNOWN:
                    getHandler().error("Erreur inconnue");
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Exceptions from the PAX detection or from setBuiltIn are logged and swallowed, so startup
     * goes on when the check fails.
     */
    public static void check() {
        try {
            boolean isPAX = PAXHolder.getINSTANCE().isPAX();
            Log_Dev.d(PAXASerieDevice.class, "check", "Appel de setBuiltIn : isPax = " + isPAX + " && model = " + Build.MODEL);
            // Models not starting with E count as A-series, and the E-series check uses the
            // opposite test, so with the same model and detection result at most one of the two
            // types is marked built in.
            if (!Build.MODEL.startsWith("E") && isPAX) {
                PaymentDeviceType.PAXASerie.setBuiltIn(true, isPAX);
                Log_Dev.i(PAXASerieDevice.class, "check", "Initialisation du terminal PAX, série Axxx");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log_Dev.d(PAXASerieDevice.class, "check", "Erreur lors du check de PAX : " + e.getMessage());
        }
    }

}
