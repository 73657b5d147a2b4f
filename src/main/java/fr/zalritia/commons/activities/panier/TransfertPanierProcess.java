/*
 * Transfers the current sale to the back office and then closes it locally. start refuses a
 * document that is not a sale, a profile that is not an LMB one, a missing favourite printer or
 * recorded payments, then asks the user to confirm. On yes, automatic marketing animations are
 * applied, the sale is posted to the panier API, and on a 201 answer the ticket with its transfer
 * code is printed and the sale abandoned, which clears the current document. A 409 answer only
 * shows a toast; the other outcomes are reported through OnTransferPanierListener.
 */
package fr.zalritia.commons.activities.panier;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.process.EasyPrintingProcess;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.LMBHttpRequestNew;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.core.json.parcelable.JSONObjectParcelable;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.animationMarketing.AnimationMarketing;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.printer.utils.DocQueueBuilder;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.process.animationMarketing.AMApplicationListener;
import fr.zalritia.core.process.animationMarketing.AMApplicationResult;
import fr.zalritia.core.process.animationMarketing.AMApplicationResume;
import fr.zalritia.core.process.animationMarketing.ApplyAMProcess;
import fr.zalritia.core.process.animationMarketing.CheckAnimationMarketingAuto;
import fr.zalritia.core.process.document.DocCancellationProcess;
import fr.zalritia.core.profile.ProfileHolder;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TransfertPanierProcess {
	
	/**
	 * Keys of the JSON body posted to the API; both references carry the same transfer code.
	 */
	static final String REFERENCE_1 = "reference1";
	static final String REFERENCE_2 = "reference2";
	static final String DATA_JSON = "data";

	private Activity activity;
	private OnTransferPanierListener onTransferPanierListener;
	private LMDocument document;
	/**
	 * Created in resumeAnimationMarketing; each outcome of sendTransfertByAPI dismisses it.
	 */
	private LMBSVProgressHUD lmbsvProgressHUD;

	public TransfertPanierProcess(Activity activity, LMDocument document, OnTransferPanierListener onTransferPanierListener) {
		this.activity = activity;
		this.onTransferPanierListener = onTransferPanierListener;
		this.document = document;
	}

	public void start() {
		if (!document.isVente()) {
			onTransferPanierListener.onFailed(activity.getResources().getString(R.string.not_a_vent));
			return;
		}

		if (!ProfileHolder.isActiveProfileLMB()) {
			onTransferPanierListener.onFailed(activity.getResources().getString(R.string.cnnect_to_back_office));
			return;
		}

		if (LMBPrinterUtils.getFavoriPrinter() == null) {
			onTransferPanierListener.onFailed(CommonsCore.getResourceString(activity, R.string.no_printer));
			return;
		}

		// This is the only refusal that sets the showPopup flag.
		if (!document.getReglements().isEmpty()) {
			onTransferPanierListener.onFailed(activity.getResources().getString(R.string.annuler_rembourser_reglement_tranfert), true);
			return;
		}

		YesNoPopupNice yesNoPopup = new YesNoPopupNice(activity.getResources().getString(R.string.voulez_vous_transferer));
		// Not cancellable, so the dialog closes only through a yes or a no answer.
		yesNoPopup.setCancellable(false);
		yesNoPopup.setOnValidateListener(transfert_valid -> {
			Log_User.logClick(Log_User.Element.TRANSFERT_PANIER_VALIDATE_TRANSFERT, transfert_valid, document.getLmUuid());
			if (transfert_valid) {
				resumeAnimationMarketing();
			} else {
				onTransferPanierListener.onAbort();
			}
		});
		yesNoPopup.show(activity);
	}

	private void resumeAnimationMarketing() {
		lmbsvProgressHUD = new LMBSVProgressHUD(activity, activity.getResources().getString(R.string.transfert_panier_loading));
		lmbsvProgressHUD.showInView();
		LMBVente vente = (LMBVente) document;
		// The sale is posted only once ApplyAMProcess calls onDone, whatever its result, so
		// automatic animations are applied before the transfer.
		ApplyAMProcess amApplyProcess = new ApplyAMProcess(vente, AnimationMarketing.ActivationMode.auto, null, new AMApplicationResume(), new AMApplicationListener(11L) {
			@Override
			public void onDone(AMApplicationResult result) {
				sendTransfertByAPI(vente);
			}
		});
		// Runs on the shared marketing executor rather than the default AsyncTask one.
		amApplyProcess.executeOnExecutor(CheckAnimationMarketingAuto.AM_EXECUTOR);
	}

	private void sendTransfertByAPI(LMBVente vente) {
		try {
			httpResponseListenerNew httpResponseListener = new httpResponseListenerNew() {
				@Override
				public void onFailed(int code, String message) {
					Log_Dev.vente.w(TransfertPanierProcess.class, "sendTransfertByAPI.onFailed", "Echec de transfert du panier : code : " + code + " message + " + message);
					lmbsvProgressHUD.dismiss();
					onTransferPanierListener.onFailed(activity.getString(R.string.echec_transfert_code_message, code, message));
				}

				@Override
				public void onSuccess(HttpResponseNew response) {
					int code = response.code;
					JSONObject body = response.body;

					Log_Dev.vente.i(TransfertPanierProcess.class, "sendTransfertByAPI", "Succès de la vente envoyé à LMB : " + code + " body : " + body);
					lmbsvProgressHUD.dismiss();

					// A 409 means the basket was already sent: the sale is kept and only a toast
					// is shown, with no listener call.
					if (code == 409) {
						Toast.makeText(activity, R.string.panier_deja_envoye, Toast.LENGTH_LONG).show();
					} else {
						finishTransfert();
					}
				}
			};

			JSONObject sendJson = getJsonToSend(vente);
			LMBHttpRequestNew lmbHttpRequestNew = new LMBHttpRequestNew(ProfileHolder.getInstance().getActiveProfile(), ApiUtil.PrefixApi.WS, ApiUtil.APIs.ROVERCASH_PANIER.toString(), httpResponseListener);
			lmbHttpRequestNew.addAcceptedSuccessCode(201, 409);//201 = ok ; 409 = déjà envoyé
			lmbHttpRequestNew.executePost(sendJson.toString(), false);
			Log_Dev.vente.i(TransfertPanierProcess.class, "sendTransfertByAPI", "Envoi de la vente à LMB : " + sendJson.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			lmbsvProgressHUD.dismiss();
			onTransferPanierListener.onFailed(activity.getResources().getString(R.string.error));
		}
	}

	private void finishTransfert() {
		// Printing is queued first, then the sale is abandoned; the current document is cleared
		// and success reported only when the abandon ends.
		printTicket(activity);
		Panier.abandonVente(activity, document, null, true, new DocCancellationProcess.CancellationListener() {
			@Override
			public void onDocHasReglements() {
			}

			@Override
			public void onEnd(long doc_id) {
				DocHolder.getInstance().clearCurrentDoc();
				onTransferPanierListener.onSuccess();
			}
		});
	}

	private JSONObject getJsonToSend(LMBVente vente) throws JSONException {
		// The same reference fills both reference fields and is also printed as the barcode in
		// printTicket.
		String transfertCode = vente.getReferenceForTransfert();

		JSONObject payload = new JSONObjectParcelable();
		payload.put(REFERENCE_1, transfertCode);
		payload.put(REFERENCE_2, transfertCode);

		JSONObject data = new JSONObject();
		// Each sale parameter is copied as-is under data, and client_uuid_lm is put after them, so
		// it replaces a parameter of the same name; with no client it is an empty string.
		Map<String, Object> params = vente.getParams();
		if (!params.isEmpty()) {
			for (String key : params.keySet()) {
				data.put(key, params.get(key));
			}
		}

		Client client = vente.getClient();
		data.put("client_uuid_lm", client != null ? client.getLmUuid() : "");
		payload.put(DATA_JSON, data);
		Log_Dev.vente.i(TransfertPanierProcess.class, "getJsonToSend", data.toString());

		return payload;
	}

	private void printTicket(Activity activity) {
		// Without a favourite printer the failure is reported and nothing is queued.
		if (LMBPrinterUtils.getFavoriPrinter() == null) {
			onTransferPanierListener.onFailed(activity.getString(R.string.pas_imprimante));
			return;
		}

		//Ajout du code de transfert dans les informations envoyées à l'imprimante
		String transfertCode = document.getReferenceForTransfert();
		// The document is loaded again by its class and key, and the barcode data is set on that
		// loaded object before it is queued for printing.
		LMDocument ventePrint = (LMDocument) UIFront.getById(document.getClass(), document.getKeyValue());
		ventePrint.setData("code_barre", transfertCode);
		DocQueueBuilder.getInstance().queue(ventePrint, 1, true);

		EasyPrintingProcess.printQueue(new EasyPrintingProcess.OrderSendListener() {
			@Override
			public Context getContext() {
				return activity;
			}

			@Override
			public void orderSend() {
				// Toasts are posted through runOnUiThread so they show on the UI thread whatever
				// thread calls back.
				activity.runOnUiThread(() -> RCToast.makeText(activity, activity.getResources().getString(R.string.print_loading), Toast.LENGTH_SHORT));
			}

			@Override
			public void noPrinter() {
				activity.runOnUiThread(() -> Toast.makeText(activity, activity.getResources().getString(R.string.printer_not_connected), Toast.LENGTH_SHORT).show());
			}

			@Override
			public void onDone() {
			}

			@Override
			public void onFailed() {
			}
		});
	}

	public interface OnTransferPanierListener {
		void onSuccess();

		void onAbort();

		/**
		 * The single-argument form means no popup.
		 */
		default void onFailed(String message) {
			onFailed(message, false);
		}

		void onFailed(String message, boolean showPopup);
	}
}
