package fr.zalritia.commons.activities.encaissement.paymentPopup;

import android.app.Activity;
import android.os.Bundle;

import fr.zalritia.commons.popup.payments.PopupAbstractPayBehavior;
import fr.zalritia.commons.process.articleEffet.avoir.PopupAvoir;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.reglements.ReglementAvoir;

import java.math.BigDecimal;

/**
 * Payment by credit note: the credit note is scanned or typed (PopupAvoir); a valid one is added
 * for its amount, up to what is left to pay.
 */
public class PopupAvoirActivity extends PopupAbstractPayBehavior {

    public static void open(Activity activity, ReglementMode reglementMode, BigDecimal toPay) {
        open(activity, reglementMode, toPay, PopupAvoirActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new PopupAvoir(this, (found, avoir) -> {
            if (found && avoir != null) {
                BigDecimal montant = avoir.getMontant().min(toPayAmt.abs());
                finishWithPaymentAdded(new ReglementAvoir.AvoirUse(reglementMode, montant, avoir.getCodeAvoir()));
            } else {
                finishNoPaymentAdded();
            }
        }).show();
    }
}
