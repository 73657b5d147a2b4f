package fr.zalritia.commons.activities.encaissement.paymentPopup;

/**
 * Payment by a mobile wallet (Alipay, WeChat...) through the payment terminal: the client's code
 * is scanned and the terminal runs the operation.
 */
public abstract class PopupMobileMoneyActivity extends PopupPayDeviceActivity {
}
