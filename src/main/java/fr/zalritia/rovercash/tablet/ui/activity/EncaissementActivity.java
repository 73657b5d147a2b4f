/*
 * Runs the checkout screen for the document held by DocHolder. A client and print fragment sits on
 * the left and a payment fragment on the right, and every refresh code from either one passes
 * through the single onDataRefresh callback. Validation runs checkValidateDocument, then
 * validateDocument (with an optional e-ticket mail check), then launchValidation, then printer
 * setup, then DocValidationProcess. That process's callbacks in docValidation handle signatures,
 * coupons that need internet, unpaid documents and the validated case. For sales, that last case
 * may generate, print or mail an invoice before the activity finishes. The shared isvalidating
 * flag hides the terminate button and stops a second validation until the unpaid or unsigned
 * callbacks clear it.
 */
package fr.zalritia.rovercash.tablet.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.activities.clients.Clients;
import fr.zalritia.commons.activities.encaissement.displayDatas.Encaissement;
import fr.zalritia.commons.activities.encaissement.displayDatas.EncaissementClientFragment;
import fr.zalritia.commons.activities.encaissement.displayDatas.EncaissementReglementFragment;
import fr.zalritia.commons.activities.encaissement.displayDatas.PrintBloc;
import fr.zalritia.commons.activities.encaissement.displayDatas.TabletPrintBloc;
import fr.zalritia.commons.activities.encaissement.paymentPopup.PopupAbstractPayActivity;
import fr.zalritia.commons.afficheur.AfficheurManager;
import fr.zalritia.commons.graphics.LMBRefreshData;
import fr.zalritia.commons.graphics.LMBRefreshFragments;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.commons.graphics.view.fillField.FillFieldLine;
import fr.zalritia.commons.popup.ValidationPopup;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.popup.communication.SignaturePopup;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.popup.factureEdition.PopupEditFactureIdentite;
import fr.zalritia.commons.popup.payments.PaymentAddedListener;
import fr.zalritia.commons.process.DefautPrintProcess;
import fr.zalritia.commons.utils.GenerositeClientUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_Kpi;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBResendMail;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.document.LMBBlc;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBDevis;
import fr.zalritia.core.model.document.LMBFacture;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.printer.LMBDisplayerManager;
import fr.zalritia.core.printer.utils.DocQueueBuilder;
import fr.zalritia.core.process.DocValidationProcess;
import fr.zalritia.core.process.document.GenerationFactureProcess;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.accueil.AccueilActivity;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class EncaissementActivity extends LMBTabletActivity {

	/**
	 * Set to false when the activity is started with is_from_abandon_process. In that case the
	 * back button is hidden and executeOnBackPressed swallows back presses.
	 */
	private boolean canReturn = true;
	private Button btnTerminateVente;
	private EncaissementClientFragment fragmentClient;
	private EncaissementReglementFragment fragmentReglement;
	private PaymentAddedListener onPaymentAddedListener;
	private SignaturePopup signaturePopup;

	public LayoutInflater inflater;

	/**
	 * These hold the same objects as fragmentClient and fragmentReglement, typed as
	 * LMBRefreshFragments, for the generic refreshes in onVendeurSwitched and refreshFragments.
	 */
	private LMBRefreshFragments leftFrag;
	private LMBRefreshFragments rightFrag;

	@Override
	protected void onVendeurSwitched() {
		// Both fragments get the same code on a seller switch; each fragment decides what to do
		// with it.
		leftFrag.refresh(new LMBRefreshData(777));
		rightFrag.refresh(new LMBRefreshData(777));
	}

	@Override
	protected View getContentLayout(LayoutInflater inflater, ViewGroup parent) {
		LinearLayout content = (LinearLayout) inflater.inflate(R.layout.activity_encaissement_ticket, parent, false);
		this.inflater = inflater;

		// The order matters. canReturn must be read before initContent, which uses it to hide the
		// back button. initContent assigns btnTerminateVente, which initListeners and setAppiumIds
		// then use.
		getDatasFromBundle();
		initContent(content);
		initListeners();
		hideMenuButton();
		setAppiumIds();
		return content;
	}

	private void getDatasFromBundle() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// The extra defaults to false, so a missing extra or missing bundle leaves canReturn
			// true.
			canReturn = !bundle.getBoolean("is_from_abandon_process", false);
		}
	}

	private void initContent(LinearLayout content) {

		initBtnPourboire();

		btnTerminateVente = content.findViewById(R.id.encaissement_terminate_vente);

		ViewGroup clientFrag = content.findViewById(R.id.encaissement_client_fragment);
		ViewGroup reglementFrag = content.findViewById(R.id.encaissement_ticket_reglement_fragment);

		Client currentClient = DocHolder.getInstance().getCurrentClient();

		// onDataRefresh and docValidationListener are field initializers, so they are already set
		// when this runs during content creation.
		onPaymentAddedListener = new Encaissement.PaymentAddedListenerFinal(onDataRefresh);

		// An anonymous subclass supplies a tablet print bloc whose option lines are built here
		// instead of by the default fragment.
		fragmentClient = new EncaissementClientFragment(this, clientFrag, onDataRefresh, currentClient) {
			@Override
			protected PrintBloc getPrintBloc(Activity activity) {
				return new TabletPrintBloc(activity, EncaissementActivity.this.getString(R.string.ticket_de_caisse), EncaissementActivity.this.getDrawable(R.drawable.receipt_black)) {
					@Override
					protected List<FillFieldLine> getLines() {
						// Passed to the invoice lines, which use it to warn the user that a client
						// must be chosen first.
						PrintBloc.IGenerateFacture selectClientFacture = () -> {
							MessagePopupNice.show(EncaissementActivity.this, EncaissementActivity.this.getString(R.string.select_client_facture), EncaissementActivity.this.getString(R.string.warning));
						};
						List<FillFieldLine> lines = new ArrayList<>();
						lines.add(getPrintTicketLine());
						lines.add(getSendTicketLine(new PrintBloc.OnUpdateClientListener() {
							@Override
							public void onRefreshClient() {
								// Reloads the client from its original data and pushes it back
								// into the client fragment. On success the saved client is used,
								// or the local one if none came back. On failure the document's
								// current client is used.
								Client c = doc.getClient();
								c.reloadOriginal(new Client.saveListener() {
									@Override
									public void onDone(Client savedClient) {
										EncaissementActivity.this.fragmentClient.refresh(new LMBRefreshData(124, (savedClient == null)? c : savedClient));
									}

									@Override
									public void onDone(Client savedClient, String somethingGoWrong) {
										EncaissementActivity.this.fragmentClient.refresh(new LMBRefreshData(124, (savedClient == null)? c : savedClient));
									}

									@Override
									public void onFailed(String error, String stack) {
										EncaissementActivity.this.fragmentClient.refresh(new LMBRefreshData(124, (doc != null)? doc.getClient() : null));
									}
								});
							}

							@Override
							public void onCreationClient(String mail) {
								// Forwards the mail as code 38, which onDataRefresh turns into
								// opening the client screen pre-filled with that mail.
								onDataRefresh.onDataRefresh(38, mail);
							}
						}));
						lines.addAll(getModeleTicketLines());
						lines.add(getTicketCadeauLine());
						// The invoice generate, send and print lines are offered only when
						// ApplicationTemplate.isGL() is true.
						if(ApplicationTemplate.isGL()) {
							lines.add(getGenerateFactureLine(selectClientFacture));
							lines.add(getSendFacturesLine(selectClientFacture));
							lines.add(getPrintFacture());
						}
						return lines;
					}
				};
			}
		};
		leftFrag = fragmentClient;
		fragmentClient.show();

		fragmentReglement = new EncaissementReglementFragment(this, reglementFrag, onDataRefresh, docValidationListener, onPaymentAddedListener);
		rightFrag = fragmentReglement;
		fragmentReglement.show();

		// Without a way back, the back button is hidden as well as the back press being swallowed.
		if (!canReturn) {
			hideBackButton();
		}

		// The button label depends on the document type. The button's visibility is then settled
		// from the current validation state.
		initForDocumentType();
		refreshPayButton();

	}

	private void initBtnPourboire(){
		// If tips are active, the action button opens the tip popup. Otherwise the button is
		// removed from the layout.
		if(GenerositeClientUtils.isPourboireActif()){
			initButtonPourboire(onClickPourboire);
		} else {
			setButtonActionVisibility(View.GONE);
		}
	}

	private void refreshPayButton(){
		refreshPayButton(false);
	}

	/**
	 * The rules are checked in order. While validating, the button is always hidden. If
	 * ignoreMontant is true, the button is shown whatever the document says. Otherwise it is
	 * hidden for documents that autoValidate() and shown for the rest. With no current document,
	 * the visibility is left as it was.
	 */
	private void refreshPayButton(boolean ignoreMontant){
		if(isvalidating) {
			btnTerminateVente.setVisibility(View.GONE);
		} else {
			if(ignoreMontant) {
				btnTerminateVente.setVisibility(View.VISIBLE);
				return;
			}
			LMDocument doc = DocHolder.getInstance().getCurrentDoc();
			if(doc != null) {
				if(doc.autoValidate()) {
					btnTerminateVente.setVisibility(View.GONE);
				} else {
					btnTerminateVente.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	@Override
	public String getPageTitle() {
		LMDocument doc = DocHolder.getInstance().getCurrentDoc();
		// Picks the cancellation title when the current document is being cancelled or is already
		// cancelled; otherwise it picks the checkout title.
		return String.valueOf((doc != null && (doc.isCancelling() || doc.isCancelled()))? R.string.titre_annulation : R.string.titre_encaissement);
	}

	private void initListeners() {
		// A click validates only if the precondition check passes. A failed check has already told
		// the user why.
		btnTerminateVente.setOnClickListener(new PerformedClickListener(Log_User.Element.ENCAISSEMENT_CLICK_TERMINER_VENTE) {
			@Override
			public void performClick(View view) {
				if (checkValidateDocument()) {
					validateDocument();
				}
			}
		});
	}
	/**
	 * Returns true only when validation may start now. Every failing branch shows a warning and
	 * puts the button back. The mandatory-signature branch returns false on purpose, because
	 * validation then starts from the signature callback instead.
	 */
	private boolean checkValidateDocument() {
		if (Log_Dev.vente.i()) {
			Log_Dev.vente.i(EncaissementActivity.class, "checkValidateDocument", Utils.getLogStack());
		}
		LMDocument doc = DocHolder.getInstance().getCurrentDoc();
		if (doc instanceof LMBCommande) {

			// An order can't be validated without a client.
			if (DocHolder.getInstance().getCurrentDoc().getClient() == null) {
				MessagePopupNice.show(this, getResources().getString(R.string.encaissement_commande_impossible_client), getResources().getString(R.string.warning));
				btnTerminateVente.setVisibility(View.VISIBLE);
				return false;
			}

			if (RoverCashVariableInstance.VALIDATION_COMMANDE_SIGNATURE_OBLIGATOIRE.get()) {
				btnTerminateVente.setVisibility(View.GONE);
				// The signature popup is created once and reused on later clicks. Its callback
				// attaches the signature and calls validateDocument directly, without repeating
				// this check.
				if (signaturePopup == null)
					signaturePopup = new SignaturePopup(true, getResources().getString(R.string.validation_commande_signature), signature -> {
						doc.attachSignature(signature, "signature_validation");
						validateDocument();
					});
				signaturePopup.show(this);
				return false;
			}
		} else if ((fragmentClient.getPrintFactureInfo().printFacture || fragmentClient.getPrintFactureInfo().sendFacture) && doc instanceof LMBVente) {
			// A sale with invoice printing or sending needs a client. Failing that, it needs both
			// a non-empty internal contact reference and an id other than -1. For example, no
			// client, a reference "X" and id -1 is refused.
			if(doc.getClient() == null && (doc.getContactRefInterne().isEmpty() || doc.getIdClient() == -1)){
				MessagePopupNice.show(this, getString(R.string.select_client_facture), getString(R.string.warning));
				btnTerminateVente.setVisibility(View.VISIBLE);
				return false;
			} else if(fragmentClient.getPrintFactureInfo().sendFacture && StringUtils.isEmpty(fragmentClient.getPrintFactureInfo().mail)){
				MessagePopupNice.show(this, getString(R.string.client_empty_mail), getString(R.string.warning));
				btnTerminateVente.setVisibility(View.VISIBLE);
				return false;
			}
		}
		return true;
	}

	private void initForDocumentType() {
		LMDocument doc = DocHolder.getInstance().getCurrentDoc();
		// Any document that is none of the four known types gets an empty label.
		String text = doc instanceof LMBVente ? getString(R.string.encaissement_validate_vente) :
				doc instanceof LMBCommande ? getString(R.string.end_cmd) :
						doc instanceof LMBDevis ? getString(R.string.end_devis) :
								doc instanceof LMBBlc ? getString(R.string.end_blc) :
										"";
		btnTerminateVente.setText(text);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log_Dev.vente.i(EncaissementActivity.class, "onActivityResult", "RequestCode : " + requestCode+" - ResultCode : "+resultCode);
		LMDocument document = DocHolder.getInstance().getCurrentDoc();
		// Code 37 is the same code onDataRefresh uses to open the client screen. On return, the
		// client and payment fragments are reloaded.
		if (requestCode == 37) {
			if (fragmentClient != null)
				fragmentClient.refresh(new LMBRefreshData(124, (document != null)? document.getClient() : null));
			if (fragmentReglement != null)
				fragmentReglement.refresh(new LMBRefreshData(-1));
		}

		if(requestCode == 6453){
			if(fragmentClient != null)
				fragmentClient.refresh();
		}

		// The payment popup helper gets the first chance at the result. Only when it doesn't
		// handle the result is everything refreshed and the superclass called.
		if (!PopupAbstractPayActivity.manageActivityResult(this, document, requestCode, resultCode, data, onPaymentAddedListener)) {
			refreshAll();
			super.onActivityResult(requestCode, resultCode, data);
		}

		// After code 1125, if nothing is left to pay and no payment was recorded, the button is
		// forced visible even for auto-validating documents.
		if(requestCode == 1125 && BigDecimal.ZERO.equals(document.getToPayValue()) && BigDecimal.ZERO.equals(document.getMontantReglementsFromPayments())){
			refreshPayButton(true);
		}
	}

	/**
	 * Refreshes the client fragment with the document's current client, reloads the payment
	 * fragment, then re-applies the button rules.
	 */
	private void refreshAll() {
		if (fragmentClient != null) {
			LMDocument doc = DocHolder.getInstance().getCurrentDoc();
			fragmentClient.refresh(new LMBRefreshData(124, (doc != null)? doc.getClient() : null));
		}
		if (fragmentReglement != null)
			fragmentReglement.refresh(new LMBRefreshData(-1));
		refreshPayButton();
	}

	@Override
	protected Class getPreviousClassActivity() {
		return AccueilActivity.class;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onStart runs just before this and also refreshes both fragments. This call reloads the
		// payment fragment once more each time the activity comes to the front.
		if (fragmentReglement != null)
			fragmentReglement.refresh(new LMBRefreshData(-1));
	}

	@Override
	protected void onStart() {
		super.onStart();
		refreshFragments();
		refreshPayButton();
	}

	@Override
	protected void amRefresh() {
		fragmentReglement.refresh(new LMBRefreshData(-1));
	}

	private void refreshFragments() {
		leftFrag.refresh(new LMBRefreshData(124));
		rightFrag.refresh();
	}

	@Override
	protected boolean executeOnBackPressed() {
		Log_User.logClick(Log_User.Element.ENCAISSEMENT_CLICK_BACK, canReturn);
		if (canReturn) {
			boolean override = fragmentReglement.onBackPressed();
			if (!override) {
				LMBDisplayerManager.getInstance().postDefaultMessage();
				if (getIntent().getBooleanExtra("go_to_accueil", false)) {
					AccueilActivity.open(getActivity());
					return true;
				}
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * Validation requested from the payment fragment goes through the same check-then-validate
	 * path as the button.
	 */
	private EncaissementReglementFragment.ValidateDocumentListener docValidationListener = new EncaissementReglementFragment.ValidateDocumentListener() {
		@Override
		public void onValidate() {
			Log_Dev.vente.i(EncaissementActivity.class, "docValidationListener.onValidate");
			if (checkValidateDocument()) {
				validateDocument();
			}
		}
	};

	private final View.OnClickListener onClickPourboire = view -> {
		// After the tip popup, the screen is fully refreshed, because a tip changes the amounts.
		GenerositeClientUtils.launchPopupPourboire(this, this::refreshAll);
	};

	/**
	 * Set in launchValidation once a document with a real id starts validating. It is cleared by
	 * onDocNotPayed and onNotSigned.
	 */
	private boolean isvalidating = false;
	private OnDataRefresh onDataRefresh = new OnDataRefresh() {
		@Override
		public void onDataRefresh(LMBRefreshData data) {
			Log_Dev.vente.i(EncaissementActivity.class, "onDataRefresh", "Data.code : "+data.code);
			// Code 38 requires data.obj to be a String mail, and code 121 requires a Reglement;
			// otherwise the cast throws. Any code not listed refreshes both fragments, the button
			// and the secondary screen.
			switch (data.code){
				case 37:
					Clients.openWithCurrentClient(EncaissementActivity.this, true);
					break;
				case 38:
					String mail = (String) data.obj;
					Clients.openWithMail(EncaissementActivity.this, mail);
					break;
				case 74:
					fragmentReglement.refresh();
					refreshPayButton();
					break;
				case 121:
					Reglement reglement = (Reglement) data.obj;
					fragmentReglement.actFor(reglement);
					fragmentReglement.refresh();
					break;
				default:
					fragmentReglement.refresh();
					LMDocument doc = DocHolder.getInstance().getCurrentDoc();
					fragmentClient.refresh(new LMBRefreshData(124, (doc != null)? doc.getClient() : null));
					refreshPayButton();
					refreshSecondaryScreen();
					break;
			}
		}
	};
	private void validateDocument() {
		// The button is hidden before the isvalidating test, so a repeated tap during validation
		// leaves it hidden rather than showing it again.
		if(btnTerminateVente != null) {
			btnTerminateVente.setVisibility(View.GONE);
		}
		if (Log_Dev.vente.i()) {
			Log_Dev.vente.i(EncaissementActivity.class, "validateDocument", "isValidating : "+isvalidating + "\n" + Utils.getLogStack());
		}
		if (isvalidating) return;
		if (Log_Dev.vente.i()) {
			Log_Dev.vente.i(EncaissementActivity.class, "validateDocument", Utils.getLogStack());
		}
		PrintBloc.SendMailTicket smTicket = fragmentClient.getMailSendMailLine();
		// The e-ticket mail check runs only with paperless tickets enabled, a non-demo profile and
		// email active in the ticket settings. If the check fails, the button is shown again on
		// the UI thread so the user can retry.
		if(Fonctionnalites.ticket.ticketDemat.get()
				&& !ProfileHolder.isActiveProfileDemo()
				&& RoverCashVariableInstance.IMPRESSION_TICKET_PARAMS.get().isEmailActive()){
			smTicket.checkValidationMail(EncaissementActivity.this, this::launchValidation, () -> runOnUiThread(() -> btnTerminateVente.setVisibility(View.VISIBLE)));
		} else {
			launchValidation();
		}
	}

	private void launchValidation(){
		if (Log_Dev.vente.i()) {
			Log_Dev.vente.i(EncaissementActivity.class, "launchValidation", Utils.getLogStack());
		}
		LMDocument doc = DocHolder.getInstance().getCurrentDoc();
		// Mailing data is written into the document before the id check, so it is set even when
		// validation is refused below.
		fragmentClient.formatMailingDatas(doc);
		// A document whose key is -1 is logged and left alone, and isvalidating stays false.
		if(doc.getKeyValue() == -1){
			Log_Dev.vente.w(EncaissementActivity.class, "launchValidation", "Validation demandée sur un ticket avec id = -1");
			return;
		}
		isvalidating = true;
		fragmentClient.initTicketEmisInfos(doc);
		// The printer is set up first. The KPI timer and DocValidationProcess start only once the
		// printer setup calls back.
		fragmentClient.initDocPrinter(doc, new Runnable() {
			@Override
			public void run() {
				logKpi = new Log_Kpi(Log_Kpi.KpiMetrics.VENTE_VALIDATION);
				new DocValidationProcess(getActivity(), doc, docValidation);
			}
		});
	}

	/**
	 * Created just before each DocValidationProcess and ended in the validated callback, so it
	 * measures the validation itself.
	 */
	private Log_Kpi logKpi;
	private DocValidationProcess.OnDocValidation docValidation = new DocValidationProcess.OnDocValidation() {
		// A message from the process is stored, not shown. showPopupAndFinish shows it later and
		// closes the screen when it is dismissed.
		MessagePopupNice popupNice;
		@Override
		public void onAfficheMessage(String message) {
			Log_Dev.vente.w(EncaissementActivity.class, "onAfficheMessage", message);
			popupNice = new MessagePopupNice(message, "Informations");
		}

		@Override
		public void onDocNotPayed() {
			Log_Dev.vente.w(EncaissementActivity.class, "onDocNotPayed", "");
			// Clearing the flag allows another attempt. The error popup is skipped if the activity
			// is already finishing or destroyed.
			isvalidating = false;
			if(!isDestroyed() && !isFinishing())
				MessagePopupNice.show(getActivity(), getResources().getString(R.string.paid_less_than_to_pay), getResources().getString(R.string.header_popup_erreur));
		}

		@Override
		public void onDocValidated(LMDocument doc) {

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The end-of-sale display update is posted to the UI thread.
					AfficheurManager.getINSTANCE().AfficherFinVente(EncaissementActivity.this);
				}
			});
			// The runnable runs after Encaissement.onDocValidated has finished its work. Only
			// sales then go on to invoice handling and closing the screen; other document types
			// only end the KPI timer here.
			Encaissement.onDocValidated(EncaissementActivity.this, doc, fragmentClient.getPrintBloc(),
					new ValidationPopup(EncaissementActivity.this, (getMessageValidatedDoc(getActivity(), doc))), new Runnable() {
				@Override
				public void run() {
					logKpi.end();
					if(doc instanceof LMBVente) {
						handleFacture(doc, () -> {
							showPopupAndFinish(doc);
						});
					}
				}
			});
		}

		private void showPopupAndFinish(LMDocument doc){
			Log_Dev.vente.i(EncaissementActivity.class, "showPopupAndFinish");
			// With a stored message, closing waits until that popup is dismissed. Otherwise the
			// screen closes at once.
			if(popupNice != null && !isFinishing()) {
				popupNice.setOnDismissListener(dialogInterface -> {
					closeEncaissement(doc);
				});
				popupNice.show(getActivity());
			}
			else {
				Log_Dev.general.i(EncaissementActivity.this.getClass(), "showPopupAndFinish", "call finnish");
				closeEncaissement(doc);
			}
		}

		private void closeEncaissement(LMDocument doc){
			Log_Dev.vente.i(EncaissementActivity.class, "closeEncaissement");
			String mailToResend = doc.getDataAsString("mails_eticket");
			// The print result code is set when mails_eticket parses to a JSON array with at least
			// one entry, or when an invoice send was requested.
			if(GetterUtil.getJsonArray(mailToResend).length() > 0 || fragmentClient.getPrintFactureInfo().sendFacture)
				setResult(Encaissement.CODE_POPUP_PRINT_RESULT);
			Encaissement.checkDeconnectionFinVente(EncaissementActivity.this);
			finish();
		}

		@Override
		public void onRequestSignature(LMDocument doc) {
			Log_Dev.vente.w(EncaissementActivity.class, "onRequestSignature", "");
			// A new popup is created per request. Signing attaches the signature and restarts
			// DocValidationProcess with these same callbacks. Declining clears the flag, so
			// refreshPayButton can show the button again unless the document auto-validates.
			SignaturePopup signaturePopup = new SignaturePopup(new SignaturePopup.OnSignatureValidated() {
				@Override
				public void onSignatureValidated(Bitmap signature) {
					AfficheurManager.getINSTANCE().AfficherFinVente(EncaissementActivity.this);
					doc.attachSignature(signature);
					new DocValidationProcess(getActivity(), doc, docValidation);
				}

				@Override
				public void onNotSigned() {
					isvalidating = false;
					refreshPayButton();
				}
			});
			signaturePopup.show(EncaissementActivity.this);
		}

		@Override
		public void askInternetConnection() {
			if(Log_Dev.vente.i()) {
				Log_Dev.vente.i(EncaissementActivity.class, "askInternetConnection", Utils.getLogStack());
			}
			// The popup can't be cancelled, so the user must choose. Retry calls manageCoupons and
			// continue calls forceCouponsNoInternet. The popup is posted to the UI thread.
			YesNoPopupNice popup = new YesNoPopupNice(getResources().getString(R.string.create_coupon_need_internet), "");
			popup.setNoButtonText(getResources().getString(R.string.continuer));
			popup.setYesButtonText(getResources().getString(R.string.retry));
			popup.setCancellable(false);
			popup.setOnValidateListener(confirm -> {
				if(confirm){
					docValidationProcess.manageCoupons();
				} else {
					docValidationProcess.forceCouponsNoInternet();
				}
			});
			EncaissementActivity.this.runOnUiThread(()-> popup.show(getActivity()));
		}
	};

	/**
	 * Quotes and orders get their own message. A delivery note gets its own only when validated;
	 * otherwise it falls to the amount test, where zero or more means paid and a negative TTC
	 * means refunded.
	 */
	private static String getMessageValidatedDoc(Context context, LMDocument doc) {
		if (doc instanceof LMBDevis)
			return context.getResources().getString(R.string.devis_validated);
		else if (doc instanceof LMBCommande)
			return context.getResources().getString(R.string.cdc_validated);
		else if (doc instanceof LMBBlc && doc.isValidated()) {
			return context.getResources().getString(R.string.blc_validated);
		} else {
			if (doc.getMontantTTC().compareTo(BigDecimal.ZERO) >= 0)
				return context.getResources().getString(R.string.client_has_paid);
			else
				return context.getResources().getString(R.string.client_has_been_refund);
		}
	}

	private void setAppiumIds() {
		Appium.setId(btnTerminateVente, Appium.AppiumId.REGLEMENT_TERMINER_VENTE);
	}
	private void handleFacture(LMDocument doc, Runnable onEnd){
		// The invoice process starts only for a sale with invoice printing or sending requested.
		// In every other case onEnd runs straight away.
		if(fragmentClient != null && (fragmentClient.getPrintFactureInfo().sendFacture || fragmentClient.getPrintFactureInfo().printFacture) && doc.isVente()) {
			Log_Dev.vente.i(EncaissementActivity.class, "handleFacture");
			new GenerationFactureProcess().start((LMBVente) doc, new GenerationFactureProcess.IGenerationFactureProcess() {
				@Override
				public void onFactureNotFound() {
					Log_Dev.vente.i(EncaissementActivity.class, "handleFacture", "onFactureNotFound");
					Toast.makeText(getActivity(), R.string.error_recup_facture, Toast.LENGTH_SHORT).show();
					onEnd.run();
				}

				@Override
				public void askGenerateFacture(GenerationFactureProcess.YesNoListener onAnswer) {
					Log_Dev.vente.i(EncaissementActivity.class, "handleFacture", "ashGenerateFacture");
					// The question whether to generate the invoice is answered yes without asking
					// the user.
					onAnswer.onAnswer(true);
				}

				@Override
				public void askEditFacture(GenerationFactureProcess.YesNoListener onAnswer) {
					Log_Dev.vente.i(EncaissementActivity.class, "handleFacture", "askEditFacture");
					YesNoPopupNice popup = new YesNoPopupNice(getActivity().getString(R.string.ask_edit_facture), getActivity().getString(R.string.facture));
					popup.setYesButtonText(getActivity().getString(R.string.oui));
					popup.setNoButtonText(getActivity().getString(R.string.non));
					popup.setOnValidateListener(onAnswer::onAnswer);
					popup.show(getActivity());
				}

				@Override
				public void onCannotFacture() {
					Log_Dev.vente.i(EncaissementActivity.class, "handleFacture", "onCannotFacture");
					Toast.makeText(getActivity(), R.string.facturation_impossible, Toast.LENGTH_SHORT).show();
					onEnd.run();
				}

				@Override
				public void onEditFacture(LMBFacture facture, Runnable confirm, Runnable cancel) {
					Log_Dev.vente.i(EncaissementActivity.class, "handleFacture", "onEditfacture");
					new PopupEditFactureIdentite(getActivity(), facture, confirm, cancel).show(getActivity());
				}

				@Override
				public void onFactureReady(LMBFacture facture) {
					Log_Dev.vente.i(EncaissementActivity.class, "handleFacture", "onFactureReady");
					// Runs on a new thread. When printing, nbImpression copies are queued. onEnd
					// runs in beforePrint, so closing doesn't wait for the print, and mailing
					// happens only after printing is done.
					Utils.ThreadUtils.createAndStart(EncaissementActivity.class, "onFactureReady", new Runnable() {
						@Override
						public void run() {
							if(fragmentClient.getPrintFactureInfo().printFacture){
								Log_Dev.vente.i(EncaissementActivity.class, "onFactureReady", "impression de la facture "+facture.getCodeBarre());
								DocQueueBuilder.getInstance().queue(facture, fragmentClient.getPrintFactureInfo().nbImpression);
								DefautPrintProcess.printOnMain(new DocQueueBuilder.DocQueues.DocQueueListener() {
									@Override
									public Context getContext() {
										return EncaissementActivity.this.getActivity();
									}

									@Override
									public void beforePrint() {
										if(onEnd != null){
											onEnd.run();
										}
									}

									@Override
									public void onDone() {
										if(fragmentClient.getPrintFactureInfo().sendFacture) {
											Log_Dev.vente.i(EncaissementActivity.class, "onFactureReady", "envoi de la facture "+facture.getCodeBarre());
											LMBResendMail.resendMail(EncaissementActivity.this, facture, true, fragmentClient.getPrintFactureInfo().mail, null);
										}
									}
								});
							} else {
								// If the invoice is only mailed, the confirmation toast and onEnd
								// are posted to the UI thread after the mail call.
								if(fragmentClient.getPrintFactureInfo().sendFacture) {
									Log_Dev.vente.i(EncaissementActivity.class, "onFactureReady", "envoi de la facture "+facture.getCodeBarre());
									LMBResendMail.resendMail(EncaissementActivity.this, facture, true, fragmentClient.getPrintFactureInfo().mail, null);
									runOnUiThread(() -> {
										RCToast.makeText(EncaissementActivity.this, CommonsCore.getResourceString(EncaissementActivity.this, R.string.resend_ticket_ok));
										if(onEnd != null){
											onEnd.run();
										}
									});
								}
							}
						}
					});
				}
			});
		} else {
			onEnd.run();
		}
	}

}
