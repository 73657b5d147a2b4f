/*
 * Base activity for a payment popup that drives a card terminal and turns its answer into payments
 * (reglements) on the current document. The static open methods pack the operation, the absolute
 * amount, the ticket number and the device uuid into the intent, and fillContent reads them back
 * to rebuild a signed amount and pick a device. validate leads through onStartTransaction and
 * CheckBeforeAdding to startExecuteUI and startExecute, which hand an operation and a
 * PaymentDeviceHandler to the device. The handler's onResult then calls manageResponse,
 * createAndManageReglement and waitAndFinish. processingOperation, popupAnnuler, amount and
 * currentDevise are shared across these steps, and logs collects a trace that is written out in
 * onDestroy.
 */
package fr.zalritia.commons.activities.encaissement.paymentPopup;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.R;
import fr.zalritia.commons.SCOFonctionnalities;
import fr.zalritia.commons.activities.encaissement.paymentPopup.components.DeviseContent;
import fr.zalritia.commons.activities.popup.SwitchDevicePopup;
import fr.zalritia.commons.graphics.componants.PriceEditText;
import fr.zalritia.commons.graphics.typeface.TypefaceTextView;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.IPopup;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.MultiInputPopupNice;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.popup.communication.SignaturePopup;
import fr.zalritia.commons.popup.communication.ToastPopup;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.process.amProcess.AMInterraction.CodeCofinoga;
import fr.zalritia.commons.process.amProcess.AnimationMarketingVenteEffect;
import fr.zalritia.commons.process.reglement.CheckBeforeAdding;
import fr.zalritia.commons.process.reglement.CompleteNeedingAfterReglementProcess;
import fr.zalritia.commons.ui.LMOnClickListener;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.ui.utils.UiUtils;
import fr.zalritia.commons.utils.AddTPEProcess;
import fr.zalritia.commons.utils.GenerositeClientUtils;
import fr.zalritia.commons.utils.ListenerUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.appBridge.ActivityBridge;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.device.RCPaymentDevice;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.internet.httpRequest.LMBHttpRequestNew;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_Kpi;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.animationMarketing.AnimationMarketing;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.document.LMBDocLineWithCarac;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.document.OnResultAddDocLine;
import fr.zalritia.core.model.payment.ReglementIdentity;
import fr.zalritia.core.model.payment.ReglementParamsManager;
import fr.zalritia.core.model.payment.Reglements;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.model.payment.reglements.ReglementGenerositeClient;
import fr.zalritia.core.process.GLClientByCarte;
import fr.zalritia.core.process.animationMarketing.AMApplicationResult;
import fr.zalritia.core.process.animationMarketing.CheckAnimationMarketingAuto;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.MapUtils;
import fr.zalritia.tpe.CardType;
import fr.zalritia.tpe.Currency;
import fr.zalritia.tpe.PayCodes;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.PaymentDeviceType;
import fr.zalritia.tpe.TpeHandler;
import fr.zalritia.tpe.operationResult.OperationResult;
import fr.zalritia.tpe.utils.LockableObject;
import fr.zalritia.tpe.utils.Utils;
import fr.zalritia.tpe.virtual.VirtualDevice;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe abstraite contenant les bases de fonctionnement pour toute activité de règlement avec PaymentDevice.<br>
 *     Défini le comportement de l'interface utilisateur etc
 */
public abstract class PopupPayDeviceActivity extends PopupAbstractPayActivity
{
	/**
	 * Result code set before finishing when no usable terminal exists, only if the popup was
	 * opened with isFinishOnError.
	 */
	public static final int RESULT_CODE_CLOSE_ON_ERROR = 400;

	/**
	 * Bound in fillContent, so the views below stay null if the request parameters could not be
	 * read.
	 */
	protected TextView message;
	protected TextView terminal;
	protected TextView btnAnnuler;
	private View progress;
	protected PriceEditText input;

	/**
	 * Device used for the transaction. updatePaymentDevice may replace a null device with a
	 * virtual one, or leave it null so that validate does nothing.
	 */
	protected RCPaymentDevice paymentDevice;
	/**
	 * Extra data sent with the transaction. startExecute adds the accepted card types to it when
	 * the payment mode is card based.
	 */
	protected List<PaymentDevice.Extra> extras = new ArrayList<>();

	/**
	 * DEBIT or CREDIT, chosen from the sign of the amount when open is called and read back from
	 * the "requestCode" key in fillContent.
	 */
	protected PayCodes.PaymentOperation paymentOperation;
	/**
	 * Signed amount: positive for DEBIT and negative for CREDIT after fillContent. It is
	 * reassigned by onStartTransaction, by a currency change and by the card pre-read.
	 */
	protected BigDecimal amount;
	/**
	 * Current document id taken from DocHolder when open was called. It defaults to "0" when
	 * absent from the request map.
	 */
	protected String ticketNbr;

	protected boolean isFinishOnError;
	/**
	 * True from startExecuteUI until unlockValidate runs. While true, validate is ignored, close
	 * asks for a cancellation and a click on the input keeps its text.
	 */
	protected boolean processingOperation;

	/**
	 * Popup asking the user to cancel on the terminal; non-null only while shown. onResult checks
	 * it to show an outcome message before going on.
	 */
	protected IPopup popupAnnuler;

	/**
	 * Timestamped trace built by addLogs and written to the tpe log once, in onDestroy.
	 */
	protected String logs = "";

	/**
	 * KPI timer created in startExecute. It is ended on each displayed message and on the result.
	 */
	Log_Kpi.KpiTPE log_kpi;

	/**
	 * When true, onClickAnnuler returns without showing anything.
	 */
	protected boolean isCancelling = false;

	/**
	 * Currency the input is read and shown in. It starts at the current currency and changes when
	 * the user picks another in the currency menu.
	 */
	protected LMBDevise currentDevise = LMBDevise.getCurrentDevise();

	protected static void open(Activity act, Intent intent, BigDecimal amount, RCPaymentDevice paymentDevice)
	{
		// Same as the full open with isFinishOnError false.
		open(act, intent, amount, paymentDevice, false);
	}

	/**
	 * logique commune d'ouverture des popups de pay.
	 */
	protected static void open(Activity act, Intent intent, BigDecimal amount, RCPaymentDevice paymentDevice, boolean isFinishOnError)
	{
		// The sign decides the operation: when Reglements.isPositive is true it is DEBIT,
		// otherwise CREDIT. For example, -12.50 opens a CREDIT.
		open(act, intent, amount, (Reglements.isPositive(amount) ? PayCodes.PaymentOperation.DEBIT : PayCodes.PaymentOperation.CREDIT), paymentDevice, isFinishOnError);
	}

