/*
 * Recognizes a scanned barcode as a payment for one payment mode and starts the matching flow. The
 * constructor captures the current document and its amount to pay, and check() then looks up the
 * mode. Alipay or WeChat codes go to a payment device, prosodie gift card codes go through a
 * pre-add check and then a device transaction, and ticket codes go to the ticket add helper.
 * Results come back through ProcessListener: onNoMethodFound when nothing matched, onPaymentToAdd
 * after a successful reglement, and onFailed, onNeedPaymentDevice or onDone for the other
 * outcomes.
 */
package fr.zalritia.commons.process.reglement;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.encaissement.AddReglementsListeners;
import fr.zalritia.commons.popup.ValidationPopup;
import fr.zalritia.commons.utils.AddTPEProcess;
import fr.zalritia.core.device.RCPaymentDevice;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.animationMarketing.AnimationMarketing;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.ReglementIdentity;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.ReglementParamsManager;
import fr.zalritia.core.model.payment.ReglementsTypes;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.model.payment.reglements.ReglementCarteCadeau;
import fr.zalritia.core.model.payment.reglements.ReglementMobileMoney;
import fr.zalritia.core.model.payment.reglements.ReglementTicket;
import fr.zalritia.core.process.animationMarketing.CheckAnimationMarketingAuto;
import fr.zalritia.core.utils.TouchSoundsUtils;
import fr.zalritia.tpe.PayCodes;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.operationResult.OperationResult;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import org.json.JSONObject;

public class ReglementRecognizerProcess {

	private Activity activity;
	private ProcessListener listener;
	private String codeBarre;
	private Long idReglementMode;
	private ReglementMode reglementMode;
	private LMDocument doc;
	private BigDecimal toPayValue;

	public ReglementRecognizerProcess(Activity activity, ProcessListener listener, String codeBarre, Long idReglementMode) {
		this.activity = activity;
		this.listener = listener;
		this.codeBarre = codeBarre;
		this.idReglementMode = idReglementMode;
		this.doc = DocHolder.getInstance().getCurrentDoc();
		// The amount is read once here, and both device flows compute their amounts from this
		// snapshot rather than rereading the document when they run.
		this.toPayValue = doc.getToPayValue();
	}

	/**
	 * The constructor does not call this, so the caller must. Only a false result leads to
	 * onNoMethodFound; a matched flow reports later through the listener, often asynchronously.
	 */
	public void check(){
		boolean find = tryPaiementFor(idReglementMode);
		if(!find){
			listener.onNoMethodFound();
		}
	}

	/**
	 * Returns true as soon as a flow has been started, not when the payment succeeds. Mobile money
	 * matches only the Alipay or WeChat operators, gift cards only prosodie_demat, and ticket
	 * types only a barcode the ticket manager accepts; anything else falls through to false. The
	 * Long id from check() is unboxed here, so a null id throws NullPointerException.
	 */
	private boolean tryPaiementFor(long idReglementMode){
		reglementMode = ReglementMode.get(idReglementMode);

		// An unknown id gives null, which is logged as a warning and treated as no match.
		if(reglementMode == null){
			Log_Dev.reglement.w(ReglementRecognizerProcess.class, "tryPaiementFor", "erreur dans l'envoie des donnée depuis LMB: le mode de reglement est null", false);
			return false;
		}

		ReglementsTypes typeMode = reglementMode.getReglementType().getReglementTypes();

		Log_Dev.reglement.i(getClass(), "tryPaiementFor", "Tentative de reconnaissance de reglement : type : "+typeMode.name());

		if(typeMode == ReglementsTypes.mm_entrant){
			// The cast relies on mm_entrant modes carrying a MobileMoneyParamsManager; any other
			// params type would throw ClassCastException.
			ReglementParamsManager.MobileMoneyParamsManager mmParamsManager = (ReglementParamsManager.MobileMoneyParamsManager) reglementMode.getReglementParamsManager();
			if(mmParamsManager.getOperateur() == ReglementMobileMoney.Operateur.alipay
			|| mmParamsManager.getOperateur() == ReglementMobileMoney.Operateur.wechat){
				Log_Dev.reglement.i(ReglementRecognizerProcess.class, "tryPaiementFor", "Reconnaissance de "+mmParamsManager.getOperateur().toString());
				actForAliOrWeChat(mmParamsManager.getOperateur());
				return true;
			}
		}else if(typeMode == ReglementsTypes.kdo_carte_entrant){
			ReglementParamsManager.CarteCadeauParamsManager ccParamsManager = (ReglementParamsManager.CarteCadeauParamsManager) reglementMode.getReglementParamsManager();
			if(ccParamsManager.getOperateur() == ReglementCarteCadeau.Operateur.prosodie_demat){
				Log_Dev.reglement.i(ReglementRecognizerProcess.class, "tryPaiementFor", "Reconnaissance de prosodie");
				actForProsodie();
				return true;
			}
		}else if(typeMode == ReglementsTypes.tr_entrant || typeMode == ReglementsTypes.tr || typeMode == ReglementsTypes.kdo_chq_entrant){
			ReglementsTypes.TicketManager ticketManager = (ReglementsTypes.TicketManager) reglementMode.getReglementManager();
			Log_Dev.reglement.i(ReglementRecognizerProcess.class, "tryPaiementFor", "Reconnaissance reglement par ticket");
			if(ticketManager.isWellFormatted(codeBarre)){
				actForReglementTicket();
				return true;
			}
		}
		return false;
	}

