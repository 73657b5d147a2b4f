/*
 * Takes a client code from an input popup, then asks the debit process to charge the amount to pay
 * on the current document and currency, with a progress indicator shown. The process reports back
 * through a listener built by UILyfPayPaymentProcess.listener. That listener moves each ending
 * onto the UI thread, dismisses the indicator and passes the outcome to a LyfPayResult. Here a
 * validation finishes the popup with a mobile-money payment carrying the returned transaction
 * reference, and a failure or refusal finishes it with an error. startCredit reuses the same
 * listener for a refund of an earlier transaction given by its uuid.
 */
package fr.zalritia.commons.activities.encaissement.paymentPopup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.InputPopupNice;
import fr.zalritia.commons.popup.payments.PopupAbstractPayBehavior;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.marketPlace.modules.lyfPay.LyfPayClientIdentification;
import fr.zalritia.core.marketPlace.modules.lyfPay.LyfPayPaymentProcess;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.reglements.ReglementMobileMoney;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Payment with the LyfPay wallet: the client's code is typed or scanned, LyfPay is asked to debit
 * the amount, and the validated payment is added with its LyfPay transaction. A refund credits a
 * former transaction (UILyfPayPaymentProcess.startCredit).
 */
public class PopupLyfPayActivity extends PopupAbstractPayBehavior {

    public static void open(Activity activity, ReglementMode reglementMode, BigDecimal toPay) {
        Intent intent = createIntent(activity, PopupLyfPayActivity.class, reglementMode, toPay);
        PopupAbstractPayBehavior.open(activity, intent, toPay);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing is sent until a code is validated in this popup, and the document and currency
        // are read at that moment, not when the activity is created.
        InputPopupNice input = new InputPopupNice(CommonsCore.getResourceString(this, R.string.scan_qr_code));
        input.setOnValidateListener(code -> {
            LMDocument document = DocHolder.getInstance().getCurrentDoc();
            LMBDevise devise = DeviseHolder.getInstance().getCurrentDevise();
            // Only the listener dismisses the indicator, on validation, failure or refusal; start
            // and pending leave it shown.
            LMBSVProgressHUD progress = new LMBSVProgressHUD(this).showInView();
            // The amount given to the listener is the one reported back in onSuccess, so the
            // payment added is toPayAmt, not an amount read from the response.
            LyfPayPaymentProcess.LyfPayDebitProcess process = new LyfPayPaymentProcess.LyfPayDebitProcess(this, document, toPayAmt, devise,
                    UILyfPayPaymentProcess.listener(this, progress, toPayAmt, new UILyfPayPaymentProcess.LyfPayResult() {
                        @Override
                        public void onSuccess(BigDecimal amount, String refId, HashMap<String, Object> extras) {
                            // refId is the transaction uuid from onValidated; the extras are not
                            // kept in the payment.
                            finishWithPaymentAdded(new ReglementMobileMoney(reglementMode, refId, amount));
                        }

                        @Override
                        public void onError(String message) {
                            finishOnError(message, CommonsCore.getResourceString(PopupLyfPayActivity.this, R.string.error));
                        }
                    }));
            // Starts the debit for the client identified by the typed or scanned code; the outcome
            // arrives later through the listener.
            process.startTransaction(this, new LyfPayClientIdentification(code));
        });
        input.show(this);
    }

    /**
     * Runs a LyfPay operation behind a waiting indicator and tells how it ended.
     */
    public static class UILyfPayPaymentProcess {

        public interface LyfPayResult {
            void onSuccess(BigDecimal amount, String refId, HashMap<String, Object> extras);

            void onError(String message);
        }

        /**
         * Same flow as the debit but crediting back: amount is both the sum refunded and the
         * amount reported to result.onSuccess.
         */
        public static void startCredit(Activity activity, LMDocument document, BigDecimal amount, LMBDevise devise, String transactionUuid, LyfPayResult result) {
            LMBSVProgressHUD progress = new LMBSVProgressHUD(activity).showInView();
            LyfPayPaymentProcess.LyfPayRefundProcess process = new LyfPayPaymentProcess.LyfPayRefundProcess(activity, document, amount, devise, listener(activity, progress, amount, result));
            process.startCredit(activity, transactionUuid);
        }

        /**
         * The process may call back off the UI thread, hence runOnUiThread before touching the
         * indicator or the result; each ending dismisses the indicator first and then calls the
         * result once.
         */
        static LyfPayPaymentProcess.PaymentProgressListener listener(Activity activity, LMBSVProgressHUD progress, BigDecimal amount, LyfPayResult result) {
            return new LyfPayPaymentProcess.PaymentProgressListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onValidated(String transactionUuid, HashMap<String, Object> extras) {
                    activity.runOnUiThread(() -> {
                        progress.dismiss();
                        result.onSuccess(amount, transactionUuid, extras);
                    });
                }

                // A pending operation keeps the indicator up and reports nothing; only a later
                // validated, failed or refused call ends it.
                @Override
                public void onPending() {
                }

                @Override
                public void onFail(String rawMessage) {
                    activity.runOnUiThread(() -> {
                        progress.dismiss();
                        result.onError(rawMessage);
                    });
                }

                // A refusal carries no message, so the generic error string is passed instead.
                @Override
                public void onRefused() {
                    activity.runOnUiThread(() -> {
                        progress.dismiss();
                        result.onError(CommonsCore.getResourceString(activity, R.string.error));
                    });
                }
            };
        }
    }
}