	/**
	 * logique commune d'ouverture des popups de pay.
	 */
	private static void open(Activity act, Intent intent, BigDecimal amount, PayCodes.PaymentOperation paymentOperation, RCPaymentDevice paymentDevice, boolean isFinishOnError)
	{
		Log_Dev.tpe.i(PopupPayDeviceActivity.class, "open", paymentOperation.name() + " : " + amount.toPlainString());

		// The amount is stored unsigned because requestCode carries the direction; -12.50 is
		// stored as "12.50" with requestCode CREDIT. fillContent reads these four keys back.
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("requestCode", paymentOperation.name());
		dataMap.put("amount", Reglements.absolute(amount).toPlainString());
		dataMap.put("ticket_nbr", DocHolder.getInstance().getCurrentId());
		dataMap.put("action_finish_on_error", isFinishOnError);

		Bundle bundle = new Bundle();
		bundle.putSerializable("request_params", dataMap);
		intent.putExtras(bundle);

		// Without a uuid, getPaymentDevice falls back to the favourite device, then to the first
		// usable one.
		if (paymentDevice != null){
			intent.putExtra("device_uuid", paymentDevice.getUuid());
		}
		act.startActivityForResult(intent, REQUEST_CODE_PAYMENT);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Each lifecycle override records its name before delegating, so the dump in onDestroy
		// shows the real call order.
		addLogs("onCreate");
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void launchAmApplication()
	{
		addLogs("launchAmApplication");
		super.launchAmApplication();
	}

	@Override
	protected void initPopup()
	{
		addLogs("initPopup");
		super.initPopup();
	}

	/**
	 * {@inheritDoc}
	 *
	 * <br/>
	 * <br/>
	 * Ajoute dans le viewContenu le layout popup_pay_content, qui contient les EditText et autres widgets à remplir par la suite
	 */
	@Override
	protected void initContent()
	{
		addLogs("initContent");
		// Tablet mode uses popup_pay_content and other modes use p_popup_pay_content; both must
		// contain the ids looked up in fillContent.
		initContent(CommonsCore.isTabMode() ? R.layout.popup_pay_content : R.layout.p_popup_pay_content);
	}

	/**
	 * Rempli le viewContenu avec les éléments nécessaires au paiement, continue d'initialiser le PayActivity en lui fournissant
	 * toutes les données nécessaires à son fonctionnement, total du doc notamment.
	 *
	 * @throws PopupAbstractPayActivity.PayException
	 * @see PopupAbstractPayActivity.PayException
	 */
	@Override
	protected void fillContent() throws PopupAbstractPayActivity.PayException
	{
		// The amount view is kept here so initDevise can put it back after the currency menu swaps
		// in a list layout.
		final View viewMontant = viewContenu;

		addLogs("fillContent");
		super.fillContent();
		Bundle extBundle = getIntent().getExtras();

		Map<String, Object> dataMap;
		try
		{
			// A missing bundle, a failed cast or an unknown requestCode name all end here. The
			// popup then returns REQUEST_PARAMS_FAIL without adding a payment, and no view is
			// bound.
			dataMap = (Map<String, Object>) extBundle.getSerializable("request_params");
			paymentOperation = PayCodes.PaymentOperation.valueOf(dataMap.get("requestCode").toString());
		} catch (Exception e)
		{
			handleRequestParamsFailed();
			return;
		}

		// Keeps the screen on while the terminal works; onDestroy clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		message = findViewById(R.id.popup_pay_cb_message);
		terminal = findViewById(R.id.popup_pay_cb_terminal);
		btnAnnuler = findViewById(R.id.annuler);
		progress = findViewById(R.id.progress);
		// The spinner stays hidden until showLoading runs during a transaction.
		progress.setVisibility(View.GONE);

		initAppiumIds();

		// The sign is rebuilt from the operation whatever the stored value holds: "12.50" with
		// CREDIT gives -12.50, and with DEBIT gives 12.50.
		amount = new BigDecimal(MapUtils.getMapValue(dataMap, "amount", "0"));
		amount = Reglements.absolute(amount);
		amount = paymentOperation == PayCodes.PaymentOperation.DEBIT ? amount : amount.negate();
		ticketNbr = MapUtils.getMapValue(dataMap, "ticket_nbr", "0");
		isFinishOnError = GetterUtil.getBoolean(MapUtils.getMapValue(dataMap, "action_finish_on_error", false));

		input = findViewById(R.id.popup_pay_cb_input);
		updateInputPrice(input, DeviseHolder.convertAmtForShowing(amount));
		// Must run after input and terminal are bound, because updatePaymentDevice writes the
		// terminal label and may show an error popup.
		updatePaymentDevice(getPaymentDevice());

		// Needs input bound and viewMontant captured, since selecting a currency reads the input
		// and restores that view.
		initDevise(viewMontant);
	}

	@Override
	protected boolean careAboutSCO()
	{
		return false;
	}

	protected RCPaymentDevice getPaymentDevice()
	{
		// Order of choice: the device named by uuid, then the favourite, then the first usable
		// one. The result can still be null.
		RCPaymentDevice paymentDevice = RCPaymentDevice.Utils.getByUUID(GetterUtil.getString(getIntent().getStringExtra("device_uuid")));

		if (paymentDevice == null)
			paymentDevice = RCPaymentDevice.Utils.getFavori();

		if (paymentDevice == null)
			paymentDevice = RCPaymentDevice.Utils.getFirstUtilisable();

		return paymentDevice;
	}

	/**
	 * Shows or hides the device switch button. show is true only when there is no device or a
	 * virtual one, and the list is not empty. A physical device with one listed device hides the
	 * button; with two devices the button is visible. No device and an empty list also hide it.
	 */
	protected void affichePaymentDevices(final List<RCPaymentDevice> devices){
		final TextView btn = findViewById(R.id.btn_switch_printer);

		int size = devices.size();
		boolean show = !(paymentDevice != null && paymentDevice.getType() != PaymentDeviceType.VIRTUAL);
		show = show && size > 0;

		if(size <= 1 && !show){
			btn.setVisibility(View.INVISIBLE);
			btn.setOnClickListener(null);
		}else{
			btn.setVisibility(View.VISIBLE);

			btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					SwitchDevicePopup.PaymentDevices.build().open(PopupPayDeviceActivity.this, new SwitchDevicePopup.ChangeDeviceListener<RCPaymentDevice>()
					{
						@Override
						public void onSelected(RCPaymentDevice cd)
						{
							// Both callbacks switch to the chosen device and redraw the button
							// with the same list; a null choice changes nothing.
							if(cd != null){
								updatePaymentDevice(cd);
								affichePaymentDevices(devices);
							}
						}
						@Override
						public void onSet(RCPaymentDevice cd)
						{
							if(cd != null){
								updatePaymentDevice(cd);
								affichePaymentDevices(devices);
							}
						}
					});
				}
			});
			DisplayUtils.addRippleEffect(btn);
		}
	}

	@Override
	protected void initListeners()
	{
		addLogs("initListeners");
		super.initListeners();
		// One listener instance handles both the first click on the amount field and the keyboard
		// action.
		PriceInputListener listener = new PriceInputListener();
		input.setOnClickListener(listener);
		input.setOnEditorActionListener(listener);

		btnAnnuler.setText(R.string.annuler_transaction);
		// Hidden until startExecuteUI shows it for devices that can stop a transaction.
		btnAnnuler.setVisibility(View.GONE);
		btnAnnuler.setOnClickListener(new LMOnClickListener(Log_User.Element.POPUP_PAYMENT_DEVICE_CLICK_ANNULER)
		{
			@Override
			public void onClickDone(View v)
			{
				onClickAnnuler();
			}
		});
	}

	/**
	 * Stores the device and handles the null case from the payment mode's flags. With connected
	 * payment only, an empty device list shows a configuration error and locks validation; with
	 * devices listed, the device stays null. In every other case a virtual device is used. The
	 * terminal label is blank only when isolated payment alone is accepted.
	 */
	protected void updatePaymentDevice(RCPaymentDevice cuDevice){
		paymentDevice = cuDevice;

		if (paymentDevice == null)
		{
			boolean canPayConnected = reglementMode.getAcceptConnecte();
			boolean canPayIsolated = reglementMode.getAcceptDeconnecte();

			if (canPayConnected && !canPayIsolated) {
				List<RCPaymentDevice> devices = RCPaymentDevice.Utils.getPaymentDevicesUtilisables();
				if (devices.isEmpty())
				{
					MessagePopupNice popup = new MessagePopupNice(CommonsCore.getResourceString(this, R.string.erreur_config_payment_card), CommonsCore.getResourceString(this, R.string.error));
					// In self-checkout, dismissing the error calls a seller. Otherwise, with
					// isFinishOnError, dismissing closes the popup with
					// RESULT_CODE_CLOSE_ON_ERROR; in other cases it just dismisses.
					if(ApplicationTemplate.isSCO()){
						popup.setOnDismissListener(new Runnable()
						{
							@Override
							public void run()
							{
								SCOFonctionnalities.callVendeur(getActivity(), false);
							}
						});
					}else if (isFinishOnError){
						popup.setOnDismissListener(new Runnable()
						{
							@Override
							public void run()
							{
								setResult(RESULT_CODE_CLOSE_ON_ERROR);
								finish();
							}
						});
					}
					popup.show(this);
					lockValidate();
				}
			} else {
				paymentDevice = new RCPaymentDevice(new VirtualDevice());
			}

			if(!canPayConnected && canPayIsolated){
				terminal.setText("");
			}else{
				terminal.setText(R.string.aucun_terminal_selectionne);
			}
		}else{
			// The device name is shown outside self-checkout only; in self-checkout the label
			// keeps its layout state.
			if(!ApplicationTemplate.isSCO()){
				terminal.setText(paymentDevice.getName());
				terminal.setVisibility(View.VISIBLE);
			}
		}
	}

	private void initDevise(final View viewMontant){
		//On setup la partie devise avec le TPE...
		ViewGroup containerDevise = findViewById(R.id.layout_devise);
		final TypefaceTextView viewConversion = findViewById(R.id.txt_devise_conversion_montant_recu);

		// The conversion line shows only when the chosen currency differs from the holder's
		// current one.
		viewConversion.setVisibility(currentDevise.getKeyValue() != DeviseHolder.getCurrentId() ? View.VISIBLE : View.GONE);

		new DeviseContent(getActivity(), containerDevise, reglementMode, currentDevise,
				new DeviseContent.DeviseViewHolder(){
					@Override
					public int getSelectDeviseChevron(){
						return R.id.chevron_select_devise;
					}
					@Override
					public int getMontantDevise(){
						return R.id.txt_devise_montant_recu;
					}
				},
				new DeviseContent.OnDeviseSelectedListener(){

					@Override
					public void onOpenDeviseMenu(){
						// Opening the menu locks validation and swaps the content for a list,
						// until onDeviseSelected restores the amount view.
						setSubTitle(getString(R.string.choix_devise));
						lockValidate();
						initContent(R.layout.basic_list_view);
					}

					@Override
					public void onDeviseSelected(LMBDevise deviseToSet){
						// The input is read in the old currency before currentDevise changes.
						// Swapping these two lines would convert a value already read in the new
						// currency.
						amount = LMBDevise.Convertir(input.getPrice(currentDevise), currentDevise, deviseToSet);
						currentDevise = deviseToSet;
						input.setDevise(currentDevise);

						// Puts back the amount view captured in fillContent in place of the
						// currency list.
						viewContenu = viewMontant;
						viewContainer.removeAllViews();
						viewContainer.addView(viewMontant);

						unlockValidate();
						setSubTitle("");
						viewConversion.setVisibility(currentDevise.getKeyValue() != DeviseHolder.getCurrentId() ? View.VISIBLE : View.GONE);

						// Shows the amount converted into the terminal's currency, so the user can
						// compare it with the original total.
						viewConversion.setText(getString(R.string.converti_montant_, LMBPriceDisplay.getDisplayablePrice(LMBDevise.Convertir(amount, currentDevise, DeviseHolder.getInstance().getCurrentTerminalDevise()), true)));
						updateInputPrice(input, amount, currentDevise);
					}
				});
	}

	/**
	 * Only shows an instruction to cancel on the terminal; the transaction itself is not stopped
	 * here. The dismiss listener clears popupAnnuler so later checks see it as closed.
	 */
	private void onClickAnnuler()
	{
		if(isCancelling){
			return;
		}
		popupAnnuler = MessagePopupNice.show(this, CommonsCore.getResourceString(this, R.string.please_cancel_transaction_tpe), R.string.warning);
		popupAnnuler.setDismissOnValidate(true);
		popupAnnuler.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				popupAnnuler = null;
			}
		});
	}

	/**
	 * Closes the cancel instruction before another prompt from the terminal (question, signature,
	 * pre-read, result) so two popups do not stack.
	 */
	private void killPopupAnnuler()
	{
		if (popupAnnuler != null)
		{
			addLogs("killPopupAnnuler");
			popupAnnuler.dismiss();
			popupAnnuler = null;
		}
	}

	protected void hideButtonAnnuler(){
		btnAnnuler.setVisibility(View.INVISIBLE);
	}

	/**
	 * Hook for subclasses with more buttons; here it hides only the cancel button.
	 */
	protected void hideButtonsManuelOuAnnuler(){
		hideButtonAnnuler();
	}

	/**
	 * For a refund, the field always shows a negative value: 20 typed becomes -20, and -20 stays
	 * -20. DEBIT input is left untouched.
	 */
	private void formatInputIfCredit(){
		if (paymentOperation == PayCodes.PaymentOperation.CREDIT){
			BigDecimal amount = input.getPrice(currentDevise);
			if(amount.compareTo(BigDecimal.ZERO) > 0){
				amount = amount.negate();
			}
			input.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(amount));
		}
	}

	/**
	 * Receives the outcome of CheckBeforeAdding. Nothing to add closes the popup, a payment to add
	 * starts the terminal, an unfinished check unlocks validation, and a returned identity is kept
	 * for createAndManageReglement.
	 */
	CompleteNeedingAfterReglementProcess.OnCompleteNeedingListener onCompleteNeedingListener = new CompleteNeedingAfterReglementProcess.OnCompleteNeedingListener(){

		@Override
		public void onFinishWithNothingToAdd()
		{
			close();
		}

		@Override
		public void onFinishWithReglementToAdd()
		{
			startExecuteUI();
			startExecute();
		}

		@Override
		public void onNotFinished()
		{
			unlockValidate();
		}

		@Override
		public void onAddReglementIdentity(ReglementIdentity reglementIdentity)
		{
			PopupPayDeviceActivity.this.reglementIdentity = reglementIdentity;
		}
	};

	private void launchPaymentOperation(){
		addLogs("launchPaymentOperation");
		// The amount is passed unsigned; the sign stays with paymentOperation.
		CheckBeforeAdding.checkAddReglement(this, document, reglementMode, input.getPrice(currentDevise).abs(), onCompleteNeedingListener);
	}

	/**
	 * Switches the UI into transaction mode. The cancel button appears only if the device can stop
	 * a transaction and this is not self-checkout. Setting processingOperation here is what blocks
	 * a second validate.
	 */
	protected void startExecuteUI()
	{
		addLogs("startExecuteUI");
		input.setFocusable(false);
		showValidateButton(false);
		showCloseButton(false);
		// Nous démarrons une opération de paiement
		btnAnnuler.setVisibility((paymentDevice != null && paymentDevice.canStopTransaction() && !ApplicationTemplate.isSCO()) ? View.VISIBLE : View.GONE);
		showLoading();
		processingOperation = true;
		message.setText(getResources().getString(R.string.config_tpe_connexion));
	}

	protected void showLoading(){
		// In manual mode (no device or a virtual one) no spinner is shown.
		progress.setVisibility(isManuel() ? View.GONE : View.VISIBLE);
	}

	protected void startExecute()
	{
		addLogs("startExecute");
		// paymentDevice must be non-null here; validate returns early when it is null.
		log_kpi = new Log_Kpi.KpiTPE(paymentDevice.getName());
		// Converts to the smallest unit of the currency, unsigned: 12.345 with 2 decimals rounds
		// HALF_UP to 12.35, then the point moves right to give 1235.
		long amount_cts = input.getPrice(currentDevise).abs().setScale(currentDevise.getNbDecimals(), RoundingMode.HALF_UP).movePointRight(currentDevise.getNbDecimals()).longValue();

		if (reglementMode.getReglementParamsManager() instanceof ReglementParamsManager.CardParamsManager)
		{
			List<CardType> acceptedCardTypes = ((ReglementParamsManager.CardParamsManager) reglementMode.getReglementParamsManager()).getSupportedTypes();
			Log_Dev.tpe.i(PopupPayDeviceActivity.class, "startExecute", "acceptedCardTypes : " + acceptedCardTypes);
			extras.add(new PaymentDevice.Extra("acceptedCardTypes", acceptedCardTypes));
		}
		// Wraps the transaction so the device can ask this activity for the payments to create and
		// for the document.
		RCPaymentDevice.RCTransactionOperation operation = new RCPaymentDevice.RCTransactionOperation(
				PaymentDevice.Operation.Transaction(paymentOperation, VendeurHolder.getCurrentID(), amount_cts, currentDevise.getRCCurrency(), ticketNbr, extras.toArray(new PaymentDevice.Extra[extras.size()])))
		{
			@Override
			public List<Reglement> createReglements(OperationResult result)
			{
				return PopupPayDeviceActivity.this.createAndManageReglement(result);
			}

			@Override
			public LMDocument getDocument()
			{
				return PopupPayDeviceActivity.this.document;
			}
		};
		// Terminal callbacks arrive through a new PaymentDeviceHandler bound to this activity.
		paymentDevice.executeOperation(this, new PaymentDeviceHandler(), document, operation);
	}

	/**
	 * Failure in self-checkout calls a seller, then finishes, leaves self-checkout and reopens the
	 * checkout screen with go_to_accueil. Otherwise a success builds and stores the payments, and
	 * both outcomes go to waitAndFinish. result is null when manageError calls this.
	 */
	protected void manageResponse(boolean success, OperationResult result)
	{
		addLogs("manageResponse - Success : " + success);
		if (!success && ApplicationTemplate.isSCO()){
			SCOFonctionnalities.callVendeur(getActivity(), CommonsCore.getResourceString(this, R.string.fail_payment_phase), false, new Runnable()
			{
				@Override
				public void run()
				{
					finish();
					SCOFonctionnalities.leaveSCO(getActivity());
					Intent goback = new Intent(getActivity() , ActivityBridge.getInstance().getEncaissementActivity());
					goback.putExtra("go_to_accueil", true);
					startActivityForResult(goback, 666);
				}
			});
			return;
		}

		if (success)
		{
			List<Reglement> list = createAndManageReglement(result);
			setReglementForFinish(list);
		}
		waitAndFinish();
	}

	@Override
	protected void setReglementForFinish(List<Reglement> reglements)
	{
		// With donations active, each payment carrying a "generosite_client" extra adds the
		// donation article, priced at that extra's "montant", to the current document before the
		// base class finishes. A missing article only logs a warning.
		if(GenerositeClientUtils.isDonActif()){
			for(Reglement reglement : reglements){
				if(reglement.hasExtra("generosite_client")){
					LMBArticle micro = GenerositeClientUtils.getArticleDon();
					if(micro != null){
						final LMDocument doc = DocHolder.getInstance().getCurrentDoc();
						JSONObject DonExtra = (JSONObject) reglement.getExtra("generosite_client");
						BigDecimal montantDon = new BigDecimal(fr.zalritia.tpe.utils.Utils.JSONUtils.getString(DonExtra, "montant"));
						micro.setPuTTC(montantDon);

						doc.addDocLineStdImpl(micro, new OnResultAddDocLine("PopupPayDeviceActivity")
						{
							@Override
							public void ADDED(LMBDocLineWithCarac dlc)
							{
								Log_Dev.tpe.i(getClass(), "createAndManageReglement", "MicroDon trouvé, montant : " + montantDon.toPlainString());
							}
						});
					}else{
						Log_Dev.tpe.w(getClass(), "createAndManageReglement", "Un microdon a été trouvé mais la référence paramétrée n'est pas présente dans le catalogue'");
					}
				}
			}
		 }

		super.setReglementForFinish(reglements);
	}

	/**
	 * Builds one payment from the terminal result. The amount is signed by getMontantForReglement
	 * and converted from currentDevise into the holder's current currency, then signature, tickets
	 * and result extras are copied onto it. The subclass decides the payment type through
	 * createReglement.
	 */
	protected List<Reglement> createAndManageReglement(OperationResult result)
	{
		List<Reglement> reglementsList = new ArrayList<>();
		addLogs("createAndManageReglement");
		Reglement reglement = createReglement(result, LMBDevise.Convertir(getMontantForReglement(result.getMontant()), currentDevise, DeviseHolder.getInstance().getCurrentDevise()));
		reglement.setExtra("signature", result.getSignature());
		reglement.setExtra("ticket_client", result.getTicketClient());
		reglement.setExtra("ticket_merchant", result.getTicketMerchant());
		reglement.setExtras(result.getExtras());
		// The JSON dump is built only when debug logging is on; a failure to build it is only
		// logged.
		if(Log_Dev.tpe.d()){
			try{
				JSONObject extrasResult = fr.zalritia.tpe.utils.Utils.JSONUtils.mapToJSON(result.getExtras());
				JSONObject extraRegl = fr.zalritia.tpe.utils.Utils.JSONUtils.mapToJSON(reglement.getExtras());

				Log_Dev.tpe.d(getClass(), "-- createAndManageReglement", extrasResult.toString() + "\r\n" + extraRegl.toString());

			}catch(Exception e){
				Log_Dev.tpe.d(getClass(), "-- createAndManageReglement", e.getMessage());
			}
		}
		BigDecimal montantDon = result.getMontantDon();
		// A positive donation amount is recorded as a "generosite_client" extra on the payment;
		// setReglementForFinish later turns it into a document line.
		if(GenerositeClientUtils.isDonActif() && montantDon != null && montantDon.compareTo(BigDecimal.ZERO) > 0){
			try{
				//On ajoute cette dépense que l'on retrouvera dans le doc pour récupérer le montant du microdon par exemple.
				JSONObject Don = new JSONObject();
				Don.put("operateur", ReglementGenerositeClient.Operateur.microdon);
				Don.put("montant", montantDon.toPlainString());
				reglement.setExtra("generosite_client", Don);
				Log_Dev.tpe.i(getClass(), "createAndManageReglement", "Info Supp du règlement CB  : " + Don.toString());
			}catch(JSONException e){
				e.printStackTrace();
			}
			Log_Dev.tpe.i(getClass(), "createAndManageReglement", "MicroDon trouvé, montant : " + montantDon.toPlainString());
		}


		reglementsList.add(reglement);

		// The identity collected by CheckBeforeAdding is attached to each payment built.
		if(reglementIdentity != null){
			for(Reglement reglement1 : reglementsList){
				reglement1.setReglementIdentite(reglementIdentity);
			}
		}

		return reglementsList;
	}

	/**
	 * Shows the terminal's message and an aborted title, then runs the failure path.
	 */
	private void manageError(String message)
	{
		addLogs("manageError : " + message);
		setMessage(message);
		setTitle(getResources().getString(R.string.transac_aborted));
		manageResponse(false, null);
	}

	protected void setMessage(String message)
	{
		// A null message is ignored. Otherwise the text is trimmed and rendered as HTML.
		if (message != null)
		{
			addLogs("setMessage : " + message);
			this.message.setText(Html.fromHtml(message.trim()));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		addLogs("onActivityResult : " + requestCode + " - " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void validate()
	{
		addLogs("validate " + (processingOperation ? "but is already processing" : ""));
		// A second validate during a transaction only logs. A null device returns silently, since
		// updatePaymentDevice already reported it.
		if (!processingOperation)
		{
			if (paymentDevice == null)
			{
				return;
			}

			// A non-physical device is refused when the payment mode does not accept isolated
			// payment.
			if (!paymentDevice.isPhysique() && !reglementMode.getAcceptDeconnecte())
			{
				MessagePopupNice.show(this, getString(R.string.terminal_pas_connecte_pdv), getString(R.string.warning));
			}
			else
			{
				formatInputIfCredit();
				if (onStartTransaction()){
					launchPaymentOperation();
				}
			}
		}
	}

	/**
	 * Hides validate and the device switch, then reads the amount. An unparsable amount shows a
	 * toast near the message and returns false, so no payment is launched.
	 */
	protected boolean onStartTransaction(){
		try
		{
			showValidateButton(false);
			findViewById(R.id.btn_switch_printer).setVisibility(View.GONE);
			this.amount = input.getPriceWithLMBDisplay();
			Log_User.logClick(getElementOnClickValidate(), paymentOperation.name(), input.getPrice(currentDevise).toPlainString());
			return true;
		}
		catch (NumberFormatException nfe)
		{
			ToastPopup toast = new ToastPopup(this, getResources().getString(R.string.invalid_amt));
			toast.setToastPosition(UiUtils.getAbsoluteRight(message), UiUtils.getAbsoluteBottom(message));
			toast.show();
		}
		return false;
	}

	protected abstract Log_User.Element getElementOnClickValidate();

	/**
	 * Along with the confirmed close, this is how processingOperation returns to false, letting
	 * validate start a new transaction.
	 */
	@Override
	protected void unlockValidate()
	{
		addLogs("unlockValidate" + "\n" + fr.zalritia.core.utils.Utils.getLogStack());
		super.unlockValidate();
		processingOperation = false;
	}

	@Override
	public void close()
	{
		addLogs("close" + "\n" + fr.zalritia.core.utils.Utils.getLogStack());
		Log_User.logClick(Log_User.Element.POPUP_PAYMENT_DEVICE_CLICK_CLOSE);
		KeyboardUtils.hideKeyboard(PopupPayDeviceActivity.this, input);
		// During a transaction, a device that can stop it gets the cancel instruction; other
		// devices get a yes/no confirmation.
		if (processingOperation)
		{
			if (paymentDevice != null && paymentDevice.canStopTransaction())
			{
				onClickAnnuler();
			}
			else
			{
				YesNoPopupNice cancel = new YesNoPopupNice(getResources().getString(R.string.paycard_cancel_transaction), getResources().getString(R.string.cancel));
				cancel.setYesButtonText(getResources().getString(R.string.yes));
				cancel.setNoButtonText(getResources().getString(R.string.no));
				cancel.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener()
				{
					@Override
					public void onPopupValidated(boolean ok)
					{
						Log_User.logClick(Log_User.Element.POPUP_PAYMENT_DEVICE_VALIDATE_BACK, ok);
						if (ok)
						{
							// Clearing the flag first makes the second close call reach
							// super.close instead of asking again.
							processingOperation = false;
							close();
						}
					}
				});
				cancel.show(this);
			}
		}
		else
		{
			super.close();
		}
	}

	private void handleRequestParamsFailed()
	{
		setResult(PayCodes.REQUEST_PARAMS_FAIL);
		finishNoPaymentAdded();
	}

	@Override
	protected boolean executeOnBackPressed()
	{
		// Back is always consumed and routed through close, so a running transaction is never left
		// by back alone.
		addLogs("onBackPressed " + (processingOperation ? "but processing operation" : "") + "\n" + fr.zalritia.core.utils.Utils.getLogStack());
		Log_User.logClick(Log_User.Element.POPUP_PAYMENT_DEVICE_CLICK_BACK, processingOperation);
		close();
		return true;
	}

	@Override
	protected void waitAndFinish(){
		addLogs("waitAndFinish");
		// Posted to the UI thread so the button change runs on the main thread whichever thread
		// reaches this method.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				hideButtonsManuelOuAnnuler();
			}
		});
		super.waitAndFinish();
	}

	@Override
	protected void beforeFinish()
	{
		addLogs("finish");
	}

	@Override
	public void onDestroy()
	{
		addLogs(fr.zalritia.core.utils.Utils.getLogRamUsed(this));
		addLogs("onDestroy");
		// Clears the flag set in fillContent; the collected trace is logged after super.onDestroy.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
		Log_Dev.tpe.i(getClass(), "Logs", logs);
	}

	private void initAppiumIds()
	{
		setValidateAppiumId(Appium.AppiumId.REGLEMENT_PAIMENT_CARTE_BANCAIRE_BUTTON_VALIDER);
		Appium.setId(input, Appium.AppiumId.REGLEMENT_PAIMENT_CARTE_BANCAIRE_MONTANT);
	}

	/**
	 * Façon d'être certain que nos réglements sont bien négatifs s'il faut rembourser un client
	 */
	protected BigDecimal getMontantForReglement(BigDecimal reglementAmount)
	{
		if (paymentOperation == PayCodes.PaymentOperation.CREDIT){
			return reglementAmount.abs().negate();
		}else{
			return reglementAmount.abs();
		}
	}

	/**
	 * @return false si on tape les résultats sur le TPE, vrai sinon
	 */
	protected boolean isManuel()
	{
		// Manual when there is no device or it wraps a VirtualDevice; amounts are then entered by
		// hand and showLoading hides the spinner.
		return paymentDevice == null || paymentDevice.get() instanceof VirtualDevice;
	}

	/**
	 * Hook called after each keyboard action on the amount field; empty here.
	 */
	protected void inputLoseFocus(){

	};

	/**
	 * amount arrives already signed by the operation and converted into the holder's current
	 * currency.
	 */
	protected abstract Reglement createReglement(OperationResult result, BigDecimal amount);

	protected void addLogs(String log)
	{
		// Each entry is prefixed with a millisecond timestamp and ends with a newline.
		logs += "[" + fr.zalritia.tpe.utils.Utils.timeMillisFormatter.format(new Date()) + "] " + log + "\n";
	}

	/**
	 * Keyboard action clears focus and hides the keyboard. Enter formats a refund, but only a
	 * physical Enter key validates. Returning false leaves the default handling in place. The
	 * first click empties the field unless a transaction runs, then removes this click listener,
	 * so later clicks keep the text.
	 */
	protected class PriceInputListener implements TextView.OnEditorActionListener, View.OnClickListener
	{

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			input.clearFocus();
			KeyboardUtils.hideKeyboard(getActivity());
			if (KeyboardUtils.pressedEnter(actionId, event))
			{
				formatInputIfCredit();
				if (KeyboardUtils.pressedEnterPhysical(event))
				{
					validate();
				}
			}
			inputLoseFocus();
			return false;
		}

		@Override
		public void onClick(View view)
		{
			if(!processingOperation){
				input.setText("");
			}
			input.setOnClickListener(null);
		}
	}

	/**
	 * Receives terminal callbacks and turns them into popups, messages and state changes on this
	 * activity.
	 */
	protected class PaymentDeviceHandler extends AddTPEProcess.DefaultUI
	{

		public PaymentDeviceHandler(){
			super(PopupPayDeviceActivity.this);
		}

		@Override
		public void onDisplayMessage(final Object message)
		{
			// Each message is translated and also ends the KPI timer with that text.
			final String messageStr = PaymentDevice.translateMessage(PopupPayDeviceActivity.this, message);
			addLogs("onDisplayMessage : " + messageStr);
			if(log_kpi != null){
				log_kpi.setMessage(messageStr);
				log_kpi.end();
			}
			setMessage(messageStr);
		}

		@Override
		public void onInput(final String title, final String[] hints, final String[] defaultValues, final Integer[] inputType, final PaymentDevice.Result<String[]> result){
			addLogs("onInput : " + title);
			// One field per hint, not cancelable. Validation passes the inputs to the device and
			// returns true to close the popup.
			MultiInputPopupNice popupInput = new MultiInputPopupNice("", hints.length);
			popupInput.setCancelable(false);
			popupInput.setDefaultValue(defaultValues);
			popupInput.setHint(hints);
			popupInput.setMessage(title);
			popupInput.setHintAsInputName(true);
			popupInput.setInputType(inputType);
			popupInput.setOnValidateListener(new MultiInputPopupNice.OnInputPopupValidatedListener()
			{
				@Override
				public boolean onValidated(String... inputs)
				{
					result.run(inputs);
					return true;
				}
			});
			popupInput.show(PopupPayDeviceActivity.this);
		}

		@Override
		public void onQuestion(final String question, String okValue, String cancelValue, final PaymentDevice.Result<Boolean> result)
		{
			addLogs("onQuestion : " + question);
			killPopupAnnuler();
			// The popup cannot be dismissed. The yes button passes the answer to the device, and
			// closing it cancels the request. With a blank cancelValue the no button is hidden.
			YesNoPopupNice popup = new YesNoPopupNice(question, "");
			popup.setCancellable(false);
			popup.setYesButtonText(okValue);

			popup.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener()
			{
				@Override
				public void onPopupValidated(boolean ok)
				{
					addLogs("onQuestion : " + question + " - Result : YES");
					Log_Dev.popup.i(PaymentDeviceHandler.class, "onQuestion.result", question + " : YES");
					result.run(ok);
				}
			});
			popup.setOnCloseListener(new Runnable()
			{
				@Override
				public void run()
				{
					addLogs("onQuestion : " + question + " - Result : NO");
					Log_Dev.popup.i(PaymentDeviceHandler.class, "onQuestion.result", question + " : NO");
					result.cancel();
				}
			});

			if(StringUtils.isNotBlank(cancelValue)){
				popup.setNoButtonText(cancelValue);
			}else{
				popup.hideNoButton();
			}

			// In self-checkout a seller is called first, and the question is shown once that
			// call's callback runs.
			if (ApplicationTemplate.isSCO()){
				addLogs("onQuestion : " + question + " - CallVendeur");
				SCOFonctionnalities.callVendeur(activity, question, false, new Runnable()
				{
					@Override
					public void run()
					{
						addLogs("onQuestion : " + question + " - AfterCallVendeur");
						Log_Dev.popup.i(PaymentDeviceHandler.class, "onQuestionAfterCallVendeur", question);
						popup.show(PopupPayDeviceActivity.this);
					}
				});
			}else{
				popup.show(PopupPayDeviceActivity.this);
			}
		}

		@Override
		public void onSignature(final PaymentDevice.Result<String> result)
		{
			addLogs("onSignature");
			killPopupAnnuler();
			final SignaturePopup popupSignature = new SignaturePopup(false, new SignaturePopup.OnSignatureValidated()
			{
				@Override
				public void onSignatureValidated(Bitmap signatureBmp)
				{
					addLogs("popupSignature.onSignatureValidated");
					Log_Dev.popup.i(PaymentDeviceHandler.class, "popupSignature.onSignatureValidated");
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// The signature is sent as Base64 PNG with no line breaks. onNotSigned sends
					// an empty string instead.
					signatureBmp.compress(Bitmap.CompressFormat.PNG, 0, baos);
					String signature = new String(Base64.encode(baos.toByteArray(), Base64.NO_WRAP));
					result.run(signature);
				}

				@Override
				public void onNotSigned()
				{
					addLogs("popupSignature.onNotSigned");
					Log_Dev.popup.i(PaymentDeviceHandler.class, "popupSignature.onNotSigned");
					result.run("");
				}

			});
			if (ApplicationTemplate.isSCO()){
				addLogs("onSignature : CallVendeur");
				SCOFonctionnalities.callVendeur(activity, getString(R.string.signature), false, new Runnable()
				{
					@Override
					public void run()
					{
						addLogs("onSignature - AfterCallVendeur");
						Log_Dev.popup.i(PaymentDeviceHandler.class, "onSignatureAfterCallVendeur");
						// L'affichage est posté sur le handler principal
						new Handler(Looper.getMainLooper()).post(new Runnable()
						{
							@Override
							public void run()
							{
								addLogs("onSignature - show");
								Log_Dev.popup.i(PaymentDeviceHandler.class, "onSignatureShow");
								popupSignature.show(getActivity());
							}
						});
					}
				});
			}else{
				popupSignature.show(getActivity());
			}
		}

		@Override
		public void onPrelecture(final TpeHandler.IPrelecture prelecture)
		{
			addLogs("onPrelecture");
			killPopupAnnuler();
			// Cancelling is hidden during the pre-read, and the work runs on a new thread.
			// prelecture.end() is called only after both client lookup and card-type effects, so
			// the terminal continues with their result.
			hideButtonAnnuler();

			Utils.ThreadUtils.createAndStart(PopupPayDeviceActivity.class, "onPrelecture", new Runnable()
			{
				private void handleClient(){
					// Nothing is done when the document already has a client or the card carries
					// no loyalty number.
					if(document.hasClient()){
						Log_Dev.tpe.i(PopupPayDeviceActivity.this.getClass(), "onPrelecture.handleClient", "Il y a déjà un client : " + document.getClient());
						return;
					}

					final String numFid = prelecture.getNumFid();
					final String carteCOF = prelecture.getDF71();
					if(StringUtils.isBlank(numFid)){
						return;
					}

					final LMBSVProgressHUD hud = new LMBSVProgressHUD(PopupPayDeviceActivity.this);
					hud.showTest(activity, false, activity.getString(R.string.recherche_du_client));

					// Each listener path except onAfficheMessage releases lockTask, whether a
					// client was set, not found or failed to set. The progress HUD is dismissed
					// after start returns.
					LockableObject.start(new LockableObject.ILocked()
					{
						@Override
						public void run(final LockableObject lockTask)
						{
							boolean isCofinoga = prelecture.getCardType() == CardType.cofinoga;
							GLClientByCarte.get(activity,
									numFid,
									carteCOF,
									isCofinoga,
									new LMBHttpRequestNew.SearchClientListener()
									{
										@Override
										public void onDummyClient(Client dummyClient, int code, LMBHttpRequestNew.Origine origine)
										{
											ListenerUtils.setClientForCurrentVente(activity, dummyClient, new ListenerUtils.SelectClientListener()
											{
												@Override
												public void onSuccess(Client client)
												{
													lockTask.release();
												}

												@Override
												public void onError(LMDocument.ResultSetClient error)
												{
													lockTask.release();
												}
											});
										}

										@Override
										public void onNotFound(int code, String message)
										{
											RCToast.makeText(getActivity(),getResources().getString(R.string.aucun_client_associe));
											lockTask.release();
										}

										@Override
										public void onClientFound(Client client, boolean isFromOtherEnseigne)
										{
											// A client from another brand is kept only when
											// isFromOtherEnseigne is true; otherwise a dummy
											// client is built with origin mauvaise_enseigne.
											Client remoteClientResolveed = client.isFromThisEnseigne() || isFromOtherEnseigne ? client : GLClientByCarte.instanciateDummyClient(numFid, isCofinoga, 0, LMBHttpRequestNew.Origine.mauvaise_enseigne);

											ListenerUtils.setClientForCurrentVente(activity, remoteClientResolveed, new ListenerUtils.SelectClientListener()
											{
												@Override
												public void onSuccess(Client client)
												{
													lockTask.release();
												}

												@Override
												public void onError(LMDocument.ResultSetClient error)
												{
													lockTask.release();
												}
											});
										}

										@Override
										public void onAfficheMessage(String message)
										{
											RCToast.makeText(getActivity(), message);
										}
									});
						}
					});
					hud.dismiss();
				}

				private void handleCardType(){
					// The document total is taken before card-type effects are applied, so a
					// change can be detected afterwards.
					final BigDecimal oldAmt = DocHolder.getInstance().getMontant();
					CardType cardType = prelecture.getCardType();

					AMApplicationResult amApplicationResult = AnimationMarketingVenteEffect.checkPaymentTypeCardEffects(getActivity(), reglementMode, cardType);
					addLogs("handleCardType - AMApplicationResult : " + amApplicationResult);
					//Dans le cas où un code crédit est à utiliser.
					String ref = GetterUtil.getString(amApplicationResult.getParam("choix_code_credit"));
					addLogs("handleCardType - Choix code credit : " + ref);
					Log_Dev.tpe.i(PopupPayDeviceActivity.class, "handleCardType", "AMApplicationResult : " + amApplicationResult + " - ChoixCodeCredit : [" + ref + "]");
					List<CodeCofinoga> availableCodeCofinogas = AnimationMarketingVenteEffect.getAvailableCodeCofinoga();
					// A credit code chosen by the marketing rule is matched by ref. Without one,
					// the first available code is used. In both cases the code is marked used and
					// passed to the terminal, and at most one code is added.
					if(StringUtils.isNotBlank(ref)){
						for(CodeCofinoga codeChoisit : availableCodeCofinogas){
							if(ref.equals(codeChoisit.ref)){
								codeChoisit.setUsed();
								prelecture.addCodeCredit(codeChoisit.ref, codeChoisit.lib);
								break;
							}
						}
					}else{
						for(CodeCofinoga codeAUtiliser : availableCodeCofinogas){
							if(codeAUtiliser.isAvailable()){
								codeAUtiliser.setUsed();
								prelecture.addCodeCredit(codeAUtiliser.ref, codeAUtiliser.lib);
								break;
							}else{
								addLogs("handleCardType - Le code " + codeAUtiliser.toJson() + " est déjà utilisé.");
							}
						}
					}

					// When a benefit changed the total, the user is told. If the input now exceeds
					// what is left to pay, both the amount and the terminal amount are lowered:
					// input 100 with 90 to pay gives 90. The field is updated on the main thread.
					if(amApplicationResult.somethingApplied){
						BigDecimal newAmtVente = DocHolder.getInstance().getMontant();
						if(!oldAmt.equals(newAmtVente)){
							MessagePopupNice message = new MessagePopupNice(activity.getResources().getString(R.string.avantage_applique), "");
							message.show(activity);
						}
						//On regarde si le montant du paiement est toujours valide.
						BigDecimal inputMontant = DeviseHolder.convertAmtForCalcul(input.getPrice(currentDevise));

						BigDecimal newAmt = DocHolder.getInstance().getToPayValue();

						Log_Dev.tpe.i(PopupPayDeviceActivity.class, "handleCardType", "newAmtVente : " + newAmtVente + " - inputMontant : " + inputMontant +" - newAmt : " + newAmt);
						if(inputMontant.abs().compareTo(newAmt.abs()) > 0){
							amount = newAmt;
							prelecture.changeMontant(PaymentDevice.montantC3FromMontant(amount, Currency.EUR));
							new Handler(Looper.getMainLooper()).post(new Runnable()
							{
								@Override
								public void run()
								{
									input.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(amount));
								}
							});
						}
					}
				}

				@Override
				public void run()
				{
					handleClient();
					handleCardType();
					prelecture.end();
				}
			});
		}

		@Override
		public void onResult(final OperationResult result)
		{
			// The KPI timer ends with the result type.
			addLogs("onResult : " + result.type.name());
			Log_Dev.tpe.d(PopupPayDeviceActivity.this.getClass(), "onResult", result.type.name());
			if(log_kpi != null){
				log_kpi.setMessage(result.type.name());
				log_kpi.end();
			}
			// On success with the cancel instruction open, it is replaced by an accepted message
			// and manageResponse waits for its dismissal; otherwise manageResponse runs at once.
			if (result.type == OperationResult.Type.SUCCESS) {
				onDisplayMessage(PopupPayDeviceActivity.this.getResources().getString(R.string.sys_accepted));
				if (popupAnnuler != null)
				{
					killPopupAnnuler();
					MessagePopupNice success = MessagePopupNice.show(PopupPayDeviceActivity.this, PopupPayDeviceActivity.this.getResources().getString(R.string.sys_accepted_tpe), null);
					success.hideTitle();
					success.setOnDismissListener(new Runnable()
					{
						@Override
						public void run()
						{
							manageResponse(true, result);
						}
					});
				}else{
					manageResponse(true, result);
				}
			}else{
				// Any non-success result first runs the payment-triggered marketing checks, then
				// the error path, deferred like the success path when the cancel instruction is
				// open.
				CheckAnimationMarketingAuto.getInstance().checkAMs(AnimationMarketing.Declencheur.paiement, "Annulation de paiement");
				if (popupAnnuler != null)
				{
					killPopupAnnuler();
					MessagePopupNice error = MessagePopupNice.show(PopupPayDeviceActivity.this, PopupPayDeviceActivity.this.getResources().getString(R.string.transac_aborted), null);
					error.hideTitle();
					error.setOnDismissListener(new Runnable()
					{
						@Override
						public void run()
						{
							manageError(result.errorLabel);
						}
					});
				}else{
					manageError(result.errorLabel);
				}
			}
		}
	}

}