	/**
	 * Prefers the favourite device and otherwise takes the first usable one. It returns null when
	 * neither exists, and callers turn that into onNeedPaymentDevice.
	 */
	private RCPaymentDevice getPaymentDevice(){
		RCPaymentDevice paymentDevice = RCPaymentDevice.Utils.getFavori();
		if(paymentDevice == null){
			//Pas de favori : on prend le premier utilisable
			paymentDevice = RCPaymentDevice.Utils.getFirstUtilisable();
		}

		return paymentDevice;
	}

	private void actForAliOrWeChat(ReglementMobileMoney.Operateur operateur){
		LMBDevise currentDevise = LMBDevise.getCurrentDevise();
		// The amount is rounded to the currency's decimals, made positive, then shifted into its
		// minor units. Example: -12.345 with 2 decimals gives 12.35, then 1235; with 0 decimals,
		// 12.5 rounds to 13.
		long c3Amount = toPayValue.setScale(currentDevise.getNbDecimals(), RoundingMode.HALF_UP).abs().movePointRight(currentDevise.getNbDecimals()).longValue();

		RCPaymentDevice paymentDevice = getPaymentDevice();
		if(paymentDevice != null) {
			final RCPaymentDevice device = paymentDevice;

			// The operation is posted to the main looper, so it runs on the UI thread whatever
			// thread called check(), and only after this method has returned.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					mOperationListener listener = new mOperationListener(activity) {
						@Override
						Reglement createReglement(ReglementMode reglementMode, OperationResult result) {
							// The reglement amount comes from the device result, not from
							// c3Amount. Result extras with null values are skipped, and because
							// they are applied after the three fixed keys, an extra with the same
							// name replaces them.
							Reglement reglement = new ReglementMobileMoney(reglementMode, result.getNumeroOperation(), result.getMontant());
							reglement.setExtra("signature", result.getSignature());
							reglement.setExtra("ticket_client", result.getTicketClient());
							reglement.setExtra("ticket_merchant", result.getTicketMerchant());
							for(Map.Entry<String, String> entry : result.getExtras().entrySet()){
								if(entry.getValue() != null){
									reglement.setExtra(entry.getKey(), entry.getValue());
								}
							}
							return reglement;
						}
					};
					if (operateur == ReglementMobileMoney.Operateur.alipay) {
						device.executeOperation(activity, listener, doc, PaymentDevice.Operation.TransactionAlipay(PayCodes.PaymentOperation.DEBIT, VendeurHolder.getCurrentID(), c3Amount, currentDevise.getRCCurrency(), String.valueOf(DocHolder.getInstance().getCurrentDoc().getKeyValue()), codeBarre, ""));
					} else {
						device.executeOperation(activity, listener, doc, PaymentDevice.Operation.TransactionWechat(PayCodes.PaymentOperation.DEBIT, VendeurHolder.getCurrentID(), c3Amount, currentDevise.getRCCurrency(), String.valueOf(DocHolder.getInstance().getCurrentDoc().getKeyValue()), codeBarre, ""));
					}
				}
			});
		}else{
			listener.onNeedPaymentDevice();
		}
	}

	/**
	 * Validation and creation are left to AddReglementsListeners, and success goes through
	 * endOnSuccess like the device flows. The helper reports (errMsg, errTitle), which is swapped
	 * here to match the order of ProcessListener.onFailed(errTitle, errMsg).
	 */
	private void actForReglementTicket(){
		AddReglementsListeners.tryAddReglementTicket(activity, reglementMode, codeBarre, new AddReglementsListeners.AddTicketListener() {
			@Override
			public void onSuccess(ReglementTicket reglementTicket) {
				endOnSuccess(reglementTicket);
			}

			@Override
			public void onFailed(String errMsg, String errTitle) {
				listener.onFailed(errTitle, errMsg);
			}
		});
	}

	/**
	 * Runs the pre-add check with the absolute remaining amount taken from the document's
	 * reglements. The device transaction starts only if the check calls onFinishWithReglementToAdd
	 * on onCompleteNeedingListener.
	 */
	private void actForProsodie(){
		CheckBeforeAdding.checkAddReglement(activity,
				DocHolder.getInstance().getCurrentDoc(),
				reglementMode,
				DocHolder.getInstance().getCurrentDoc().getReglements().getToPayValue().abs(),
				onCompleteNeedingListener);
	}

	/**
	 * Device callback shared by both device flows. After the default UI handling in
	 * super.onResult, a SUCCESS result is turned into a reglement by the subclass's
	 * createReglement and sent to endOnSuccess. Any other result type runs the payment-cancel
	 * marketing check and reports onFailed with the aborted-transaction title and the device's
	 * error label.
	 */
	private abstract class mOperationListener extends AddTPEProcess.DefaultUI {

		public mOperationListener(Activity activity) {
			super(activity);
		}

		@Override
		public void onResult(OperationResult result) {
			super.onResult(result);
			if (result.type == OperationResult.Type.SUCCESS) {
				Reglement reglement = createReglement(reglementMode, result);
				endOnSuccess(reglement);
			} else {
				CheckAnimationMarketingAuto.getInstance().checkAMs(AnimationMarketing.Declencheur.paiement, "Annulation de paiement");
				ReglementRecognizerProcess.this.listener.onFailed(activity.getString(R.string.transac_aborted), result.errorLabel);
			}
		}

		abstract Reglement createReglement(ReglementMode reglementMode, OperationResult result);
	}

	/**
	 * This field is initialized with the instance, so it already exists when actForProsodie passes
	 * it on. onAddReglementIdentity and onNotFinished are empty, so those outcomes send nothing to
	 * the ProcessListener.
	 */
	CompleteNeedingAfterReglementProcess.OnCompleteNeedingListener onCompleteNeedingListener = new CompleteNeedingAfterReglementProcess.OnCompleteNeedingListener() {
		@Override
		public void onFinishWithReglementToAdd() {
			LMBDevise currentDevise = DeviseHolder.getInstance().getCurrentDevise();
			// Same minor-unit conversion as in the mobile money flow, but the currency comes from
			// DeviseHolder here.
			long c3Amount = toPayValue.setScale(currentDevise.getNbDecimals(), RoundingMode.HALF_UP).abs().movePointRight(currentDevise.getNbDecimals()).longValue();

			RCPaymentDevice paymentDevice = getPaymentDevice();
			if(paymentDevice != null){
				mOperationListener listener = new mOperationListener(activity) {
					@Override
					Reglement createReglement(ReglementMode reglementMode, OperationResult result) {
						// Unlike the mobile money flow, the gift card reglement takes the
						// toPayValue snapshot as its amount instead of the amount the device
						// reports.
						Reglement reglement = new ReglementCarteCadeau(reglementMode, result.getNumeroOperation(), toPayValue);
						reglement.setExtra("signature", result.getSignature());
						reglement.setExtra("ticket_client", result.getTicketClient());
						reglement.setExtra("ticket_merchant", result.getTicketMerchant());
						for(Map.Entry<String, String> entry : result.getExtras().entrySet()){
							if(entry.getValue() != null){
								reglement.setExtra(entry.getKey(), entry.getValue());
							}
						}
						// The JSON dump is built only when tpe debug logging is on. A conversion
						// failure logs its message instead of propagating, so the reglement is
						// still returned.
						if(Log_Dev.tpe.d()){
							try {
								JSONObject json = Utils.JSONUtils.mapToJSON(result.getExtras());
								JSONObject jsonExt = Utils.JSONUtils.mapToJSON(reglement.getExtras());
								Log_Dev.tpe.d(ReglementRecognizerProcess.this.getClass(), "-- createReglement", json.toString()+"\r\n"+jsonExt.toString());
							}catch (Exception e){
								Log_Dev.tpe.d(ReglementRecognizerProcess.this.getClass(), "-- createReglement", e.getMessage());
							}

						}
						return reglement;
					}
				};
				// Unlike the Alipay and WeChat operations, this one starts directly on the calling
				// thread and is not posted to the main looper.
				PaymentDevice.Operation ope = PaymentDevice.Operation.TransactionProsodieDemat(PayCodes.PaymentOperation.DEBIT, VendeurHolder.getCurrentID(), c3Amount, "0", codeBarre);
				paymentDevice.executeOperation(activity, listener, doc, ope);
			}else{
				// Here listener is the ProcessListener field, because the local device listener
				// exists only inside the if block.
				listener.onNeedPaymentDevice();
			}
		}

		@Override
		public void onAddReglementIdentity(ReglementIdentity reglementIdentity) {

		}

		@Override
		public void onFinishWithNothingToAdd() {
			listener.onDone();
		}

		@Override
		public void onNotFinished() {

		}
	};

	/**
	 * Plays the touch sound and posts a 1500 ms confirmation popup to the UI thread, then calls
	 * onPaymentToAdd right away, so the listener can run before the popup appears.
	 */
	private void endOnSuccess(final Reglement reglement){
		TouchSoundsUtils.doSound(activity);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String message = activity.getString(R.string.reglement_added, reglement.getLibelle());
				new ValidationPopup(activity, message, 1500).show();
			}
		});
		listener.onPaymentToAdd(reglement);
	}

	public interface ProcessListener {
		void onNoMethodFound();
		void onNeedPaymentDevice();
		void onPaymentToAdd(Reglement reglement);
		void onDone();
		void onFailed(String errTitle, String errMsg);
	}

}
