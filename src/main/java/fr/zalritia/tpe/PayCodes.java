/*
 * Constants shared by the payment code: string keys for extras and request parameters, two
 * negative result codes, and the three payment operations passed to startTransaction.
 */
package fr.zalritia.tpe;

public class PayCodes {
    public static final String ACTION_EXTRA_TICKET_NBR = "ticket_nbr";
    public static final String ACTION_EXTRA_AMOUNT = "amount";
    public static final String ACTION_FINISH_ON_ERROR = "action_finish_on_error";
    public static final String REQUEST_CODE = "requestCode";
    public static final String REQUEST_PARAMS = "request_params";

    public static final int ACTION_ABORTED = -1;
    public static final int REQUEST_PARAMS_FAIL = -3;

    public enum PaymentOperation {
        DEBIT, CREDIT, ANNULATION
    }

}
