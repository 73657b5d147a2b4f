/*
 * Validates a delivery note. `start` accepts only non-empty delivery documents linked to a client,
 * and shows a warning popup when no client is set. The process then optionally collects a
 * signature, and afterwards validates, saves and sends the document and clears the current
 * document. A progress overlay is shown for 500 ms before a toast and `onEnd`.
 */
package fr.zalritia.commons.process;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.popup.communication.SignaturePopup;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.model.document.LMBBlc;
import fr.zalritia.core.model.document.LMDocument;

public class LivraisonBlcProcess {

	private Activity activity;
	private LMBBlc bonLivraison;
	private Runnable onEnd;

	public static void start(Activity activity, LMDocument doc, Runnable onEnd){
		// Null, empty or non-delivery documents are ignored silently, and `onEnd` is not called
		// for them.
		if(doc != null && !doc.isEmpty() && doc.isBonLivraison()) {
			// Without a client id above 0 only the warning is shown and `onEnd` never runs.
			if (doc.getIdClient() > 0) {
				new LivraisonBlcProcess(activity, (LMBBlc) doc, onEnd);
			} else {
				new MessagePopupNice(CommonsCore.getResourceString(activity, R.string.warning_association_client_blc), CommonsCore.getResourceString(activity, R.string.warning)).show(activity);
			}
		}
	}

	private LivraisonBlcProcess(Activity activity, LMBBlc bonLivraison, Runnable onEnd){
		this.activity = activity;
		this.bonLivraison = bonLivraison;
		this.onEnd = onEnd;

		// `start` is posted to the main looper so its popups are shown on the UI thread whatever
		// thread created the process.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				start();
			}
		});

	}

	private void start(){
		// The signature step is controlled by a config variable; when enabled, the bitmap is
		// attached under the "signature_base64" key before validation.
		if(RoverCashVariableInstance.DEMANDER_SIGNATURE_BLC.get()){
			new SignaturePopup(new SignaturePopup.OnSignatureValidated() {
				@Override public void onSignatureValidated(Bitmap signature) {
					bonLivraison.attachSignature(signature, "signature_base64");
					onEndSignature();
				}
			}).show(activity);
				} else {
			onEndSignature();
		}
	}

	private void onEndSignature(){
            // The document is marked validated before it is saved and sent.
            bonLivraison.setValidated();
			bonLivraison.saveAndSend();
			DocHolder.getInstance().clearCurrentDoc();
			final LMBSVProgressHUD loading = new LMBSVProgressHUD(activity).showInView();
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					loading.dismiss();
					RCToast.makeText(activity, CommonsCore.getResourceString(activity, R.string.bon_livraison_traite));
					onEnd.run();
				}
			}, 500);
	}
}
