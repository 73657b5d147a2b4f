/*
 * Binds the action buttons of one history row to a document. It shows or hides the return, pay and
 * invoice buttons from the document's state and the enabled features, and always wires the view,
 * duplicate-print and resend buttons. Return and pay are handed back to the caller through
 * OnHistoDocActionListener.
 */
package fr.zalritia.commons.activities.historique;

import android.app.Activity;
import android.view.View;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.utils.DocActionUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.core.model.utils.DocumentUtils;

public class HistoLineActions {
	private static String TAG = "HistoLineActions";

	public static void initLineListeners(Activity activity, View convertView, LMDocument doc, OnHistoDocActionListener onHistoDocActionListener) {
		// Payment is offered only outside the isGL template, and only for an LMBVente that is not
		// paid.
		initLineListeners(activity, convertView, doc, !ApplicationTemplate.isGL() && doc instanceof LMBVente && !doc.isPaid(), onHistoDocActionListener);
	}

	private static void initLineListeners(Activity activity, View convertView, LMDocument doc, boolean canPayTicket, OnHistoDocActionListener onHistoDocActionListener) {
		initLineListeners(activity, convertView, doc, canPayTicket, true, onHistoDocActionListener);
	}

	public static void initLineListeners(Activity activity, View convertView, LMDocument doc, boolean canPayTicket, boolean showDetail, OnHistoDocActionListener onHistoDocActionListener) {
		// A return needs the feature to be on, a validated sale, and no return already waiting for
		// this sale.
		boolean canRetour = Fonctionnalites.vente.retourDepuisTicket.get() &&
				doc instanceof LMBVente &&
				doc.isValidated() && !DocumentUtils.hasVenteRetourEnAttente((LMBVente) doc);

		if (canRetour) {
			convertView.findViewById(R.id.do_retour).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.do_retour).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Refuses with a warning when the cash terminal is closed; otherwise asks for
					// confirmation and calls onRetour only on yes.
					if (!TerminalCaisseHolder.getInstance().isTerminalOpen()) {
						MessagePopupNice.show(activity, CommonsCore.getResourceString(activity, R.string.caisse_not_opened), CommonsCore.getResourceString(activity, R.string.warning));
						return;
					}
					YesNoPopupNice popupNice = new YesNoPopupNice(CommonsCore.getResourceString(activity, R.string.confirm_sell_back), CommonsCore.getResourceString(activity, R.string.warning));
					popupNice.setOnValidateListener(new YesNoPopupNice.OnValidateListener() {
						@Override
                        public void onValidate(boolean isOk) {
							if(isOk){
								onHistoDocActionListener.onRetour((LMBVente)doc);
							}
                        }
					});
					popupNice.show(activity);
				}
			});

		} else {
			convertView.findViewById(R.id.do_retour).setVisibility(View.GONE);
		}

		DocActionUtils.handleDuplicataPrint(activity, convertView.findViewById(R.id.print_tickets), doc);

		// Every branch sets visibility explicitly, because the same row view may have been shown
		// for another document before.
		if (canPayTicket) {
			View payButton = convertView.findViewById(R.id.pay_ticket);
			payButton.setVisibility(View.VISIBLE);
			payButton.setOnClickListener(new PerformedClickListener(Log_User.Element.HISTORIQUE_VENTE_LINE_PAYER) {
				@Override
				public void performClick(View view) {
					// payTicket stores the document in DocHolder before notifying, so the listener
					// can read it as the current document.
					payTicket(doc, onHistoDocActionListener);
				}
			});
		} else {
			convertView.findViewById(R.id.pay_ticket).setVisibility(View.GONE);
		}

		// Short-circuit evaluation means the LMBVente casts run only after isVente() returns true.
		// The button appears when the sale already has an invoice or can get one.
		if (ApplicationTemplate.isGL() && doc.isVente() && ( ((LMBVente)doc).hasFacture() || ((LMBVente)doc).canFacture()) ){
			View facture = convertView.findViewById(R.id.facture);
			facture.setVisibility(View.VISIBLE);
			facture.setOnClickListener(view -> DocActionUtils.handleFacture(activity, (LMBVente)doc));
		} else {
			convertView.findViewById(R.id.facture).setVisibility(View.GONE);
		}


		convertView.findViewById(R.id.show_tickets).setOnClickListener(new PerformedClickListener(Log_User.Element.HISTORIQUE_VENTE_LINE_CONSULTER) {
			@Override
			public void performClick(View view) {
				DocActionUtils.showTicket(activity, doc);
			}
		});

		DocActionUtils.handleDuplicataSend(activity, convertView.findViewById(R.id.resend_tickets), doc);
	}

	private static void payTicket(LMDocument doc, OnHistoDocActionListener onHistoDocActionListener) {
		DocHolder.getInstance().setCurrentDocument(doc);
		onHistoDocActionListener.onPayTicket();
	}

	public interface OnHistoDocActionListener {
		void onRetour(LMBVente doc);

		void onPayTicket();

	}

}
