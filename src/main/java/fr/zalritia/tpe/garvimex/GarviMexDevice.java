/*
 * Runs cashless debits, credits and balance reads through a see-through Activity that waits for a
 * card to be presented. startExecuteTransaction and getSolde pass their parameters as Intent
 * extras and hand the device's handler to GarviMexActivity through a static field before starting
 * it. onResume stores itself in that handler, initialises the SDK on a worker thread and calls
 * execute, which enables NFC and registers a callback that runs when a card is read. The callback
 * reports through the handler's success or error, and both of those finish the Activity through
 * the handler's stop.
 */
package fr.zalritia.tpe.garvimex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import fr.zalritia.tpe.Connection;
import fr.zalritia.tpe.Currency;
import fr.zalritia.tpe.PayCodes;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.PaymentDeviceType;
import fr.zalritia.tpe.R;
import fr.zalritia.tpe.TpeHandler;
import fr.zalritia.tpe.operationResult.OperationListener;
import fr.zalritia.tpe.utils.Utils;
import fr.zalritia.tpe.utils.logging.Log_Dev;

import io.garvimex.android.sdk.CommitInfo;
import io.garvimex.android.sdk.exceptions.SDKException;

public class GarviMexDevice extends PaymentDevice {

	/**
	 * Key under which a balance read adds the balance to the handler's result extras, as the text
	 * of a double.
	 */
	public static final String SOLDE = "solde";

	/**
	 * Error codes from SDKException.getError() that have their own message; any other code gets
	 * the generic error text in getPITMessageException.
	 */
	private static class ErrorCodes {
		static final int AUTH_FAILED = 0xC8;
		static final int NFC_NOT_SUPPORTED = 0x64;
		static final int NFC_DISABLED = 0x65;
		static final int UNABLE_TO_READ = 0x66;
		static final int INVALID_TOKEN = 0xCA;
		static final int RETRY_NEEDED = 0x67;
		static final int UNAUTHORIZED = 0xCB;
	}

	public GarviMexDevice() {
		super(PaymentDeviceType.GARVIMEX);
	}

	@Override
	protected TpeHandler createHandler() {
		return new GarviMexHandler();
	}

	@Override
	protected void createConnection() {
		connection = new Connection.ConnectionDirect();
	}

	/**
	 *
	 * @param activity   Activité courante
	 * @param operation  Opération
	 * @param amount     Montant
	 * @param currency   Devise
	 * @param transactId ID de la transaction
	 * @param data       Extras de la transaction
	 */
	@Override
	protected void startExecuteTransaction(Activity activity, PayCodes.PaymentOperation operation, long amount, Currency currency, String transactId, String uintid, Extra[] data) {
		// execute reads these extras back; the presence of "paymentOperation" is what separates a
		// transaction from a balance read.
		Intent intent = new Intent(activity, GarviMexActivity.class);
		intent.putExtra("paymentOperation", operation.name());
		intent.putExtra("montantC3", amount);
		intent.putExtra("ticketID", transactId);
		// This must be set before startActivity, because onResume finishes at once when the static
		// handler is null.
		GarviMexActivity.handler = getHandler();
		activity.startActivity(intent);
	}

	public void getSolde(Activity activity, TpeHandler.UITpeListener uiTpeL, OperationListener operationListener) {
		// No extras are put on this Intent, so execute finds no "paymentOperation" and takes the
		// balance-read path.
		getHandler().set(operationListener, new Operation());
		getHandler().setListener(uiTpeL);
		GarviMexActivity.handler = getHandler();
		activity.startActivity(new Intent(activity, GarviMexActivity.class));
	}

	@Override
	public void tryStopTransaction(Runnable r) {
		// disconnectSDKService throws IllegalArgumentException when the handler has no Activity or
		// the SDK was never initialised; that case is only logged, and the cancellation still goes
		// ahead.
		try {
			LMGarviMexSDK.disconnectSDKService(getHandler().activity);
		} catch (IllegalArgumentException e) {
			Log_Dev.w(GarviMexDevice.class, "tryStopTransaction", "SDK non connecté : " + e.getMessage());
		}
		// After 1000 ms the cancellation is reported as an error, and the handler's error override
		// also finishes the Activity.
		getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				getHandler().error("Transaction annulée");
			}
		}, 1000);
	}

	public void stop() {
		getHandler().stop();
	}

	@Override
	public GarviMexHandler getHandler() {
		return (GarviMexHandler) super.getHandler();
	}
