/*
 * Runs a payment through a separate, non-interactive Android activity and hands the flow to a
 * subclass. startExecuteTransaction opens PaymentDeviceActivity, passing the device UUID and the
 * transaction data as intent extras. The activity looks the device up by UUID and calls
 * startActivity, which remembers the activity and calls the subclass's onStartActivity. Results
 * that reach the activity are passed to the subclass's onActivityResult. When the handler reports
 * success, error or cancel, the remembered activity is finished and cleared.
 */
package fr.zalritia.tpe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import fr.zalritia.tpe.utils.logging.Log_Dev;

public abstract class PaymentDeviceOutter<CONFIG extends ConfigMonetique> extends PaymentDevice<CONFIG> {

	protected static final int REQUEST = 6006;
	/**
	 * Set by startActivity and finished and cleared by TpeOutterHandler on any outcome; it is null
	 * whenever no helper activity is attached.
	 */
	private Activity activity;

	public PaymentDeviceOutter(PaymentDeviceType type) {
		super(type);
	}

	@Override
	protected TpeHandler createHandler() {
		return new TpeOutterHandler();
	}

	@Override
	protected void startExecuteTransaction(Activity appCompatActivity, PayCodes.PaymentOperation operation, long montantC3, Currency currency, String ticketId, String ticketRef, Extra... extras) {
		// ticketRef and extras are not put into the intent; only the values that open accepts
		// reach the helper activity.
		PaymentDeviceActivity.open(appCompatActivity, getUUID(), operation, montantC3, currency, ticketId);
	}

	public final void startActivity(Activity activity, PayCodes.PaymentOperation operation, long montantC3, Currency currency, String ticketId) {
		// Stored before the subclass starts work, so an outcome reported during onStartActivity
		// can already finish this activity.
		this.activity = activity;
		onStartActivity(activity, operation, montantC3, currency, ticketId);
	}

	/**
	 * No-op by default; PaymentDeviceActivity calls it on restart only while its device reference
	 * has not been released by a result.
	 */
	protected void onRestart(PaymentDeviceActivity activity) {}

	protected abstract void onStartActivity(Activity activity, PayCodes.PaymentOperation operation, long montantC3, Currency currency, String ticketId);

	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

	//******
	//Handler
	//******

	public class TpeOutterHandler extends TpeHandler {

		@Override
		public void success(Operation.TypeSuccess resultOk) {
			// The null check and the reset make repeated outcomes harmless: only the first one
			// finishes the activity, and later ones just reach super.
			if(activity != null) {
				activity.finish();
				activity = null;
			}
			super.success(resultOk);
		}

		@Override
		public void error(String message) {
			if(activity != null) {
				activity.finish();
				activity = null;
			}
			super.error(message);
		}

		@Override
		public void cancel() {
			if(activity != null) {
				activity.finish();
				activity = null;
			}
			super.cancel();
		}
	}

	public static class PaymentDeviceActivity extends Activity {

		public static final int PAYMENT_RESULT = 5568;
		public static final String PAYMENT_OPERATION = "paymentOperation";
		public static final String MONTANT_C3 = "montantC3";
		public static final String CURRENCY = "currency";
		public static final String TICKET_ID = "ticketID";

		protected PaymentDeviceOutter device;

		/**
		 * The operation is passed by enum name and read back with valueOf. The currency is passed
		 * as a Serializable extra, matching getSerializableExtra in onCreate.
		 */
		public static void open(Activity activity, String uuid, PayCodes.PaymentOperation paymentOperation, long montantC3, Currency currency, String ticketID) {
			Intent intent = new Intent(activity, PaymentDeviceActivity.class);
			intent.putExtra("uuid_lm", uuid);
			intent.putExtra(PAYMENT_OPERATION, paymentOperation.name());
			intent.putExtra(MONTANT_C3, montantC3);
			intent.putExtra(CURRENCY, currency);
			intent.putExtra(TICKET_ID, ticketID);
			activity.startActivityForResult(intent, PAYMENT_RESULT);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// The window takes neither focus nor touches, so input goes to the windows behind it
			// while the payment runs.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

			super.onCreate(savedInstanceState);
			Intent intent = getIntent();
			// valueOf throws if the extra is missing or is not a constant name, so onCreate fails
			// before any device lookup.
			PayCodes.PaymentOperation paymentOperation = PayCodes.PaymentOperation.valueOf(intent.getStringExtra(PAYMENT_OPERATION));
			// An absent amount reads as 0.
			long montantC3 = intent.getLongExtra(MONTANT_C3, 0);
			Currency currency = (Currency) intent.getSerializableExtra(CURRENCY);
			String ticketID = intent.getStringExtra(TICKET_ID);
			String handlerUUID = intent.getStringExtra("uuid_lm");

			// If no device is registered under this UUID, the failure is logged and the
			// activity is finished.
			device = (PaymentDeviceOutter) RCTpe.getByUUID(handlerUUID);
			if(this.device != null) {
				this.device.startActivity(this, paymentOperation, montantC3, currency, ticketID);
			} else {
				Log_Dev.e(getClass(), "onCreate", "Device introuvable pour l'uuid "+handlerUUID);
				finish();
			}
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			Log_Dev.i(getClass(), "onActivityResult", "");
			super.onActivityResult(requestCode, resultCode, data);
			// Runs after super, so the device sees the result only after the framework's own
			// handling.
			onResult(requestCode, resultCode, data);
		}

		@Override
		protected void onResume() {
			Log_Dev.i(getClass(), "onResume", "");
			super.onResume();
		}

		@Override
		protected void onStop() {
			Log_Dev.i(getClass(), "onStop", "");
			super.onStop();
		}

		@Override
		protected void onRestart() {
			Log_Dev.i(getClass(), "onRestart", "");
			if(this.device != null) {
				this.device.onRestart(this);
			}
			super.onRestart();
		}

		private void onResult(int requestCode, int resultCode, Intent data){
			// Results are forwarded even without data. The device is released after any result, so later
			// restarts are no longer forwarded.
			if(this.device != null) {
				this.device.onActivityResult(requestCode, resultCode,  data);
			}

			this.device = null;
		}
	}

}
