package fr.zalritia.commons.activities.encaissement.displayDatas;

import android.app.Activity;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.activities.encaissement.paymentPopup.fidelite.PopupPayFidelite;
import fr.zalritia.commons.composantView.lineSelection.ILinesSelected;
import fr.zalritia.commons.composantView.lineSelection.SelectedDocLines;
import fr.zalritia.commons.graphics.LMBRefreshData;
import fr.zalritia.commons.graphics.LMBRefreshFragments;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.commons.graphics.typeface.FideliteImagesCompoundView;
import fr.zalritia.commons.graphics.view.RCDocPreview;
import fr.zalritia.commons.graphics.view.fillField.TicketQuantityFillFieldLine;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.payments.PopupAbstractPayBehavior;
import fr.zalritia.commons.ui.utils.UiUtils;
import fr.zalritia.commons.utils.ListenerUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.display.LMBNumberDisplay;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.animationMarketing.AnimationMarketing;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.GLClient;
import fr.zalritia.core.model.clients.LMBClient;
import fr.zalritia.core.model.clients.LMBClientAvoir;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.fidelity.FideliteUtils;
import fr.zalritia.core.model.fidelity.FidelityConsumptionRules.FideliteConsumptionRule;
import fr.zalritia.core.model.fidelity.fideliteConsoAdvantage.ConsoAdvantage;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.ReglementsTypes;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.model.payment.reglements.ReglementAvoir;
import fr.zalritia.core.objectTools.LineAndQtes;
import fr.zalritia.core.printer.RCSinglePrinterManager;
import fr.zalritia.core.printer.ticket_modele.LMBImpressionTicketModele;
import fr.zalritia.core.printer.ticket_modele.TicketModelManager;
import fr.zalritia.core.printer.wrappers.modele_lmb.TicketCadeauLMBWrapper;
import fr.zalritia.core.process.animationMarketing.AMApplicationListener;
import fr.zalritia.core.process.animationMarketing.AMApplicationResult;
import fr.zalritia.core.process.animationMarketing.CheckAnimationMarketingAuto;
import fr.zalritia.core.remises.Remise;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.ViewUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses supply the print bloc through getPrintBloc(Activity). They can also override
 * getPrintLayout and getTiroirCaisseBloc to change the option layout.
 */
public abstract class EncaissementClientFragment extends LMBRefreshFragments {
	/**
	 * When refresh receives this code, it takes the new client from refreshData.obj, and a null
	 * obj clears the client.
	 */
	public static final int ENCAISSEMENT_CLIENT = 124;
	/**
	 * Sent to the host with the chosen client when the user asks to associate a client.
	 */
	public static final int CODE_CLIENT_CHOOSEN = 37;
	public static final int CODE_CLIENT_CREATED = 38;
    private LMDocument document;
    /**
     * Number of gift tickets requested, read from the gift-ticket line in initDocPrinter. It is
     * reset to 0 on each call.
     */
    private int nbNoPrice;
    /**
     * Blocks repeated association requests. It is set on the first click and cleared at the start
     * of every refresh(LMBRefreshData).
     */
    private boolean isAssociateLaunched;

    private Client client;
    /**
     * Ticket model used for the preview. initView sets it to the model matching the manager's
     * current key, and refreshPreview replaces it.
     */
    private LMBImpressionTicketModele selectedModele = null;
	private LinearLayout previewContainer;

	private EncaissementOptionLayout encaissementOptionLayout;
    private ClientLayout clientLayout;
	private ViewGroup layout;

	public EncaissementClientFragment(Activity activity, ViewGroup parent, OnDataRefresh onDataRefresh, Client client) {
		super(activity, parent, onDataRefresh);
		this.client = client;
	}

