/*
 * Drives the self-checkout basket screen, which shows one of three modes: a prompt to scan the
 * first article, the list of scanned lines with totals, or a loyalty-card step before payment.
 * Scanned or keyed codes go through searchArticle into UniversalSearch, and
 * universalSearchListener's callbacks then refresh the list, attach a client or call for staff.
 * refreshPanier records the active mode in savedMode, which onResume and
 * onSuccessIdentificationClient read to re-register the matching scanner or card listener. The
 * inner adapter re-reads the current document from DocHolder on each data change and lists its
 * lines first, then the document-level discounts.
 */
package fr.zalritia.rovercash.selfCheckout;

import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fr.zalritia.commons.SCOFonctionnalities;
import fr.zalritia.commons.activities.panier.Panier;
import fr.zalritia.commons.graphics.componants.PriceTextView;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.universalSearch.UniversalSearch;
import fr.zalritia.commons.utils.ListenerUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.barcode.BarCodeListener;
import fr.zalritia.core.config.variable.datas.UniversalSearchFunction;
import fr.zalritia.core.config.variable.datas.UniversalSearchListener;
import fr.zalritia.core.display.LMBNumberDisplay;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DebugHolder;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.remises.Remise;
import fr.zalritia.core.remises.RemiseInstanceType;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.core.utils.Utils;
import fr.zalritia.rovercash.R;

import java.math.BigDecimal;
import java.util.List;

/**
 * Built with the full header mode; views are bound in generateView and updated by refreshView and
 * the search callbacks.
 */
class SCOPanier extends SCOFragment {
	private View panierView;

	private View layoutPanierArticles;
	private View layoutPanierScanArticle;
	private View layoutPanierFidelity;
	private View layoutPanierFidelityCof;

	private ListView articleLstView;

	private View amtContainer;
	private View txtResteAPayer;
	private PriceTextView panierAmt;
	private PriceTextView panierAmtReste;
	private TextView qte1, qte2, qte3;

	/**
	 * Last mode passed to refreshPanier, null until the first refresh; onResume expects it to be
	 * set already.
	 */
	private PanierMode savedMode = null;

	/**
	 * Replaced by a new HUD on each searchArticle call and dismissed by the listener callbacks.
	 */
	private LMBSVProgressHUD progressHUD;

	private SCOPanierAdapter panierAdapter;

	/**
	 * contenu shows the article list, scan_article the empty-basket prompt, fidelite the
	 * loyalty-card step.
	 */
	enum PanierMode {
		contenu, scan_article, fidelite
	}

	SCOPanier(SCOActivity activity) {
		super(SCOActivity.HeaderMode.full, activity);
	}

