package fr.zalritia.commons.activities.encaissement.especes;

import android.app.Activity;

import fr.zalritia.commons.activities.encaissement.paymentPopup.PopupPayEspecesActivity;
import fr.zalritia.commons.popup.payments.PopupAbstractPayBehavior;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.monnayeur.MonnayeurModel;

import java.math.BigDecimal;

/**
 * Opens the cash payment: on the cash machine (PopupPayMonnayeurActivity) when one is connected,
 * otherwise the cash popup where the amount received is typed (PopupPayEspecesActivity).
 */
public class PopupPaymentEspeceActivity {

    public static void open(Activity activity, ReglementMode reglementMode, BigDecimal toPay) {
        open(activity, reglementMode, toPay, false);
    }

    /** @param sansMonnayeur the cash machine is left aside (it could not take the payment). */
    public static void open(Activity activity, ReglementMode reglementMode, BigDecimal toPay, boolean sansMonnayeur) {
        Class popup = !sansMonnayeur && MonnayeurModel.get() != null ? PopupPayMonnayeurActivity.class : PopupPayEspecesActivity.class;
        PopupAbstractPayBehavior.open(activity, reglementMode, toPay, popup);
    }
}