	@Override
	public View initView() {
		// Inflated with attachToRoot false, so the caller decides where the returned view goes.
		layout = (ViewGroup) getLayoutInflater().inflate(R.layout.fragment_encaissement_client, container, false);
		document = DocHolder.getInstance().getCurrentDoc();
		// With no current document the activity is finished and the bare layout is returned. The
		// option layout, preview container and client layout are then never built.
		if (document == null) {
			Log_Dev.general.e(EncaissementClientFragment.class, "initView", "ATTENTION ! Le document est nul sur la page d'encaissement");
			activity.finish();
			return layout;
		}


		// If several models share the current key, the last one wins. If none matches,
		// selectedModele stays null.
		List<LMBImpressionTicketModele> modeles = TicketModelManager.getAllTicketModel(TicketModelManager.getInstance().getCaisseTicketModelType());

		for (LMBImpressionTicketModele modele : modeles) {
			if(TicketModelManager.getInstance().getTicketModele().getKeyValue() == modele.getKeyValue()){
				selectedModele =modele;
			}
		}

		encaissementOptionLayout = getPrintLayout(layout);
        previewContainer = layout.findViewById(R.id.preview_container);


		// allowButton is true, so the associate and dissociate buttons are wired. The trailing
		// Runnable lets ClientLayout ask for a plain data refresh, for example after a loyalty
		// discount is removed.
		clientLayout = new ClientLayout(activity, layout, document, client, true, new ClientLayout.OnclickClientLayout() {
			@Override
			public void OnDissociateClient() {
				onClickDissocierClient();
			}

			@Override
			public void OnAssociateClient(Client client) {
				onClickAssociateclient(client);
			}
		},()->{
			onDataRefresh.onDataRefresh();
		});
        return layout;
	}


	//////////////////////////////////////
	///////// CLIENT ASSOCIE /////////////
	//////////////////////////////////////
	protected void onClickAssociateclient(Client client){
		// Only the first click is forwarded until the host calls refresh. This stops a double tap
		// from sending CODE_CLIENT_CHOOSEN twice.
		if (!isAssociateLaunched) {
			isAssociateLaunched = true;
			onDataRefresh.onDataRefresh(CODE_CLIENT_CHOOSEN, client);
		}
	}

	protected void onClickDissocierClient(){
		Log_User.logClick(Log_User.Element.ENCAISSEMENT_DISSOCIER_CLIENT);
		// A sale whose invoice will be printed or sent keeps its client. The user only sees a
		// warning popup.
		if (document instanceof LMBVente && (getPrintFactureInfo().printFacture || getPrintFactureInfo().sendFacture)) {
			MessagePopupNice.show(activity, activity.getString(R.string.impossible_supprimer_client), activity.getString(R.string.warning));
		} else {

			// On success the local client and the mail field are cleared, and marketing animations
			// with the contact trigger are checked again. Only after that check finishes is the
			// document saved and the host refreshed. onError does nothing.
			ListenerUtils.removeClientForCurrentVente(activity, new ListenerUtils.RemoveClientListener() {
				@Override
				public void onSuccess() {
					client = null;
					encaissementOptionLayout.getSendMailLine().setSearchEdtMail("dissocierClient", "");
					CheckAnimationMarketingAuto.getInstance().checkAMs(
							AnimationMarketing.Declencheur.contact, "Page encaissement / Supprimer le client", new AMApplicationListener(8L) {
								@Override
								public void onDone(AMApplicationResult result) {
									document.doSaveOrUpdate();
									onDataRefresh.onDataRefresh();
								}
							});
				}

				@Override
				public void onError(LMDocument.ResultSetClient resultSetClient) {

				}
			});

		}
	}

    @Override
    public Integer getIdFragment() {
        return ENCAISSEMENT_CLIENT_FRAGMENT_ID;
    }

    /////////////////////////////////////
	/////////// PRINT LAYOUT ////////////
	////////////////////////////////////
	protected EncaissementOptionLayout getPrintLayout(ViewGroup parent ){
		// Combines the subclass print bloc with the cash-drawer bloc. It is built once in
		// initView.
		return new EncaissementOptionLayout(parent, activity, getPrintBloc(activity), getTiroirCaisseBloc());
	}
	protected TiroirCaisseBloc getTiroirCaisseBloc() {
	    return new TabletTiroirCaisseBloc(activity, activity.getString(R.string.tiroir_caisse), activity.getDrawable(R.drawable.rc_drawer));
	}

	protected abstract PrintBloc getPrintBloc(Activity activity);