	@Override
	protected View generateView(ViewGroup parent) {
		View v = activity.getLayoutInflater().inflate(R.layout.sco_fragment_panier, parent, false);
		panierView = v.findViewById(R.id.sco_panier_view);

		layoutPanierArticles = v.findViewById(R.id.layout_sco_panier_articles);
		layoutPanierScanArticle = v.findViewById(R.id.layout_sco_panier_scan);
		layoutPanierFidelity = v.findViewById(R.id.layout_sco_panier_fid);
		layoutPanierFidelityCof = v.findViewById(R.id.layout_sco_panier_fid_cof);

		articleLstView = (ListView) v.findViewById(R.id.sco_panier_liste_articles);

		amtContainer = v.findViewById(R.id.sco_panier_amt_container);
		txtResteAPayer = v.findViewById(R.id.txtResteAPayer);
		panierAmt = (PriceTextView) v.findViewById(R.id.sco_panier_amt);
		panierAmtReste = (PriceTextView) v.findViewById(R.id.sco_panier_amt_reste);
		qte1 = (TextView) v.findViewById(R.id.sco_panier_qte_1);
		qte2 = (TextView) v.findViewById(R.id.sco_panier_qte_2);
		qte3 = (TextView) v.findViewById(R.id.sco_panier_qte_3);

		((TextView) v.findViewById(R.id.btn_sco_valider_payer)).setOnClickListener(onClickValidateAndPay);

		// In debug or staging builds, tapping the scan prompt submits a fixed code as a keyed
		// entry, so the search flow can be exercised without a scanner.
		if (DebugHolder.isDebugOrStaging()) {
			v.findViewById(R.id.sco_panier_scan_first_article).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					searchArticle(LMDocument.SourceAddArticle.ModeSaisie.keyed, "2069100002176");
				}
			});
		}

		// Must run after articleLstView is bound, since the adapter is set on that list.
		initPanierAdapter();

		return v;
	}

	private void initPanierAdapter() {
		panierAdapter = new SCOPanierAdapter();
		articleLstView.setAdapter(panierAdapter);
	}

	@Override
	protected void refreshView() {
		// The basket counts as empty when there is no document or the document has no content; the
		// whole basket view is then hidden.
		boolean panierEmpty = DocHolder.getInstance().isNull() || DocHolder.getInstance().getCurrentDoc().isEmpty();
		panierView.setVisibility(panierEmpty ? View.GONE : View.VISIBLE);

		((TextView) framentView.findViewById(R.id.txt_total_panier_sco)).setText(activity.getString(R.string.total));

		if (DocHolder.getInstance().isNotNull() && !DocHolder.getInstance().getCurrentDoc().isEmpty()) {
			refreshPanier(PanierMode.contenu);
			refreshPanierContent();
		} else {
			refreshPanier(PanierMode.scan_article);
		}
	}

	private void refreshPanier(PanierMode panierMode) {
		// Stored before the switch so later callbacks and onResume know which step is showing.
		savedMode = panierMode;

		switch (panierMode) {
			case contenu:
				((TextView) framentView.findViewById(R.id.btn_sco_valider_payer)).setText(activity.getString(R.string.validate_and_pay));

				layoutPanierArticles.setVisibility(View.VISIBLE);
				layoutPanierScanArticle.setVisibility(View.GONE);
				layoutPanierFidelity.setVisibility(View.GONE);

				// Both the list and the empty-prompt modes send scans to the article search.
				activity.setCurrentBarcodeListener(articleSearchBarCodeListener);
				break;
			case scan_article:
				((TextView) framentView.findViewById(R.id.sco_panier_scan_first_article)).setText(activity.getString(R.string.scan_first_article));

				layoutPanierArticles.setVisibility(View.GONE);
				layoutPanierScanArticle.setVisibility(View.VISIBLE);
				layoutPanierFidelity.setVisibility(View.GONE);

				activity.setCurrentBarcodeListener(articleSearchBarCodeListener);
				break;
			// Loyalty step: reaching payment happens either through the card-payment start flow or
			// through a loyalty card being read, and both refresh the header first so it shows the
			// identified client.
			case fidelite:
				((TextView) framentView.findViewById(R.id.sco_panier_any_fidelity_card)).setText(SCOUtils.getSpanLibFidelity(activity), TextView.BufferType.SPANNABLE);
				((TextView) framentView.findViewById(R.id.txt_cof_insert_card)).setText(SCOUtils.getSpanLibCofinoga(activity), TextView.BufferType.SPANNABLE);

				((TextView) framentView.findViewById(R.id.sco_panier_scan_it)).setText(activity.getString(R.string.scan_it));
				((TextView) framentView.findViewById(R.id.sco_panier_slide_it)).setText(activity.getString(R.string.click_here));
				((TextView) framentView.findViewById(R.id.btn_sco_panier_pas_de_carte)).setText(activity.getString(R.string.continue_no_card));

				layoutPanierArticles.setVisibility(View.GONE);
				layoutPanierScanArticle.setVisibility(View.GONE);
				layoutPanierFidelity.setVisibility(View.VISIBLE);

				// The ripple and click listener are set again each time this mode is entered.
				View continuePasDeCarte = framentView.findViewById(R.id.btn_sco_panier_pas_de_carte);
				DisplayUtils.addRippleEffect(continuePasDeCarte);
				continuePasDeCarte.setOnClickListener(onClickContinueNoCard);
				SCOActivity.startCOF(activity, layoutPanierFidelityCof, layoutPanierFidelityCof.findViewById(R.id.btnStartCOF), () -> {
					activity.refreshHeader();
					activity.showPaiement();
				});
				activity.setOnFidelityCardListener(new Runnable() {
					@Override
					public void run() {
						activity.refreshHeader();
						activity.showPaiement();
					}
				});
				break;
		}
	}

	@Override
	public void onResume() {
		// Re-registers the listener matching the last mode when the screen resumes, using
		// savedMode as set by refreshPanier.
		switch (savedMode) {
			case contenu:
			case scan_article:
				activity.setCurrentBarcodeListener(articleSearchBarCodeListener);
				break;
			case fidelite:
				activity.setOnFidelityCardListener(new Runnable() {
					@Override
					public void run() {
						activity.refreshHeader();
						activity.showPaiement();
					}
				});
				break;
		}
	}

	/**
	 * Scanner input is tagged as scanned, unlike the debug shortcut, which is tagged as keyed.
	 */
	private final BarCodeListener articleSearchBarCodeListener = new BarCodeListener() {
		@Override
		public void onBarCodeScanned(String barcode) {
			searchArticle(LMDocument.SourceAddArticle.ModeSaisie.scanned, barcode);
		}
	};


	/**
	 * With a client already on the document, payment opens directly; otherwise the loyalty step is
	 * shown first, so an anonymous basket passes through fidelite before payment.
	 */
	private final View.OnClickListener onClickValidateAndPay = view -> {
		if (DocHolder.getInstance().getCurrentDoc().getClient() != null) {
			activity.showPaiement();
		} else {
			refreshPanier(PanierMode.fidelite);
		}
	};

	/**
	 * Shows a progress HUD, then runs the search in SCO mode; results arrive asynchronously
	 * through universalSearchListener, whose callbacks dismiss the HUD.
	 */
	private void searchArticle(LMDocument.SourceAddArticle.ModeSaisie mode, String searchCode) {
		progressHUD = new LMBSVProgressHUD(activity.getActivity());
		progressHUD.showInView();
		// If the application is not in SCO mode, this is logged and the mode is switched on before
		// searching.
		if (!ApplicationTemplate.isSCO()) {
			Log_Dev.general.w(getClass(), "searchArticle", "Valeur du mode SCO en erreur : " + ApplicationTemplate.isSCO());
			ApplicationTemplate.updateSCOMode(true, "SCOPanier#searchArticle");
		}
		UniversalSearch.executeSearch(activity, new UniversalSearchFunction.Search(searchCode), UniversalSearch.SearhMode.SCO, mode, universalSearchListener);
	}

	private final View.OnClickListener onClickContinueNoCard = view -> {
		activity.showPaiement();
	};

	@Override
	void onBackPressed() {
		// Back only acts when no document exists, returning to the country screen; with an open
		// document it does nothing here.
		if (DocHolder.getInstance().isNull()) {
			activity.showCountry();
		}
	}

	@Override
	public boolean scanActif() {
		// Scanning stays enabled on this screen in every mode.
		return true;
	}

	/**
	 * Dismisses the HUD only if searchArticle has created one.
	 */
	private void hideLoading() {
		if (progressHUD != null) {
			progressHUD.dismiss();
		}
	}

	/**
	 * Receives UniversalSearch results for searchArticle; several callbacks are left empty because
	 * this screen does not use them.
	 */
	private final UniversalSearchListener universalSearchListener = new UniversalSearchListener() {
		@Override
		public void executeClassicSearch(UniversalSearchFunction.Search search, UniversalSearchFunction.InternListener listener) {
		}

		@Override
		public void onArticleAdded(long idLine) {
			// Shows the basket and passes the new line's id on, so the adapter highlights that row
			// and scrolls to it.
			panierView.setVisibility(View.VISIBLE);
			refreshPanier(PanierMode.contenu);
			refreshPanierContent(idLine);
		}

		@Override
		public void afficheMessage(int i, Object... object) {
			progressHUD.dismiss();
			// The first extra argument, if any, becomes the staff-call message; with none an empty
			// string is sent.
			activity.callVendeur(object.length == 0 ? "" : object[0].toString(), false);
		}

		@Override
		public void onArticlesFound(UniversalSearchFunction.Search search, List articles) {
			// Several matches are handled the same as no match, so this screen never offers a
			// choice list.
			onNothingFound();
		}

		@Override
		public void onClientToAdd(Client client) {
			hideLoading();
			// The activity handles the client prompt; on confirmation the client is selected for
			// the sale, with success going to onClientAdded and an error to onNothingFound.
			activity.onClientToAdd(client,
					() -> UniversalSearch.selectClientForVente(activity, client,
							new ListenerUtils.SelectClientListener() {
								@Override
								public void onSuccess(Client client) {
									onClientAdded(client);
								}

								@Override
								public void onError(LMDocument.ResultSetClient resultSet) {
									onNothingFound();
								}
							}));
		}

		@Override
		public void onClientAdded(Client client) {
			hideLoading();
			activity.refreshHeader();
			activity.popupIdentificationSuccess(client, null);
			// Re-evaluates the basket state so the mode and totals match the document after the
			// client change.
			refreshView();
		}

		@Override
		public void onNothingFound() {
			progressHUD.dismiss();
			// After staff are called, the runnable leaves SCO mode and opens the standard basket
			// screen.
			SCOFonctionnalities.callVendeur(activity, "Aucun résultat", false, new Runnable() {
				@Override
				public void run() {
					SCOFonctionnalities.leaveSCO(activity);
					Panier.open(activity);
				}
			});
		}

		@Override
		public void onDone() {
			progressHUD.dismiss();
		}

		@Override
		public void onDoneRefresh() {
		}

		@Override
		public void onCouponApplied() {
		}
	};

	private void refreshPanierContent() {
		// -1 means no line is highlighted or scrolled to.
		refreshPanierContent(-1);
	}

	private void refreshPanierContent(long idLine) {
		// The adapter refreshes first, so the list reflects the current document before the totals
		// are written.
		panierAdapter.notifyDatachange(idLine);

		if (DocHolder.getInstance().isNotNull() && !DocHolder.getInstance().getCurrentDoc().isEmpty()) {
			amtContainer.setVisibility(View.VISIBLE);
			panierAmt.setText(DocHolder.getInstance().getCurrentDoc());

			BigDecimal montantARegler = DocHolder.getInstance().getToPayValue();
			// The remaining amount shows only when it differs from the document total: total 50.00
			// with to-pay 30.00 shows it, while 50.0 against 50.00 stays hidden because compareTo
			// ignores scale.
			if (montantARegler.compareTo(DocHolder.getInstance().getMontant()) != 0) {
				txtResteAPayer.setVisibility(View.VISIBLE);
				panierAmtReste.setVisibility(View.VISIBLE);
				panierAmtReste.setText(montantARegler.toPlainString());
			} else {
				txtResteAPayer.setVisibility(View.GONE);
				panierAmtReste.setVisibility(View.GONE);
			}

			qte1.setText(activity.getString(R.string.sco_panier_qte1));
			// intValue drops any fraction, so a count of 2.5 displays as 2.
			qte2.setText("" + DocHolder.getInstance().getCurrentDoc().getNbArticles().intValue());
			qte3.setText(activity.getString(R.string.articles));
		} else {
			// INVISIBLE keeps the container's layout space, unlike GONE.
			amtContainer.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onSuccessIdentificationClient() {
		// Identification during the loyalty step goes straight to payment; otherwise the list or
		// the scan prompt is shown again, depending on the basket.
		if (savedMode == PanierMode.fidelite) {
			activity.showPaiement();
		} else {
			if (DocHolder.getInstance().isNotNull() && !DocHolder.getInstance().getCurrentDoc().isEmpty()) {
				refreshPanier(PanierMode.contenu);
				refreshPanierContent();
			} else {
				refreshPanier(PanierMode.scan_article);
			}
		}
	}

	/**
	 * Rows 0 to contentSize-1 are document lines and the remaining rows are document discounts;
	 * with 3 lines and 2 discounts, getCount returns 5 and position 4 maps to discount index 1.
	 */
	private class SCOPanierAdapter extends BaseAdapter {

		/**
		 * Marks recyclable article rows; the check uses reference comparison, which matches
		 * because the same constant object is always set as the tag.
		 */
		private static final String ARTICLE_TAG = "article_tag";
		/**
		 * Sizes are cached by updateDocument, so getCount reflects the document as of the last
		 * refresh.
		 */
		private int contentSize = 0;
		private int remisesSize = 0;
		private LMDocument document;

		/**
		 * Key of the line to flash; -1 means none.
		 */
		private long lastAddedId = -1;

		private SCOPanierAdapter() {
			updateDocument();
		}

		@Override
		public int getCount() {
			Log_Dev.sco.i(SCOPanierAdapter.class, "getCount");
			return contentSize + remisesSize;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log_Dev.sco.i(SCOPanierAdapter.class, "getView", "Position : " + position);
			if (position >= contentSize) {
				// Discount rows are inflated fresh each time and are never recycled.
				return getRemiseView((Remise) document.getRemises().get(position-contentSize), parent);
			}
			if (convertView == null || convertView.getTag() != ARTICLE_TAG) {
				convertView = activity.getLayoutInflater().inflate(R.layout.sco_panier_article_line, null, false);
				convertView.setTag(ARTICLE_TAG);
			}
			LMBDocLineStandard docLine = (LMBDocLineStandard) document.getContentList().get(position);

			try {
				// The code column shows the label text before the first dash, e.g. "123-Shirt"
				// gives "123"; a label without a dash is shown whole, and any exception falls back
				// to the article barcode.
				String[] libs = docLine.getLibelle().split("-");
				((TextView) convertView.findViewById(R.id.sco_article_line_barcode)).setText(libs[0]);
			} catch (Exception e) {
				e.printStackTrace();
				((TextView) convertView.findViewById(R.id.sco_article_line_barcode)).setText(docLine.getArticle().getCodeBarre());
			}

			((TextView) convertView.findViewById(R.id.sco_article_line_lib)).setText(docLine.getArticle().getLibelle());
			((TextView) convertView.findViewById(R.id.sco_article_line_price)).setText(LMBPriceDisplay.getDisplayablePrice(docLine.getMontantSansRemises(), true));
			((TextView) convertView.findViewById(R.id.sco_article_line_quantity)).setText(docLine.getQuantity().toPlainString());
			((TextView) convertView.findViewById(R.id.sco_article_line_pu)).setText(" x " + LMBPriceDisplay.getDisplayablePrice(docLine.getPuTtc(), true));

			// Unit and line discounts are listed under the article, followed by a summary row with
			// the discounted unit price and line total.
			List<Remise> remises = docLine.getRemises(RemiseInstanceType.unitaire, RemiseInstanceType.ligne);

			LinearLayout container = convertView.findViewById(R.id.sco_article_line_remises_container);
			// Cleared because a recycled row may still hold another line's discount rows.
			container.removeAllViews();
			container.setVisibility(remises.isEmpty() ? View.GONE : View.VISIBLE);
			if (!remises.isEmpty()) {
				for (Remise remiseDoc : remises) {
					View ligne_remise = getRemiseView(remiseDoc, container);
					container.addView(ligne_remise);
				}

				//Ajout de la ligne du prix total remisé.
				String prixRemise = LMBNumberDisplay.getDisplayableNumber(docLine.getMontantAvecRemise(), docLine.getPriceNbDecimales());
				String nvxPU = CommonsCore.getResourceString(activity, R.string.pu_remise, LMBPriceDisplay.getDisplayablePriceWithSymboleDevise(docLine.getPuRemiseTTC())) + " / ";
				nvxPU += CommonsCore.getResourceString(activity, R.string.prix_total, LMBPriceDisplay.getDisplayablePriceWithDevise(prixRemise));
				View ligneRemise = activity.getLayoutInflater().inflate(R.layout.sco_article_remise_line, parent, false);
				((TextView) ligneRemise.findViewById(R.id.sco_remise_line_lib)).setText(nvxPU);
				container.addView(ligneRemise);
			}

			// The background must be a TransitionDrawable: startTransition(0) jumps to the second
			// layer, then reverseTransition(800) fades back over 800 ms.
			if (docLine.getKeyValue() == lastAddedId) {
				TransitionDrawable transition = (TransitionDrawable) convertView.getBackground();
				transition.startTransition(0);
				transition.reverseTransition(800);
			}

			return convertView;
		}

		private View getRemiseView(Remise remiseDoc, ViewGroup parent) {
			View ligne_remise = activity.getLayoutInflater().inflate(R.layout.sco_article_remise_line, parent, false);

			String lib = remiseDoc.getLib(activity) + " " + remiseDoc.getDisplayableValue();
			((TextView) ligne_remise.findViewById(R.id.sco_remise_line_lib)).setText(lib);

			// Discount amounts are shown with a leading "- " to mark them as deductions.
			String amt = "- " + LMBPriceDisplay.getDisplayablePrice(remiseDoc.getMontantTTC(), true);
			((TextView) ligne_remise.findViewById(R.id.sco_remise_line_amt)).setText(amt);

			return ligne_remise;
		}

		private void notifyDatachange(long idLine) {
			// The stack trace is built only when info logging is enabled.
			if (Log_Dev.sco.i()) {
				Log_Dev.sco.i(SCOPanierAdapter.class, "notifyDatachange", "idLine : " + idLine + "\n" + Utils.getLogStack());
			}
			// Set before the refresh so getView sees the id of the new line.
			lastAddedId = idLine;
			notifyDataSetChanged();
			// Scrolls only for a positive id, finding the line's index in the content list;
			// discount rows are not searched.
			if (idLine > 0 && document != null) {
				List linesContent = document.getContentList();
				LMBDocLineStandard docLineTemp;
				for (int i = 0; i < linesContent.size(); i++) {
					docLineTemp = (LMBDocLineStandard) linesContent.get(i);
					if (docLineTemp.getKeyValue() == idLine) {
						articleLstView.smoothScrollToPosition(i);
						break;
					}
				}
			}
		}

		@Override
		public void notifyDataSetChanged() {
			if (Log_Dev.sco.i()) {
				Log_Dev.sco.i(SCOPanierAdapter.class, "notifyDataSetChanged", Utils.getLogStack());
			}
			// The document and sizes are reloaded before super, so the ListView sees the new count
			// when it queries the adapter again.
			updateDocument();
			super.notifyDataSetChanged();
		}

		private void updateDocument() {
			document = DocHolder.getInstance().getCurrentDoc();
			// With no current document, both sizes drop to zero and the list shows nothing.
			if (document != null) {
				this.contentSize = document.getContentList().size();
				this.remisesSize = document.getRemises().size();
			} else {
				this.remisesSize = 0;
				this.contentSize = 0;
			}
		}
	}

}