// ------ Messages d'erreur ------

	public static String getPITMessageException(Context context, SDKException e) {
		// Turns an SDK error code into a localized message for the user; unknown codes are logged
		// with their value and mapped to the generic error string.
		switch (e.getError()){
			case ErrorCodes.AUTH_FAILED:
				return Utils.getString(context, R.string.garvimex_error_200);

			case ErrorCodes.NFC_NOT_SUPPORTED:
				return Utils.getString(context, R.string.garvimex_error_100);

			case ErrorCodes.NFC_DISABLED:
				return Utils.getString(context, R.string.garvimex_error_101);

			case ErrorCodes.UNABLE_TO_READ:
				return Utils.getString(context, R.string.garvimex_error_102);

			case ErrorCodes.INVALID_TOKEN:
				return Utils.getString(context, R.string.garvimex_error_202);

			case ErrorCodes.UNAUTHORIZED:
				return Utils.getString(context, R.string.garvimex_error_203);

			case ErrorCodes.RETRY_NEEDED:
				return Utils.getString(context, R.string.garvimex_error_103);

			default: {
				Log_Dev.w(GarviMexDevice.class, "getPITMessageException", "Error code : "+e.getError());
				return Utils.getString(context, R.string.error_occur);
			}
		}
	}

	@Override
	public boolean canStopTransaction(){
		return true;
	}

	@Override
	public boolean hasCashless() {
		return true;
	}

	/**
	 * activity is set by GarviMexActivity.onResume and cleared by stop, so it is non-null only
	 * while a payment screen is open.
	 */
	private static class GarviMexHandler extends TpeHandler {
		private Activity activity;

		public GarviMexHandler() {
		}

		@Override
		public void success(Operation.TypeSuccess type) {
			// Both outcomes close the Activity: success closes it before notifying the listeners,
			// and error notifies them first.
			stop();
			super.success(type);
		}

		@Override
		public void error(String msg) {
			super.error(msg);
			stop();
		}

		private void stop() {
			// The stack trace is built only when debug logging is on; it records which path closed
			// the screen.
			String trace = Log_Dev.d() ? Utils.logStackTrace() : "";
			Log_Dev.i(GarviMexHandler.class, "stop", trace);

			// Because activity is nulled after finish, a second stop does nothing, for example the
			// delayed cancellation error arriving after a success.
			if (activity != null) {
				activity.finish();
				activity = null;
			}
		}

	}

	public static class GarviMexActivity extends Activity {
		private LMGarviMexSDK garviMexSDK;
		/**
		 * Shared with GarviMexDevice, which sets it before starting this Activity; finish clears
		 * it.
		 */
		private static GarviMexHandler handler;

		public GarviMexActivity() {
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// These flags make the window neither focusable nor touchable, so input reaches the
			// windows behind it while it waits for a card.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
			super.onCreate(savedInstanceState);
		}

		@Override
		protected void onResume() {
			super.onResume();
			// A null handler means no operation was handed over, for example on a resume after
			// finish, so the screen closes.
			if (handler != null) {
				handler.activity = this;
				// init may block until the SDK service is bound, so it runs off the main thread;
				// execute then also runs on this worker thread.
				Utils.ThreadUtils.createAndStart(GarviMexActivity.class, "onResume", () -> {
					garviMexSDK = LMGarviMexSDK.init(GarviMexActivity.this);
					execute();

				});
			} else {
				finish();
			}
		}

		private void execute() {
			Intent i = getIntent();
			final PayCodes.PaymentOperation paymentOperation;
			final String ticketID;
			long montant;
			// Without the extra this is a balance read: montant is -1 and ticketID is null, and
			// that path uses neither.
			if (i.hasExtra("paymentOperation")) {
				paymentOperation = PayCodes.PaymentOperation.valueOf(i.getStringExtra("paymentOperation"));
				montant = i.getLongExtra("montantC3", 0);
				ticketID = i.getStringExtra("ticketID");
			} else {
				paymentOperation = null;
				montant = -1;
				ticketID = null;
			}
			// Copied into a final local so the callback lambda below can capture it.
			final long montantC3 = montant;

			try {
				if (garviMexSDK.isConnected()) {
					handler.displayMessage(R.string.garvimex_popup_show_card);
					garviMexSDK.enableNfc(this);

					// Called when the SDK registers a card, either from an NFC tag or from a USB
					// reader broadcast. NFC is switched off first, so only one card is handled per
					// operation.
					garviMexSDK.setCashlessCallback(cashlessToken -> {
						try {
							garviMexSDK.disableNfc(GarviMexActivity.this);

							if (paymentOperation == null) {
								// The balance comes back as a double and is stored as text, so
								// 12.5 becomes "12.5".
								double solde = cashlessToken.getInfo().getBalance();
								handler.getResult().addExtra(SOLDE, String.valueOf(solde));

								handler.success(Operation.TypeSuccess.TRANSACTION);
							} else {
								boolean res;
								// Any operation other than DEBIT is run as a credit.
								if (paymentOperation == PayCodes.PaymentOperation.DEBIT) {
									res = cashlessToken.debit(montantC3);
								} else {
									res = cashlessToken.credit(montantC3);
								}
								if (res) {
									handler.displayMessage(R.string.garvimex_popup_save_operation);

									// Commit ties the operation to the ticket ID; on failure, the
									// commit info is logged and the token is asked whether it may
									// be retried.
									if (cashlessToken.commit(ticketID)) {
										handler.success(Operation.TypeSuccess.TRANSACTION);
									} else {
										handler.displayMessage(R.string.garvimex_popup_error_commit);
										CommitInfo commitResult = cashlessToken.getCommitInfo();
										boolean tryRetry = cashlessToken.hasRetry();
										String result = String.valueOf(commitResult);
										Log_Dev.w(GarviMexActivity.class, "execute.onCashlessTag.commit", "Result false " + result);
										// After 1000 ms there is one retry, only if hasRetry was
										// true; a successful retry counts as a success, and
										// anything else reports the retry-commit error.
										handler.postDelayed(() -> {

											if (tryRetry && cashlessToken.retry()) {
												handler.success(Operation.TypeSuccess.TRANSACTION);
											} else {
												handler.error(Utils.getString(handler.getContext(), R.string.garvimex_popup_error_retry_commit));
											}
										}, 1000);
									}
								} else {
									if (paymentOperation == PayCodes.PaymentOperation.DEBIT) {
										// A refused debit is explained as insufficient funds only
										// when the amount exceeds the balance; with montant 500
										// and a balance of 300.0 this gives no_solde, while with a
										// balance of 800.0 it gives the generic error.
										if (montantC3 > cashlessToken.getInfo().getBalance()) {
											handler.error(Utils.getString(handler.getContext(), R.string.garvimex_popup_no_solde));
										} else {
											Log_Dev.w(GarviMexActivity.class, "execute.onCashlessTag", "Result false");
											handler.error(Utils.getString(handler.getContext(), R.string.error_occur));
										}
									} else {
										Log_Dev.w(GarviMexActivity.class, "execute.onCashlessTag", "Result false");
										handler.error(Utils.getString(handler.getContext(), R.string.error_occur));
									}
								}
							}
						} catch (SDKException e) {
							String message = e.getMessage();
							Log_Dev.e(GarviMexActivity.class, "execute.onCashlessTag", "SDKException : " + message);
							handler.error(getPITMessageException(handler.getContext(), e));
						} catch (Exception e) {
							String message = e.getMessage();
							Log_Dev.e(GarviMexActivity.class, "execute.onCashlessTag", "Exception : " + message);
							handler.error(Utils.getString(handler.getContext(), R.string.error_occur));
						}
					});
				} else {
					handler.error("Impossible de se connecter.");
				}

			} catch (SDKException e) {
				String message = e.getMessage();
				Log_Dev.e(GarviMexActivity.class, "execute", "SDKException : " + message);
				handler.error(getPITMessageException(handler.getContext(), e));
			} catch (Exception e) {
				String message = e.getMessage();
				Log_Dev.e(GarviMexActivity.class, "execute", "Exception : " + message);
				handler.error(Utils.getString(handler.getContext(), R.string.error_occur));
			}
		}

		@Override
		protected void onNewIntent(Intent intent) {
			Log_Dev.i(GarviMexActivity.class, "onNewIntent");
			super.onNewIntent(intent);
			setIntent(intent);
			if (intent != null) {
				try {
					if (!garviMexSDK.parseIntent(intent)) {
						handler.error("Impossible de se connecter.");
					} else {
						Log_Dev.i(GarviMexActivity.class, "onNewIntent", "Connexion ok");
					}
				} catch (SDKException e) {
					Log_Dev.e(GarviMexActivity.class, "onNewIntent", e.toString());
					if(handler != null){
						handler.error(getPITMessageException(handler.getContext(), e));
					} else {
						Log_Dev.e(GarviMexActivity.class, "onNewIntent", "handler null");
					}
				} catch (Exception e) {
					Log_Dev.e(GarviMexActivity.class, "onNewIntent", e.toString());
					if(handler != null){
						handler.error(Utils.getString(handler.getContext(), R.string.error_occur));
					} else {
						Log_Dev.e(GarviMexActivity.class, "onNewIntent", "handler null");
					}
				}
			} else {
				Log_Dev.e(GarviMexActivity.class, "onNewIntent", "intent null");
			}
		}

		@Override
		public void finish() {
			String trace = Log_Dev.d() ? Utils.logStackTrace() : "";
			Log_Dev.i(GarviMexActivity.class, "finish", trace);
			// Clearing the static handler makes a later onResume without a fresh hand-off close
			// immediately.
			handler = null;
			super.finish();
		}

	}
}