	public void refreshPreview(LMBImpressionTicketModele selectedModele) {
		this.selectedModele = selectedModele;
		// The preview is drawn only when getSize and the payment count are both at most 50. For
		// example, a document of size 51 gets an empty preview container instead.
		if (document.getSize() <= 50 && document.getReglementList().size() <= 50) {
			new RCDocPreview(getActivity(), document, previewContainer).generatePreview(selectedModele);
		} else {
			previewContainer.removeAllViews();
		}
	}




	////////////////////////////////
	///////// REFRESH //////////
	///////////////////////////////
	@Override
	public void refresh(LMBRefreshData refreshData) {
		//on peut de nouveau cliquer sur le bouton client
		isAssociateLaunched = false;

		// A permission change only refreshes the client block, which re-evaluates the dissociate
		// button against the seller's rights. The document and preview are left alone.
		if(refreshData.code == REFRESH_PERMISSIONS)
			clientLayout.refresh();
		else {


			// The document is fetched again, since the current document held by DocHolder may have
			// changed since initView.
			document = DocHolder.getInstance().getCurrentDoc();
			if (document == null) {
				Log_Dev.general.e(EncaissementClientFragment.class, "initView", "ATTENTION ! Le document est nul sur la page d'encaissement");
				activity.finish();
				return;
			}

			// The container is cleared before regenerating, so an old preview is never left under
			// the new one.
			previewContainer.removeAllViews();
			refreshPreview(selectedModele);

			if (encaissementOptionLayout != null) {
				encaissementOptionLayout.refresh();
			}

			// Only this code replaces the fragment's client. It then refreshes the client block,
			// the option layout again, and the print bloc.
			if(refreshData.code == ENCAISSEMENT_CLIENT) {
				if (refreshData.obj != null) {
					client = (Client) refreshData.obj;
				}else
					client = null;
				refresh();
			}
		}
	}

	/**
	 * Needs initView to have built clientLayout and encaissementOptionLayout. getPrintBloc() here
	 * is the no-argument version backed by the option layout.
	 */
	public void refresh() {
        clientLayout.refresh();
		encaissementOptionLayout.refresh();
		getPrintBloc().refresh();
	}


	public void formatMailingDatas(LMDocument document) {
		document.setCurrentVendeurIfNull();
	}

	/**
	 * Records on the document whether a ticket is printed and the mail-send value, taken from the
	 * option lines, plus a fixed false.
	 */
	public void initTicketEmisInfos(LMDocument document) {
		document.setTicketEmisInfos(encaissementOptionLayout.getPrintTicketLine().getValue(), encaissementOptionLayout.getSendMailLine().getValue(), false);
	}



	///////////////////////////////////
	///////// IMPRESSION /////////////
	/////////////////////////////////
	public void initDocPrinter(LMDocument document, final Runnable todoEnd) {
		TicketQuantityFillFieldLine printCadeauLine = encaissementOptionLayout.printCadeauLine();
		nbNoPrice = 0;
		if (printCadeauLine != null) {
			nbNoPrice = printCadeauLine.getValue();
		}
		if (encaissementOptionLayout.getPrintTicketLine().getValue() && nbNoPrice > 0) {
			// printCadeauLine is non-null here, because nbNoPrice can only exceed 0 when the line
			// exists.
			printTicketCadeau(document, nbNoPrice, 1, LineAndQtes.getLinesByQtePositive(document), todoEnd, printCadeauLine.getTicketModele());
		} else {
			doPrint(document, todoEnd);
		}

	}

