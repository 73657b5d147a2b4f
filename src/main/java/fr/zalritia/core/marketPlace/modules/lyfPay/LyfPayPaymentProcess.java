/*
 * Drives a LyfPay payment and reports progress to a PaymentProgressListener. startTransaction
 * stores the client identification and startCredit stores the original transaction UUID; start
 * then calls onStart. The debit and refund subclasses also send their request, using the
 * document's UUID as the reference. Every request reports to the shared inner listener, which
 * forwards the outcome. A pending outcome stores the operation UUID and schedules a state query
 * two seconds later, whose answer comes back to the same listener, so polling repeats while the
 * payment stays pending.
 */
package fr.zalritia.core.marketPlace.modules.lyfPay;

import android.content.Context;
import android.os.Handler;

import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.document.LMDocument;

import java.math.BigDecimal;
import java.util.HashMap;

public class LyfPayPaymentProcess {

	protected Context context;
	protected String transactionUUID;
	protected LyfPayClientIdentification identification;
	protected BigDecimal amt;
	protected LMBDevise devise;
	protected PaymentProgressListener listener;
	protected LMDocument document;
	private String operationUuid;
	/**
	 * new Handler() binds to the Looper of the thread that builds this object, so that thread must
	 * have one. The delayed checks run on it.
	 */
	private Handler handler = new Handler();

	public LyfPayPaymentProcess(Context context, LMDocument document, BigDecimal amt, LMBDevise devise, PaymentProgressListener listener) {
		this.context = context;
		this.amt = amt;
		this.devise = devise;
		this.listener = listener;
		this.document = document;
	}

	public void startTransaction(Context context, LyfPayClientIdentification identification) {
		this.identification = identification;
		// The base start only notifies; the debit subclass is what sends identification.
		start(context);
	}

	public void startCredit(Context context, String transactionUUID) {
		this.transactionUUID = transactionUUID;
		// The refund subclass sends this UUID to name the transaction being reversed.
		start(context);
	}

	protected void start(Context context){
		listener.onStart();
	}

	/**
	 * Shared by the first request and by every later state check, so all outcomes reach the same
	 * forwarding code.
	 */
	protected PaymentRequestListener paymentRequestListener = new PaymentRequestListener();

	private class PaymentRequestListener implements LyfPayPaymentRequest.PaymentListener{

		@Override
		public void onFailed(String message) {
			listener.onFail(message);
		}

		@Override
		public void onPending(String operationUuid) {
			// Saved so launchPending can ask about this specific operation.
			LyfPayPaymentProcess.this.operationUuid = operationUuid;
			listener.onPending();
			checkStatePaiement();
		}

		@Override
		public void onRefused() {
			listener.onRefused();
		}

		@Override
		public void onValidated(String transactionUuid, HashMap<String, Object> extras) {
			listener.onValidated(transactionUuid, extras);
		}
	}

	public interface PaymentProgressListener {

		void onStart();

		void onValidated(String transactionUuid, HashMap<String, Object> extras);

		void onPending();

		void onFail(String rawMessage);

		void onRefused();
	}

	public static class LyfPayDebitProcess extends LyfPayPaymentProcess{
		public LyfPayDebitProcess(Context context, LMDocument document, BigDecimal amt, LMBDevise devise, PaymentProgressListener listener) {
			super(context, document, amt, devise, listener);
		}

		protected void start(Context context) {
			super.start(context);

			// The document's UUID is the reference sent to LyfPay for this debit.
			String lyfpayTransactionReference = document.getLmUuid();
			new LyfPayDebitRequest(context, lyfpayTransactionReference, identification, amt, devise, paymentRequestListener).execute();
		}
	}

	public static class LyfPayRefundProcess extends LyfPayPaymentProcess{

		public LyfPayRefundProcess(Context context, LMDocument document, BigDecimal amt, LMBDevise devise, PaymentProgressListener listener) {
			super(context, document, amt, devise, listener);
		}

		protected void start(Context context){
			super.start(context);

			String lyfpayTransactionReference = document.getLmUuid();
			new LyfPayRefundRequest(context, lyfpayTransactionReference, transactionUUID, amt, devise, paymentRequestListener).execute();
		}
	}

	//region PERIODIQUE CHECK

	private void checkStatePaiement(){
		// Waits 2000 ms, then queries again. Each pending answer schedules exactly one more check.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				launchPending();
			}
		}, 2000l);
	}

	private void launchPending(){
		// Reports to paymentRequestListener, so a still-pending answer loops back through
		// onPending.
		new LyfPayCreditorPaymentState(context, operationUuid, paymentRequestListener).executeGet();
	}

	//endregion
}
