/*
 * Makes work on the current sale wait for an open cash terminal, and attaches or detaches the
 * client of the current document. Both client methods pass their work to initListener. When
 * TerminalCaisseHolder reports the terminal open, it runs that work at once. Otherwise it only
 * shows a yes/no popup offering to open the terminal, and the work is not run. The current
 * document is shared through the DocHolder singleton. Results come back through the
 * SelectClientListener or RemoveClientListener callbacks, often only after a popup is closed.
 */
package fr.zalritia.commons.utils;

import android.app.Activity;
import android.content.Context;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.caisse.activity.Caisse;
import fr.zalritia.commons.activities.panier.Panier;
import fr.zalritia.commons.activities.panier.PanierOptionsManager;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.process.amProcess.AMInterraction.AMPopupsManager;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.animationMarketing.AnimationMarketing;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.printer.LMBDisplayerManager;
import fr.zalritia.core.process.animationMarketing.AMApplicationListener;
import fr.zalritia.core.process.animationMarketing.AMApplicationResult;
import fr.zalritia.core.process.animationMarketing.CheckAnimationMarketingAuto;
import fr.zalritia.core.process.document.DocCancellationProcess;
import fr.zalritia.tpe.utils.Utils;

public class ListenerUtils {

	/**
	 * Runs the runnable synchronously on the calling thread when the terminal is open. Otherwise
	 * the runnable is dropped, so callers get no callback at all on that path.
	 */
	public static void initListener(final Context context, final Runnable runnable){
		if(TerminalCaisseHolder.getInstance().isTerminalOpen()){
			runnable.run();
			return;
		}
		// The popup text comes from resources: the "not opened" message is the body and the
		// warning string is the title.
		YesNoPopupNice popup = new YesNoPopupNice(context.getResources().getString(R.string.caisse_not_opened), CommonsCore.getResourceString(context, R.string.warning));
		popup.setYesButtonText(context.getResources().getString(R.string.caisse_to_open));
		popup.setNoButtonText(context.getResources().getString(R.string.back));
		popup.setElementForValidate(Log_User.Element.POPUP_OUVRIR_CAISSE_CHOIX);
		popup.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
			@Override
			public void onPopupValidated(boolean value) {
				// A "no" answer does nothing more, so the caller's action is simply abandoned.
				if(value){
					//On peut ouvrir la caisse
					Caisse.open(context);
				}
			}
		});
		popup.show(context);
	}

	/**
	 * Sets the client on the current document. On success it runs the automatic
	 * marketing-animation check for the contact trigger before reporting success. On failure it
	 * shows the reason and reports the error.
	 */
	public static void setClientForCurrentVente(final Activity activity, final Client client, final SelectClientListener listener){
		// The stack trace is built only when client info logging is enabled, which avoids that
		// cost otherwise.
		if(Log_Dev.client.i()){
			Log_Dev.client.i(ListenerUtils.class, "setClientForCurrentVente", String.valueOf(client)+"\n"+Utils.getLogStack());
		}
		initListener(activity, new Runnable() {
			@Override
			public void run() {

				// The result enum carries a messageID, which the failure branch uses to show why
				// the client was refused.
				LMDocument.ResultSetClient result = DocHolder.getInstance().setCurrentClient(client);
				if(result == LMDocument.ResultSetClient.SUCCESS){
					CheckAnimationMarketingAuto.getInstance().checkAMs(AnimationMarketing.Declencheur.contact, "ListenerUtils initSelectClientListener", new AMApplicationListener(5L) {
						@Override
						public void onDone(AMApplicationResult result) {
							// When the check produced popups, onSuccess is delayed until
							// AMPopupsManager has finished showing them; otherwise it fires right
							// away.
							if (result.somethingToPop){
								new AMPopupsManager(new Runnable() {
									@Override
									public void run() {
										listener.onSuccess(client);
									}
								}).start(activity);
							}else {
								listener.onSuccess(client);
							}
						}
					});
				}else{
					// The message popup and onError are both issued at once; onError does not wait
					// for the popup to be dismissed.
					MessagePopupNice.show(activity, CommonsCore.getResourceString(activity, result.messageID), CommonsCore.getResourceString(activity, R.string.warning));
					listener.onError(result);
				}
			}
		});
	}


	/**
	 * Detaches the client from the current sale. A missing document counts as success. An empty
	 * document goes through a confirmation that abandons the whole sale; any other document just
	 * has its client removed.
	 */
	public static void removeClientForCurrentVente(final Activity activity, final RemoveClientListener listener){
		initListener(activity, () -> {
			final LMDocument doc = DocHolder.getInstance().getCurrentDoc();
			if(doc == null){
				listener.onSuccess();
				return;
			}
			// In this branch the client is not removed directly. Success is reported only if the
			// user confirms and the cancellation reaches onEnd; declining leaves both callbacks
			// uncalled.
			if(doc.isEmpty()) {
				YesNoPopupNice popup = new YesNoPopupNice(activity.getString(R.string.abandon_vente_encours_client), activity.getString(R.string.warning));
				popup.setOnValidateListener(validate -> {
                    if (validate) {
                        // askRemboursement and onDocHasReglements are left empty, so on those
                        // paths no listener callback is made.
                        Panier.abandonVente(activity, doc, null, new DocCancellationProcess.CancellationListener() {
                            @Override
                            public void askRemboursement() {
                            }

                            @Override
                            public void onDocHasReglements() {
                            }

                            @Override
                            public void onEnd(long result) {
                                Log_Dev.vente.i(PanierOptionsManager.OptionAbandonVente.class, "onClick", "La vente a bien été abandonnée");
                                LMBDisplayerManager.getInstance().postDefaultMessage();
                                // The current document is cleared only after cancellation ends,
                                // and only then is success reported, so the caller sees the
                                // cleared state.
                                DocHolder.getInstance().clearCurrentDoc();
								listener.onSuccess();
                            }
                        });
                    }
                });
                popup.show(activity);
			}else {
				// A refusal here is shown to the user and forwarded with its result, the same way
				// as in setClientForCurrentVente.
				LMDocument.ResultSetClient result = doc.removeCurrentClient();
				if(result == LMDocument.ResultSetClient.SUCCESS){
					listener.onSuccess();
				}else{
					MessagePopupNice.show(activity, CommonsCore.getResourceString(activity, result.messageID), CommonsCore.getResourceString(activity, R.string.warning));
					listener.onError(result);
				}
			}
		});
	}

	/** What runs once the listeners are set up. */
	public interface OnListenerInitiliazed extends Runnable {
	}

	/**
	 * Callback for setClientForCurrentVente. onSuccess receives the same client that was passed
	 * in.
	 */
	public interface SelectClientListener{
		void onSuccess(Client client);
		void onError(LMDocument.ResultSetClient result);
	}
	/**
	 * Callback for removeClientForCurrentVente. onError receives the refusal returned by
	 * removeCurrentClient.
	 */
	public interface RemoveClientListener{
		void onSuccess();
		void onError(LMDocument.ResultSetClient result);
	}
}