	/**
	 * Shows one line-selection popup for gift ticket number idx. Choosing lines queues a gift
	 * ticket for them. Both choosing lines and dismissing the popup call nextPrintTicketCadeau
	 * with idx + 1 and this step's last flag.
	 */
	private void printTicketCadeau(final LMDocument document, final int total, final int idx, final List<LineAndQtes> liste, final Runnable todoEnd, final LMBImpressionTicketModele modele) {
		final boolean last = idx == total;
        // The title shows the ticket number only when more than one gift ticket is requested.
        String questionLibel = total > 1 ? CommonsCore.getResourceString(activity, R.string.ticket_cadeau_number, GetterUtil.getString(idx)) : CommonsCore.getResourceString(activity, R.string.ticket_cadeau);
        ILinesSelected linesSelected = (lines) -> {
            RCSinglePrinterManager.Queue(TicketCadeauLMBWrapper.getWrapper(document, LineAndQtes.cloneList(lines), modele));
            nextPrintTicketCadeau(document, total, idx + 1, liste, todoEnd, modele, last);
        };
        final SelectedDocLines selectedDocLinesView = new SelectedDocLines(questionLibel, liste, linesSelected);
        selectedDocLinesView.setMessageNoLine(activity.getResources().getString(R.string.error_no_ticket_cadeau));
        selectedDocLinesView.setOnDismissListener(() -> {
            nextPrintTicketCadeau(document, total, idx + 1, liste, todoEnd, modele, last);
        });
        // The popup is shown on the UI thread, because this step can be reached from popup
        // callbacks.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                selectedDocLinesView.show(activity);
            }
        });

    }

	/**
	 * After the last ticket, control moves on to doPrint. Otherwise every line's selectedQte is
	 * reset to zero, so the next popup starts with no selection. For example, with total 2: step 1
	 * has last false and shows popup 2, which has last true, and then doPrint runs.
	 */
	private void nextPrintTicketCadeau(final LMDocument document, final int total, final int idx, final List<LineAndQtes> liste, final Runnable todoEnd, final LMBImpressionTicketModele modele, boolean last) {
		if (last) {
			doPrint(document, todoEnd);
		} else {

			for (LineAndQtes lineAndQtes : liste) {
				lineAndQtes.selectedQte = BigDecimal.ZERO;
			}
			printTicketCadeau(document, total, idx, liste, todoEnd, modele);

		}
	}

	public PrintBloc.SendMailTicket getMailSendMailLine() {
		return encaissementOptionLayout.getSendMailLine();
	}

	public PrintBloc.PrintFactureInfo getPrintFactureInfo() {
		return encaissementOptionLayout.getPrintFactureInfo();
	}

	public int getTotalQteToPrint() {
		// Reads the option layout's printBloc field directly rather than through getPrintBloc.
		return encaissementOptionLayout.printBloc.getTotalQteToPrint();
	}


	private void doPrint(LMDocument document, final Runnable todoEnd) {
		if (!(document.isCancelled() || document.isCancelling()) || !document.getReglements().isEmpty()) {
			encaissementOptionLayout.getPrintBloc().save(todoEnd);
		} else {
			todoEnd.run();
		}
	}

	public PrintBloc getPrintBloc() {
		return encaissementOptionLayout.getPrintBloc();
	}

	//////////////////////////////
	//////// CLIENT LAYOUT ////////
	/////////////////////////////

	public static class ClientLayout {

		private final Activity activity;
		private final ViewGroup layout;
		private Client client;
		private final OnclickClientLayout onclickClientLayout;
		private final LMDocument document;
		private Runnable onRefresh;
		View btnAssocierClient;
		View btnDissocierClient;
		String clientMail;
		View layoutInfosClient;
		FideliteImagesCompoundView imgFidelite;
		TextView txtNom;
		TextView txtEmail;
		TextView txtTel;
		TextView soldeFid;
		/**
		 * Row type for a credit note already used on the document. Any other value falls into the
		 * default branch of setViewAvoirs.
		 */
		private static final int VIEW_TYPE_USED = 2;
		private TextView txtSoldeFideliteGL;
		private TextView txtSoldeFideliteLM;
		private LinearLayout layoutAvoirs;
		/**
		 * Credit notes available to the client from the last fetch. Those already consumed by
		 * ReglementAvoir payments are removed in finishGetAvoirs.
		 */
		private List<LMBClientAvoir> avoirs = new ArrayList<>();



		/**
		 * Shared by the name, email, phone and loyalty image, so a tap on any of them opens
		 * association with the current client.
		 */
		private final PerformedClickListener onClickListener = new PerformedClickListener(Log_User.Element.ENCAISSEMENT_CLICK_CLIENT_ASSOCIATED) {
			@Override
			public void performClick(View v) {
				onclickClientLayout.OnAssociateClient(client);
			}
		};


		public ClientLayout(Activity activity, ViewGroup layout, LMDocument document, Client client, boolean allowButton, OnclickClientLayout onclickClientLayout, Runnable onRefresh) {
			this.activity = activity;

			layoutInfosClient = layout.findViewById(R.id.encaissement_layout_bloc_client);
			imgFidelite = layout.findViewById(R.id.client_loyalty);
			txtNom = layout.findViewById(R.id.encaissement_client_txt_nom);
			txtEmail = layout.findViewById(R.id.encaissement_client_txt_email);
			txtTel = layout.findViewById(R.id.encaissement_client_txt_tel);
			soldeFid =  layout.findViewById(R.id.encaissement_client_fid_solde);

			this.layout = layout;
			this.document = document;
			this.client = client;
			this.onclickClientLayout = onclickClientLayout;
			this.onRefresh = onRefresh;

			imgFidelite.setOnClickListener(onClickListener);
			txtNom.setOnClickListener(onClickListener);
			txtEmail.setOnClickListener(onClickListener);
			txtTel.setOnClickListener(onClickListener);


			// Without allowButton both button fields stay null. refresh and setAppiumIds check for
			// null before using them.
			if (allowButton) {
				btnAssocierClient = layout.findViewById(R.id.encaissement_txt_associer_client);
				btnDissocierClient = layout.findViewById(R.id.encaissement_img_client_delete);

				btnAssocierClient.setOnClickListener(new PerformedClickListener(Log_User.Element.ENCAISSEMENT_ASSOCIER_CLIENT) {
					@Override
					public void performClick(View v) {
						onclickClientLayout.OnAssociateClient(client);
					}
				});
				btnDissocierClient.setOnClickListener(new PerformedClickListener(Log_User.Element.ENCAISSEMENT_CLICK_CLIENT_ASSOCIATED) {
					@Override
					public void performClick(View v) {
						onclickClientLayout.OnDissociateClient();
					}
				});
			}
			setAppiumIds();
			displayViewForDoc(layout);
		}

		private void displayViewForDoc(ViewGroup parent) {
			txtSoldeFideliteGL = parent.findViewById(R.id.txt_encaissement_solde_fidelite_gl);
			txtSoldeFideliteLM = parent.findViewById(R.id.txt_encaissement_solde_fidelite_lm);
			layoutAvoirs = parent.findViewById(R.id.encaissement_client_container_avoirs);
			refreshFidelite();
			refreshAvoirs();
		}

		/**
		 * Credit notes are fetched only when the document has a client, the credit-note payment
		 * mode exists and is activated, and the document accepts payments. The fetch uses
		 * this.client, while the check uses document.getClient(). The result is handled back on
		 * the UI thread.
		 */
		private void refreshAvoirs(){
			if(document == null){
				DocHolder.sendDocNullToCrashlytics("EncaissementClientFragment.refreshAvoirs");
				return;
			}
			ReglementMode reglAvoir = ReglementMode.getAvoirUse();
			if(document.getClient() != null && reglAvoir != null && reglAvoir.isConfigReglementActivated() && document.acceptPayments()){
				LMBClientAvoir.getAvoirsDisponibleFromClient(document, client, new LMBClientAvoir.AvoirsResult() {
					@Override
					public void run(LMBClientAvoir.ResultAvoirs result) {
						avoirs = result.avoirs;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								finishGetAvoirs();
							}
						});
					}
				});
			}
		}

        /**
         * Drops from avoirs every credit note already paid in by a ReglementAvoir. The rows shown
         * are built only from document.getUsedAvoir(), each tagged VIEW_TYPE_USED.
         */
        private void finishGetAvoirs(){
            List<Pair<LMBClientAvoir, Integer>> avoirsToSet = new ArrayList<>();
            for(Reglement r : document.getReglements().getList()){
                if(r instanceof ReglementAvoir) {
                    removeAvoirFromList((ReglementAvoir) r);
                }
            }

            for(LMBClientAvoir a : (List<LMBClientAvoir>) document.getUsedAvoir()){
                avoirsToSet.add(new Pair<>(a, VIEW_TYPE_USED));
            }
            setViewAvoirs(avoirsToSet);
        }

        /**
         * The container is emptied first, so calling this again replaces the rows instead of
         * adding to them. Every row shows the amount. Used rows also get the done label in the app
         * colour and semibold font.
         */
        private void setViewAvoirs(List<Pair<LMBClientAvoir, Integer>> avoirsToDisplay){
            layoutAvoirs.removeAllViews();
            for(int i = 0 ; i < avoirsToDisplay.size(); i++){
                Pair<LMBClientAvoir, Integer> p = avoirsToDisplay.get(i);
                View view = activity.getLayoutInflater().inflate(R.layout.encaissement_vignette_avoir_use, null, false);
                TextView montant = view.findViewById(R.id.avoir_amt);
                TextView state = view.findViewById(R.id.avoir_use);
                switch (p.second){
                    case VIEW_TYPE_USED:
                        montant.setText(activity.getResources().getString(R.string.encaissement_avoir_disponible, LMBPriceDisplay.getDisplayablePrice(p.first.getMontant(), true)));
                        state.setText(activity.getResources().getString(R.string.inv_done));
                        state.setTextColor(ContextCompat.getColor(activity, RCCommons.getColor()));
                        UiUtils.setFont(state, UiUtils.FontsManager.OPENSANS_SEMIBOLD);
                        break;
                    case 0:
                    default:
                        montant.setText(activity.getResources().getString(R.string.encaissement_avoir_disponible, LMBPriceDisplay.getDisplayablePrice(p.first.getMontant(), true)));
                        break;
                }
                layoutAvoirs.addView(view);
            }
        }

        /**
         * A NullPointerException from getAvoirUUID is caught and replaced by an empty UUID. At
         * most one credit note is removed, the first one whose lmUuid matches.
         */
        private void removeAvoirFromList(ReglementAvoir reglementAvoir) {
            String UUID;
			try {
				UUID = reglementAvoir.getAvoirUUID();
			}catch (NullPointerException npe){
				npe.getMessage();
				UUID = "";
			}
            LMBClientAvoir avoirToRemove = null;
            for(LMBClientAvoir avoir : avoirs) {
                if (avoir.getLmUuid().equals(UUID)) {
                    avoirToRemove = avoir;
                    break;
                }
            }
            if(avoirToRemove!=null){
                avoirs.remove(avoirToRemove);
            }
        }


        private void hideAllFid(){
            txtSoldeFideliteLM.setVisibility(View.GONE);
            txtSoldeFideliteGL.setVisibility(View.GONE);
        }

        /**
         * A GLClient shows its coupon value in the GL text. An LMBClient goes to viewFid only when
         * its consumption rule adds a global discount, it has available points or an existing
         * loyalty discount, and the fid_pts_entrant mode exists. Any exception in that check, a
         * null client, or any other client type hides both texts.
         */
        private void refreshFidelite(){
            if(client != null){
                txtSoldeFideliteGL.setVisibility(View.VISIBLE);
                txtSoldeFideliteLM.setVisibility(View.VISIBLE);
                if(client instanceof GLClient){
                    txtSoldeFideliteGL.setText(activity.getResources().getString(R.string.encaissement_solde_fidelite_disponible, LMBPriceDisplay.getDisplayablePrice(((GLClient) client).getCouponsValue(), true)));
                    txtSoldeFideliteLM.setVisibility(View.GONE);
                }else if(client instanceof LMBClient){
                    try{
                        FideliteConsumptionRule fidRule = ((LMBClient) client).getCompteFidelite().getProgramme().getConsumptionRule();
                        List<Remise> remises = document.getRemises(Remise.Origine.REMISE_FIDELITE);
                        BigDecimal ptsFid = FideliteUtils.getTotalConsoAvailableAdvantageClient((LMBClient) client, document);
                        ReglementMode modeFidPtsEntrant = ReglementMode.getMode(ReglementsTypes.fid_pts_entrant);
                        // For example, zero available points and no loyalty discount on the
                        // document hide both texts.
                        if(!fidRule.getAjoutType().equals(FideliteConsumptionRule.TypeAjout.remise_globale) || (ptsFid.compareTo(BigDecimal.ZERO) == 0 && remises.isEmpty()) || modeFidPtsEntrant == null){
                            hideAllFid();
                        }else{
                            viewFid(modeFidPtsEntrant, ptsFid);
                        }
                    }catch (Exception ignored){
                        hideAllFid();
                    }
                }else{
                    hideAllFid();
                }

            }else{
                hideAllFid();
            }
        }

        /**
         * Adds up the advantage values of the first loyalty discount, when it is a RemiseFidelite.
         * A non-zero total, say 2.00 + 3.50 = 5.50, shows a removal text whose click deletes the
         * discount and calls onRefresh. A zero total shows the available amount, and its click
         * opens the loyalty payment popup for the amount still to pay.
         */
        private void viewFid(ReglementMode modeFidPtsEntrant, BigDecimal ptsFid) {
            List<Remise> list = document.getRemises(Remise.Origine.REMISE_FIDELITE);
            BigDecimal remiseTotal = BigDecimal.ZERO;
            if(!list.isEmpty()){
                Remise r = list.get(0);
                if(r instanceof Remise.RemiseFidelite){
                    List<ConsoAdvantage> advantages = ((Remise.RemiseFidelite) r).getAdvantages();
                    for(ConsoAdvantage advantage : advantages) {
                        remiseTotal = remiseTotal.add(advantage.getAdvantageValue());
                    }
                }
            }
            if (remiseTotal.compareTo(BigDecimal.ZERO) != 0) {
                // toPlainString keeps the amount out of scientific notation before the currency
                // abbreviation is appended.
                String valeurRemise = remiseTotal.toPlainString() + " " + DeviseHolder.getInstance().getCurrentDevise().getAbrev();
                txtSoldeFideliteLM.setText(activity.getString(fr.zalritia.core.R.string.delete_fidelite_remise, valeurRemise));
                txtSoldeFideliteLM.setOnClickListener(new PerformedClickListener(Log_User.Element.ENCAISSEMENT_REMISE_FIDELITE, ptsFid) {
                    @Override
                    public void performClick(View v) {
                        document.removeRemise(Remise.Origine.REMISE_FIDELITE);
                        onRefresh.run();
                    }
                });
                txtSoldeFideliteGL.setVisibility(View.GONE);
            }else {
                String remisePotentielle = ptsFid.toPlainString() + " " + DeviseHolder.getInstance().getCurrentDevise().getAbrev();

                txtSoldeFideliteLM.setText(activity.getString(fr.zalritia.core.R.string.display_fidelite_remise, remisePotentielle));
                txtSoldeFideliteLM.setOnClickListener(new PerformedClickListener(Log_User.Element.ENCAISSEMENT_REMISE_FIDELITE, ptsFid) {
                    @Override
                    public void performClick(View v) {
                        PopupAbstractPayBehavior.open(activity, modeFidPtsEntrant, document.getToPayValue(), PopupPayFidelite.class);
                    }
                });
                txtSoldeFideliteGL.setVisibility(View.GONE);
            }
        }

		/**
		 * Hides the whole ViewGroup given to the constructor, not only the client info block.
		 */
		public void hide() {
			layout.setVisibility(View.GONE);
		}


		//////////////////////////
		///////// CALLBACK //////
		////////////////////////
		public interface OnclickClientLayout {
			void OnAssociateClient(Client client);
			void OnDissociateClient();
		}


		/**
		 * A non-empty client name shows the info block, hides the associate button and shows the
		 * dissociate button only to sellers who can administer the client directory. Without a
		 * name, or with no document, the mail is cleared. Sellers with that right then see an
		 * empty block with the associate button, while others see the whole client block hidden.
		 * Both paths end by refreshing credit notes and loyalty.
		 */
		public void refresh(){
			LMBVendeur vendeur = VendeurHolder.getCurrentVendeur();
			if (document != null && !document.getClientName(activity).isEmpty()) {
				client = document.getClient();

				layoutInfosClient.setVisibility(View.VISIBLE);

				if (client != null) {
					if(ApplicationTemplate.isGL()) {
						if (client instanceof GLClient) {
							imgFidelite.display((GLClient) client);
						}
					}
					txtNom.setText(client.getNameToDisplayRC(activity, false));
					String realMail = client.getMail();
					String realTel = client.getTel1();
					// clientMail keeps the real address even for confidential clients, whose
					// displayed mail is the confidential one.
					clientMail = realMail;
					// For a confidential client the phone text is cleared.
					if (client.isConfidentiel()) {
						realMail = client.getMailConfidentiel();
						txtTel.setText("");
					} else {
						if (StringUtils.isBlank(realTel)) {
							realTel = activity.getString(R.string.client_empty_tel);
						}
						txtTel.setText(realTel);
					}
					soldeFid.setText(activity.getString(R.string.x_points, LMBNumberDisplay.displayQte(client.getNbFidelityPoints())));

					if (StringUtils.isBlank(realMail)) {
						txtEmail.setText(activity.getString(R.string.client_empty_mail));
					} else {
						txtEmail.setText(realMail);
					}
				} else {
					// The document names a client but holds no client object, so only its name and
					// the empty placeholders are shown.
					Log_Dev.client.i(ClientLayout.class, "refresh", "Ne pas changer le mail du client >> Client null");
					txtNom.setText(document.getClientName(activity));
					txtEmail.setText(activity.getString(R.string.client_empty_mail));
					txtTel.setText(activity.getString(R.string.client_empty_tel));
				}
				txtEmail.setOnClickListener(onClickListener);

				if (btnAssocierClient != null)
					btnAssocierClient.setVisibility(View.GONE);
				if (vendeur.canAdminAnnuaireClients()) {
					if (btnDissocierClient != null)
						btnDissocierClient.setVisibility(View.VISIBLE);
				} else {
					if (btnDissocierClient != null)
						btnDissocierClient.setVisibility(View.GONE);
				}


			} else {
				String reason = document == null ? "Dos is null" : "Client name is empty";
				Log_Dev.client.i(ClientLayout.class, "refresh", "Ne pas changer le mail du client >> " + reason);
				clientMail = "";
				txtEmail.setText("");
				if (vendeur.canAdminAnnuaireClients()) {
					ViewUtils.setViewsVisibility(View.VISIBLE, layout.findViewById(R.id.encaissement_img_client_icone), layout.findViewById(R.id.txt_label_client_associe), layout.findViewById(R.id.encaissement_view_separator_bloc_client));
					// INVISIBLE keeps the block's space in the layout, unlike GONE in the branch
					// below.
					layoutInfosClient.setVisibility(View.INVISIBLE);
					if (btnAssocierClient != null) btnAssocierClient.setVisibility(View.VISIBLE);
					if (btnDissocierClient != null) btnDissocierClient.setVisibility(View.INVISIBLE);
				} else {
					ViewUtils.setViewsVisibility(View.GONE, layoutInfosClient, btnAssocierClient, btnDissocierClient, layout.findViewById(R.id.encaissement_img_client_icone), layout.findViewById(R.id.txt_label_client_associe), layout.findViewById(R.id.encaissement_view_separator_bloc_client));
				}
			}
			refreshAvoirs();
			refreshFidelite();
		}

		/**
		 * Never returns null. Before the first refresh, and after a refresh with no client name,
		 * the result is empty.
		 */
		public String getMail() {
			if(clientMail == null) return "";
			return clientMail;
		}


		/**
		 * The associate button gets an id only when it was looked up, that is, when allowButton
		 * was true.
		 */
		private void setAppiumIds() {
			if (btnAssocierClient != null) {
				Appium.setId(btnAssocierClient, Appium.AppiumId.REGLEMENT_CLIENT_LAYOUT_CLIENT_IMAGE);
			}
			Appium.setId(txtNom, Appium.AppiumId.REGLEMENT_CLIENT_LAYOUT_CLIENT_TXT_NOM);
			Appium.setId(txtEmail, Appium.AppiumId.REGLEMENT_CLIENT_LAYOUT_CLIENT_TXT_EMAIL);
		}
	}


}
