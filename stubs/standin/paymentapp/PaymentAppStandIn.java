/*
 * Stand-in for the payment apps that run on the terminal itself and that the till calls
 * app-to-app (startActivityForResult): the Sylavex payment app (action com.sylavex.android.REQUEST,
 * on PAX A series too), the myPOS app (com.mypos.transaction.START_TRANSACTION / START_REFUND) and
 * the DejaMobile POS app of Famoco and MarketPay terminals (POSActivity, extra "Amount"). None of
 * them is here: given the request intent, it plays the card payment and hands back the result
 * intent that app sends, deciding from the operation, the amount and its own takings: a payment
 * above PLAFOND_C3 or of no amount is declined, a refund beyond what it has taken is refused.
 * The card it reads is one test card (its number and AID in the DejaMobile result).
 */
package standin.paymentapp;

import android.app.Activity;
import android.content.Intent;

import java.util.Locale;

public class PaymentAppStandIn {

    /** Highest payment accepted, in minor units (1000.00). */
    public static final long PLAFOND_C3 = 100000;

    private long encaisse;
    private int numero;

    /** The result the app sends back: its result code and data. */
    public static final class Answer {
        public final int resultCode;
        public final Intent data;

        Answer(int resultCode, Intent data) {
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    public Answer answer(Intent request) {
        String action = request.getAction();
        if ("com.sylavex.android.REQUEST".equals(action)) {
            boolean refund = "Refund".equals(request.getStringExtra("MESSAGE_TYPE"));
            long c3 = Long.parseLong(request.getStringExtra("AMOUNT"));
            boolean ok = decide(refund, c3);
            Intent data = new Intent().putExtra("GLOBAL_STATUS", ok ? "1" : "2").putExtra("AMOUNT", String.valueOf(c3))
                    .putExtra("CURRENCY_ALPHA", request.getStringExtra("CURRENCY_ALPHA"));
            return new Answer(Activity.RESULT_OK, data);
        }
        if (action != null && action.startsWith("com.mypos.transaction.")) {
            boolean refund = action.endsWith("START_REFUND");
            double amount = request.getDoubleExtra(refund ? "refund_amount" : "product_amount", 0);
            boolean ok = decide(refund, Math.round(amount * 100));
            Intent data = new Intent().putExtra("status", ok ? 0 : 1)
                    .putExtra("status_text", ok ? "TRANSACTION_SUCCESS" : "TRANSACTION_DECLINED")
                    .putExtra("amount", amount).putExtra("foreign_transaction_id", request.getStringExtra("foreign_transaction_id"));
            return new Answer(Activity.RESULT_OK, data);
        }
        if (request.getComponent() != null && request.getComponent().getClassName().endsWith(".POSActivity")) {
            long c3 = request.getLongExtra("Amount", 0);
            boolean ok = decide(false, c3);
            String montant = String.format(Locale.ROOT, "%d.%02d EUR", c3 / 100, c3 % 100);
            Intent data = new Intent().putExtra("authorized", ok).putExtra("amount", String.valueOf(c3))
                    .putExtra("currency", "EUR").putExtra("pan", "497010XXXXXX0014").putExtra("aid", "A0000000421010")
                    .putExtra("transactionId", String.valueOf(numero))
                    .putExtra("declineCause", ok ? "" : "Plafond dépassé")
                    .putExtra("formatedString", "CARTE BANCAIRE\nDEBIT " + montant + "\n" + (ok ? "ACCEPTE" : "REFUSE"));
            return new Answer(Activity.RESULT_OK, data);
        }
        return new Answer(Activity.RESULT_CANCELED, null);
    }

    private boolean decide(boolean refund, long c3) {
        numero++;
        boolean ok = c3 > 0 && (refund ? c3 <= encaisse : c3 <= PLAFOND_C3);
        if (ok) {
            encaisse += refund ? -c3 : c3;
        }
        return ok;
    }
}
