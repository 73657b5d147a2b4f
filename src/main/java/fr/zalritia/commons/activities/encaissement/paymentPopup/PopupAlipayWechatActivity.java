/*
 * Takes an Alipay or WeChat mobile money payment through a payment device. For a debit, the
 * customer's QR code comes either from a hardware scanner typing into a hidden field and ending
 * with Enter, or from the camera once validation passes. For a credit (refund), the operation
 * number and merchant of the matching mobile money payment on a source sale are reused and the
 * amount is prefilled. Both paths first run CheckBeforeAdding, and only when a payment is to be
 * added do they reach execute, which sends the operator's transaction to the device. The inherited
 * processingOperation flag, set when sending and cleared by the handler's result, blocks a second
 * transaction meanwhile.
 */
package fr.zalritia.commons.activities.encaissement.paymentPopup;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.process.reglement.CheckBeforeAdding;
import fr.zalritia.commons.process.reglement.CompleteNeedingAfterReglementProcess;
import fr.zalritia.commons.scanner.CameraScanner;
import fr.zalritia.commons.scanner.ScannerUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.barcode.BarCodeListener;
import fr.zalritia.core.config.variable.definition.RoverCashVariable;
import fr.zalritia.core.device.RCPaymentDevice;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.ReglementIdentity;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.ReglementParamsManager;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.model.payment.reglements.ReglementMobileMoney;
import fr.zalritia.tpe.PayCodes;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.operationResult.OperationResult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PopupAlipayWechatActivity extends PopupMobileMoneyActivity {

	/**
	 * Operation number of the source sale's payment, set only on the refund path and sent as the
	 * barcode of the refund transaction.
	 */
	private String retourBarcode;
	/**
	 * Merchant of the source payment, sent with the refund; debit transactions send an empty
	 * merchant instead.
	 */
	private String merchantNumber;

	/**
	 * The intent carries the mode and amount, and PopupPayDeviceActivity.open adds the device and
	 * starts the popup.
	 */
	public static void open(final Activity from, ReglementMode reglementMode, BigDecimal toPay, RCPaymentDevice paymentDevice){
		Intent intent = createIntent(from, PopupAlipayWechatActivity.class, reglementMode, toPay);
		PopupPayDeviceActivity.open(from, intent, toPay, paymentDevice);
	}

	@Override
	protected void fillContent() throws PayException {
		super.fillContent();
		initDummyForScan();
		if(paymentOperation == PayCodes.PaymentOperation.CREDIT){

			ReglementMobileMoney.Operateur operateur = ((ReglementParamsManager.MobileMoneyParamsManager)reglementMode.getReglementParamsManager()).getOperateur();

			// Refund: reuse the operation number and merchant of the source sale's mobile money payment
			LMBVente currentVente = (LMBVente) document;
			// Source sales and their payments are walked in order, and the first mobile money
			// payment with the same operator wins: it sets both fields, prefills the amount and
			// returns.
			for (LMBVente vte : currentVente.getVentesSources()) {
				for (Reglement reglement : vte.getReglements().getList()) {
					if(reglement instanceof ReglementMobileMoney){
						ReglementMobileMoney inputReglement = (ReglementMobileMoney) reglement;
						if(inputReglement.getOperateur() == operateur){

							retourBarcode = inputReglement.getNumeroOperation();
							merchantNumber = inputReglement.getMerchantNumber();

							BigDecimal sourcePrice = reglement.getAmount().abs();
							BigDecimal docPrice = currentVente.getMontantTTC().abs();

							// Prefill is the smaller absolute amount, negated. For example, a
							// source payment of 30 on a document of -20 gives min(30, 20) = 20,
							// shown as -20.
							input.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(RoverCashVariable.BigDecimalUtils.min(sourcePrice, docPrice).negate()));

							PriceInputListener inputListener = new PriceInputListener();
							input.setOnClickListener(inputListener);
							input.setOnEditorActionListener(inputListener);
							checkNumDossier();
							return;
						}
					}
				}
			}

			// Only reached when no source payment matched, so both fields are blank and
			// checkNumDossier shows its errors and finishes the popup.
			checkNumDossier();
		} else {
			// With a camera, the validate button opens the scanner; without one, validate is
			// locked and only the hardware scanner can feed the hidden field.
			if(CameraScanner.hasCamera(this)){
				setValidateText(getString(R.string.scan_camera));
			} else {
				lockValidate();
			}
			setMessage(getString(R.string.scan_qr_code));
		}
	}

	private EditText dummyForScan;
	/**
	 * The hidden field collects scanner keystrokes. Only an Enter key-down event (non-null) starts
	 * the check, and returning true consumes it so Enter is not handled twice.
	 */
	void initDummyForScan(){
		dummyForScan = findViewById(R.id.dummy_for_scan);
		dummyForScan.setOnEditorActionListener((textView, i, keyEvent) -> {
			if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
				if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					onCheckWithoutBarCode();
					return true;
				}
			}
			return false;
		});
		dummyForScan.requestFocus();
	}

	/**
	 * Focus goes back to the hidden field so the next scan does not type into the amount input.
	 */
	@Override protected void inputLoseFocus() {
		dummyForScan.requestFocus();
	}

	/**
	 * The two checks are independent: if both values are blank, two popups are shown, each
	 * finishing the activity when validated.
	 */
	private void checkNumDossier(){
		if(StringUtils.isBlank(retourBarcode)){
			MessagePopupNice.show(this, getString(R.string.num_dossier_introuvable), CommonsCore.getResourceString(this, R.string.error_occur)).setOnValidateListener(new MessagePopupNice.OnMessagePopupValidatedListener() {
				@Override
				public void onValidated() {
					finish();
				}
			});
		}
		if(StringUtils.isBlank(merchantNumber)){
			MessagePopupNice.show(this, getString(R.string.merchant_number_introuvable), CommonsCore.getResourceString(this, R.string.error_occur)).setOnValidateListener(new MessagePopupNice.OnMessagePopupValidatedListener() {
				@Override
				public void onValidated() {
					finish();
				}
			});
		}
	}

	@Override
	public void validate() {
		addLogs("validate");
		// The amount read from the input is checked first; the listener below decides whether
		// anything is sent.
		CheckBeforeAdding.checkAddReglement(this, document, reglementMode, this.input.getPrice(currentDevise), onCompleteNeedingListener);
	}

	@Override
	protected void startExecute() {
		addLogs("startExecute");
	}

	/**
	 * Used by the validate button. On a debit it opens the camera; on a credit it sends the refund
	 * at once with the stored operation and merchant numbers.
	 */
	private CompleteNeedingAfterReglementProcess.OnCompleteNeedingListener onCompleteNeedingListener = new CompleteNeedingAfterReglementProcess.OnCompleteNeedingListener() {

		@Override public void onFinishWithNothingToAdd() {
			close();
		}

		@Override public void onFinishWithReglementToAdd() {
			showValidateButton(false);
			if(paymentOperation == PayCodes.PaymentOperation.DEBIT){
				btnAnnuler.setText(R.string.cancel);
				btnAnnuler.setVisibility(!ApplicationTemplate.isSCO() ? View.VISIBLE : View.GONE);
				// Cancelling the camera step restores the listeners and the validate button so the
				// cashier can start again.
				btnAnnuler.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						initListeners();
						showValidateButton(true);
					}
				});
				ScannerUtils.startCamera(getActivity(), CameraScanner.SCAN_MODE.Fullscreen, new BarCodeListener() {
					// The camera can report several reads; this flag keeps only the first one.
					private boolean done = false;
					@Override public void onBarCodeScanned(String barcode) {
						if(!done){
							done = true;
							Log_User.logSaisie(Log_User.Element.POPUP_PAYMENT_ALIPAY_WECHAT_BARCODE_SCANNED, barcode);
							// The cancel action runs first to restore the listeners and button,
							// then the scanned code is processed.
							btnAnnuler.performClick();
							onBarcode(barcode);
						}
					}
				}, true);
			} else {
				execute(retourBarcode, merchantNumber);
			}
		}

		@Override public void onNotFinished() {
		}

		@Override public void onAddReglementIdentity(ReglementIdentity reglementIdentity) {
			PopupAlipayWechatActivity.this.reglementIdentity = reglementIdentity;
		}
	};

	private void onCheckWithoutBarCode(){
		CheckBeforeAdding.checkAddReglement(this, document, reglementMode, this.input.getPrice(currentDevise), onCompleteNeedingListenerWithoutBarCode);
	}

	/**
	 * Used by the hidden scanner field. The field is cleared after either outcome so the next scan
	 * starts empty.
	 */
	private CompleteNeedingAfterReglementProcess.OnCompleteNeedingListener onCompleteNeedingListenerWithoutBarCode = new CompleteNeedingAfterReglementProcess.OnCompleteNeedingListener() {

		@Override public void onFinishWithNothingToAdd() {
			close();
			PopupAlipayWechatActivity.this.dummyForScan.setText("");
		}

		@Override public void onFinishWithReglementToAdd() {
			onBarcode(PopupAlipayWechatActivity.this.dummyForScan.getText().toString());
			PopupAlipayWechatActivity.this.dummyForScan.setText("");
		}

		@Override public void onNotFinished() {
		}

		@Override public void onAddReglementIdentity(ReglementIdentity reglementIdentity) {
			PopupAlipayWechatActivity.this.reglementIdentity = reglementIdentity;
		}
	};


	/**
	 * A blank code re-enables validation instead of sending. Otherwise onStartTransaction must
	 * return true before the transaction is sent, with an empty merchant.
	 */
	private void onBarcode(String barcode){
		if(StringUtils.isBlank(barcode)){
			unlockValidate();
			showValidateButton(true);
		} else if(onStartTransaction()) {
			execute(barcode, "");
		}
	}

	private void execute(String barcode, String merchant) {
		addLogs("execute " + barcode + (processingOperation ? " but in transaction" : ""));
		// A transaction is already with the device, so this call is dropped after logging.
		if(processingOperation){
			return;
		}
		showLoading();
		showCloseButton(false);
		BigDecimal priceDecimal = this.input.getPrice(currentDevise);
		// Refund amounts are negative in the input; abs makes the amount sent positive, and the
		// direction is carried by paymentOperation.
		priceDecimal = priceDecimal.setScale(currentDevise.getNbDecimals(), RoundingMode.HALF_UP).abs();
		// Amount in minor units: rounded to the currency's decimals, then shifted by them. For
		// example, 12.345 becomes 12.35, then 1235 with 2 decimals, or 12.5 becomes 13 with 0
		// decimals.
		long price = priceDecimal.movePointRight(currentDevise.getNbDecimals()).longValue();

		ReglementMobileMoney.Operateur operateur = ((ReglementParamsManager.MobileMoneyParamsManager) reglementMode.getReglementParamsManager()).getOperateur();

		// Only Alipay and WeChat are handled; any other operator sends nothing and leaves the flag
		// unset.
		if(operateur == ReglementMobileMoney.Operateur.alipay){
			processingOperation = true;
			// The operation hands results back to createAndManageReglement, which builds the
			// payments through createReglement below.
			RCPaymentDevice.RCTransactionOperation rcTransactionOperation = new RCPaymentDevice.RCTransactionOperation(PaymentDevice.Operation.TransactionAlipay(paymentOperation, VendeurHolder.getCurrentID(), price, currentDevise.getRCCurrency(), String.valueOf(document.getKeyValue()), barcode, merchant)) {

				@Override
				public List<Reglement> createReglements(OperationResult result) {
					return createAndManageReglement(result);
				}

				@Override
				public LMDocument getDocument() {
					return document;
				}
			};
			paymentDevice.executeOperation(this, new AlipayPaymentDeviceHandler(), document, rcTransactionOperation);
		}
		if(operateur == ReglementMobileMoney.Operateur.wechat){
			processingOperation = true;
			RCPaymentDevice.RCTransactionOperation rcTransactionOperation = new RCPaymentDevice.RCTransactionOperation(PaymentDevice.Operation.TransactionWechat(paymentOperation, VendeurHolder.getCurrentID(), price, currentDevise.getRCCurrency(), String.valueOf(document.getKeyValue()), barcode, merchant)) {

				@Override
				public List<Reglement> createReglements(OperationResult result) {
					return createAndManageReglement(result);
				}

				@Override
				public LMDocument getDocument() {
					return document;
				}
			};
			// WeChat uses the same handler as Alipay, so its result also clears the processing
			// flag.
			paymentDevice.executeOperation(this, new AlipayPaymentDeviceHandler(), document, rcTransactionOperation);
		}
	}

	@Override protected Log_User.Element getElementOnClickValidate() { return Log_User.Element.POPUP_PAYMENT_ALIPAY_WECHAT_CLICK_VALIDER; }

	/**
	 * Alipay and WeChat payments are mobile money payments, identified by the operation number of
	 * the terminal.
	 */
	@Override
	protected Reglement createReglement(OperationResult result, BigDecimal amount) {
		return new ReglementMobileMoney(reglementMode, result.getNumeroOperation(), amount);
	}

	/**
	 * Clears the processing flag before the shared result handling, so a new transaction can be
	 * started after any result, successful or not.
	 */
	protected class AlipayPaymentDeviceHandler extends PopupPayDeviceActivity.PaymentDeviceHandler {
		protected AlipayPaymentDeviceHandler() {
			super();
		}

		@Override
		public void onResult(OperationResult result) {
			processingOperation = false;
			super.onResult(result);
		}
	}

}
