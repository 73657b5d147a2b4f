/*
 * Stand-in for the myPOS Smart SDK (com.mypos.smartsdk.MyPOSAPI): the myPOS terminal app is not
 * here. A print request is kept (getLastBroadcast) and answered with the "printing done"
 * broadcast the app listens for: printer_status 0 when the request carries a non-empty JSON list
 * of commands, -1 otherwise.
 */
package com.mypos.smartsdk;

import android.content.Context;
import android.content.Intent;

public class MyPOSAPI {

    private static Intent lastBroadcast;

    public static void sendExplicitBroadcast(Context context, Intent intent) {
        lastBroadcast = intent;
        if ("com.mypos.action.PRINT".equals(intent.getAction())) {
            int status;
            try {
                status = new org.json.JSONArray(intent.getStringExtra("commands")).length() > 0 ? 0 : -1;
            } catch (Exception e) {
                status = -1;
            }
            Intent done = new Intent("com.mypos.broadcast.PRINTING_DONE");
            done.putExtra("printer_status", status);
            context.sendBroadcast(done);
        }
    }

    /** Asks the myPOS app (absent here unless installed) for a payment; its answer comes to onActivityResult. */
    public static void openPaymentActivity(android.app.Activity activity, MyPOSPayment payment, int requestCode) {
        Intent intent = new Intent("com.mypos.transaction.START_TRANSACTION");
        intent.putExtra("product_amount", payment.amount);
        intent.putExtra("currency", payment.currency.name());
        intent.putExtra("foreign_transaction_id", payment.foreignTransactionId);
        intent.putExtra("fixed_pinpad", payment.fixedPinpad);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void openRefundActivity(android.app.Activity activity, MyPOSRefund refund, int requestCode) {
        Intent intent = new Intent("com.mypos.transaction.START_REFUND");
        intent.putExtra("refund_amount", refund.amount);
        intent.putExtra("currency", refund.currency.name());
        intent.putExtra("foreign_transaction_id", refund.foreignTransactionId);
        intent.putExtra("fixed_pinpad", refund.fixedPinpad);
        activity.startActivityForResult(intent, requestCode);
    }

    public static Intent getLastBroadcast() {
        return lastBroadcast;
    }
}
