/*
 * Routes a mobile-wallet payment to the popup for its operator. start() reads the operator given
 * at construction and opens either the LyfPay popup or the Alipay/WeChat popup, passing on the
 * payment mode and the amount to pay. Any other operator, null included, only shows an error
 * message.
 */
package fr.zalritia.commons.activities.encaissement;

import android.app.Activity;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.encaissement.paymentPopup.PopupAlipayWechatActivity;
import fr.zalritia.commons.activities.encaissement.paymentPopup.PopupLyfPayActivity;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.device.RCPaymentDevice;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.reglements.ReglementMobileMoney;

import java.math.BigDecimal;

/**
 * Payment by a mobile wallet: LyfPay through its own service, Alipay and WeChat through the
 * favourite payment terminal.
 */
public class MobileMoneyPaymentProcess {

    private final Activity activity;
    private final BigDecimal toPay;
    private final ReglementMode reglementMode;
    private final ReglementMobileMoney.Operateur operateur;

    public MobileMoneyPaymentProcess(Activity activity, BigDecimal toPay, ReglementMode reglementMode, ReglementMobileMoney.Operateur operateur) {
        this.activity = activity;
        this.toPay = toPay;
        this.reglementMode = reglementMode;
        this.operateur = operateur;
    }

    public void start() {
        // Operators are compared by reference, so the three branches exclude each other.
        if (operateur == ReglementMobileMoney.Operateur.lyfpay) {
            PopupLyfPayActivity.open(activity, reglementMode, toPay);
        } else if (operateur == ReglementMobileMoney.Operateur.alipay || operateur == ReglementMobileMoney.Operateur.wechat) {
            // The favourite payment device is looked up when start() runs, not when the object is
            // built.
            PopupAlipayWechatActivity.open(activity, reglementMode, toPay, RCPaymentDevice.Utils.getFavori());
        } else {
            // A null operator gets an empty suffix, so the message is the unknown-operator text
            // followed by a space.
            MessagePopupNice.show(activity, CommonsCore.getResourceString(activity, R.string.unknown_operator) + " " + (operateur != null ? operateur.name : ""), CommonsCore.getResourceString(activity, R.string.error));
        }
    }
}
