/*
 * Base of every Alma call: the URL comes from the configuration with the /v1 prefix, 201 counts as
 * success, and the merchant key is added as a header at each build. AlmaResult maps failing codes
 * to messages. AlmaPaymentProcess runs a payment as a sequence of calls: create, send the SMS,
 * poll the state until it is paid or failed, with a cancel possible at any step. It keeps the
 * payment and its cancel flags between those asynchronous callbacks.
 */
package fr.zalritia.core.marketPlace.payment.alma;

import android.content.Context;

import fr.zalritia.core.R;
import fr.zalritia.core.internet.httpRequest.HttpRequestNew;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.marketPlace.payment.EcheancesPaymentProcess;
import fr.zalritia.core.marketPlace.payment.EcheancesRequest;
import fr.zalritia.core.marketPlace.payment.EcheancesResult;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * Requêtes à l'api Alma (paiement en plusieurs fois), authentifiées par la clé du marchand.
 */
public abstract class AlmaHttpRequest<LISTENER extends EcheancesResult.EcheancesListener> extends HttpRequestNew implements EcheancesRequest<LISTENER> {

	protected final AlmaConfig config;

	public AlmaHttpRequest(AlmaConfig config, String api) {
		super(config.getURL(), "/v1", api);
		this.config = config;
		// Creation calls answer with 201, which must count as a success.
		addAcceptedSuccessCode(201);
		responseInBackground();
	}

	@Override
	protected void buildRequest() {
		// The header is added before the request is built so that it is part of it, in the form
		// "Alma-Auth <key>".
		addHeader("Authorization", "Alma-Auth " + config.getApiKey());
		super.buildRequest();
	}

	@Override
	public abstract void execute(LISTENER listener);

	@Override
	public EcheancesResult createEcheancesResult(int code, Object json, boolean success) {
		return new AlmaResult(code, json, success);
	}

	public static class AlmaResult extends EcheancesResult {
		public AlmaResult(int code, Object content, boolean success) {
			super(Log_Dev.alma, code, content, success);
		}

		@Override
		public String getTranslatedError(Context context) {
			// 401 and 403 report the server as unreachable, 500 and up report a failed creation,
			// and any other code gives null so the caller chooses its own message.
			if (code == 401 || code == 403) {
				return context.getString(R.string.error_server_inaccessible);
			}
			if (code >= 500) {
				return context.getString(R.string.alma_payment_creation_failed);
			}
			return null;
		}
	}

	public interface AlmaPaymentProcessListener {
		void onSendSms();

		void onSmsSent();

		void onSmsFail(AlmaPaymentRequest.AlmaPaymentResult payment);

		void onPaid(AlmaPaymentRequest.AlmaPaymentResult result);

		void onFailed(AlmaPaymentRequest.AlmaPaymentResult result);

		void onCancelled();

		void onErrorCreate(AlmaResult result, int string);

		void onErrorCancel(int string);
	}

	/**
	 * Un paiement Alma : création, envoi du lien par SMS au client, puis relecture de son état
	 * jusqu'à ce qu'il soit payé ou en échec. Il peut être annulé à tout moment.
	 */
	public static class AlmaPaymentProcess extends EcheancesPaymentProcess {

		private final int nbEcheances;
		private AlmaPaymentProcessListener listener;
		private AlmaPaymentRequest.AlmaPaymentResult payment;
		/**
		 * Set when a poll round stops because a cancel was asked, so that a failed cancel knows it
		 * has to restart polling.
		 */
		private boolean pollingStopped;

		public AlmaPaymentProcess(AlmaConfig config, BigDecimal amount, Client client, int nbEcheances, LMDocument document) {
			super(config, amount, client, document);
			this.nbEcheances = nbEcheances;
		}

		/**
		 * Must come first: every later callback uses the listener stored here.
		 */
		public void start(AlmaPaymentProcessListener listener) {
			this.listener = listener;
			create();
		}

		/** Recommence après un échec de création. */
		public void retry() {
			// Clears the cancel and polling flags inherited or kept from the previous attempt, so
			// a former cancel cannot stop the new payment.
			toCancel = cancelling = cancelled = pollingStopped = false;
			create();
		}

		private void create() {
			new AlmaPaymentRequest((AlmaConfig) config, client, amount, document, nbEcheances).execute(result -> {
				if (!result.success) {
					listener.onErrorCreate(result, R.string.alma_payment_creation_failed);
					return;
				}
				payment = result;
				// If cancel() came while creation was still running, it reported onErrorCancel
				// because there was no payment yet, but it left toCancel set. The cancel is
				// therefore sent here instead of the SMS.
				if (toCancel) {
					startCancel();
					return;
				}
				sendSms();
			});
		}

		private void sendSms() {
			listener.onSendSms();
			new AlmaSmsRequest((AlmaConfig) config, payment.id).execute(result -> {
				if (result.success) {
					listener.onSmsSent();
				} else {
					listener.onSmsFail(payment);
				}
				// Polling starts 5 seconds later, whether or not the SMS was sent.
				poll(5);
			});
		}

		/**
		 * Each round sleeps on its own thread, then reads the state. "paid" ends in onPaid and
		 * "failed" in onFailed. Any other state, or a failed read, schedules the next round after
		 * getLoopDelay() seconds.
		 */
		private void poll(final int seconds) {
			if (toCancel || cancelled) {
				pollingStopped = true;
				return;
			}
			Utils.ThreadUtils.createAndStart(AlmaPaymentProcess.class, "poll", () -> {
				Utils.sleep(seconds * 1000);
				new AlmaPaymentRequest.AlmaStatusRequest((AlmaConfig) config, payment.id).execute(result -> {
					// Checked again because a cancel may have come during the sleep or the
					// request.
					if (cancelled || toCancel) {
						pollingStopped = true;
						return;
					}
					if (result.success && result.isPaid()) {
						listener.onPaid(result);
					} else if (result.success && result.isFailed()) {
						listener.onFailed(result);
					} else {
						poll(config.getLoopDelay());
					}
				});
			});
		}

		public void cancel() {
			toCancel = true;
			startCancel();
		}

		private void startCancel() {
			if (payment == null) {
				listener.onErrorCancel(R.string.alma_payment_cancellation_failed);
				return;
			}
			// Keeps a second cancel() from sending another cancel request while one is in flight.
			if (cancelling) {
				return;
			}
			cancelling = true;
			new AlmaPaymentRequest.AlmaCancelRequest((AlmaConfig) config, payment.id).execute(result -> {
				// Both flags are cleared whatever the outcome, so a later cancel() can try again.
				cancelling = toCancel = false;
				if (result.success) {
					cancelled = true;
					listener.onCancelled();
				} else {
					listener.onErrorCancel(R.string.alma_payment_cancellation_failed);
					// Polling restarts only if it had stopped for this cancel. If it is still
					// running, it is not started twice.
					if (pollingStopped) {
						pollingStopped = false;
						poll(config.getLoopDelay());
					}
				}
			});
		}
	}

	/** Envoi au client, par SMS, du lien de paiement. */
	static class AlmaSmsRequest extends AlmaHttpRequest<EcheancesResult.EcheancesListener<AlmaResult>> {
		AlmaSmsRequest(AlmaConfig config, String paymentId) {
			super(config, "/payments/" + paymentId + "/send-sms");
		}

		@Override
		public void execute(EcheancesResult.EcheancesListener<AlmaResult> listener) {
			setResponseListener(getListener(listener));
			// The SMS call posts an empty JSON object.
			executePost(new JSONObject().toString());
		}
	}
}
