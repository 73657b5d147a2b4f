/*
 * Base class for popup activities that take one payment and hand it back to the calling activity
 * through activity results. Callers start a subclass with open() or createIntent(), which put the
 * mode key and the amount into the intent under REQUEST_CODE_PAYMENT. onCreate reads these back
 * into reglementMode, toPayAmt and the first overpayment refund mode. A subclass ends through one
 * of the finish helpers, each of which writes extras into the launch intent and sets a private
 * result code. The caller then passes its own onActivityResult arguments to the static
 * manageActivityResult, which decodes the code, reattaches any serialized ReglementIdentity and
 * calls the matching PaymentAddedListener method.
 */
package fr.zalritia.commons.popup.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.RCPopupActivity;
import fr.zalritia.commons.activities.encaissement.ReglementLite;
import fr.zalritia.commons.activities.encaissement.especes.PopupPaymentEspeceActivity;
import fr.zalritia.commons.process.reglement.CompleteNeedingAfterReglementProcess;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.animationMarketing.AnimationMarketing;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.fidelity.fideliteConsoAdvantage.ConsoAdvantage;
import fr.zalritia.core.model.payment.ReglementIdentity;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.ReglementUtils;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.model.payment.reglements.ReglementTicket;
import fr.zalritia.core.process.animationMarketing.CheckAnimationMarketingAuto;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PopupAbstractPayBehavior extends RCPopupActivity {

	//Gestion reglement
    /**
     * Mode de reglement choisi pour cette activite
     */
    protected ReglementMode reglementMode;
    /**
     * First mode of reglementMode's overpayment refund list, set in onCreate; stays null when that
     * list is empty.
     */
    protected ReglementMode remboursementMode;
    /**
     * Montant du règlement attendu par les activitée de PayBahvior
     */
    protected BigDecimal toPayAmt;
    /**
     * When a subclass sets this, the helpers that return payments or lite payments add it as JSON
     * under REGLEMENT_IDENTITY. manageActivityResult then copies it onto each returned payment.
     * The error, conso advantage and close paths do not send it.
     */
    protected ReglementIdentity reglementIdentity = null;

	//Référence pour envoyer les données à l'activité précédente
	protected static final String PAYMENT_ID_REGLEMENT_MODE = "id_reglement_mode";
	private static final String PAYMENT_ARRAYLIST = "payment_array";
	private static final String PAYMENT = "payment";
    private static final String COMPLETE_WITH_RENDU = "complete_with_rendu";
	private static final String REFUND = "refund";
	private static final String ERROR_MSG = "error_msg";
    private static final String ERROR_TITLE = "error_title";
    private static final String REGLEMENT_IDENTITY = "reglement_identity";
    public static final String DEVICE_UUID = "device_uuid";
	/**
	 * Used by both open() overloads; manageActivityResult returns false at once for any other
	 * request code.
	 */
	public static final int REQUEST_CODE_PAYMENT = 1125;

	private static final int RESULT_CODE_PAYMENT_ADDED = 541;
	private static final int RESULT_CODE_LIST_PAYMENT_ADDED = 671;
	private static final int RESULT_CODE_LIST_PAYMENT_LITE_ADDED = 672;

	private static final String CONSO_ADVANTAGE = "conso_advantage";
	private static final int RESULT_CODE_CONSO_ADVANTAGE_ADDED = 784;

	private static final int RESULT_CODE_LIST_PAYMENT_ADDED_ACT_REFUND = 673;
	/**
	 * Protected so subclasses can return it. The handler then reopens PopupPaymentEspeceActivity
	 * for the document's remaining amount instead of adding a payment.
	 */
	protected static final int RESULT_CODE_START_ESPECES_NO_MONNAYEUR = 674;
	private static final int RESULT_CODE_ERROR = 132;

	public static final String TO_PAY_AMT = "to_pay_amt";

	/**
	 * Init de l'activité
	 * @param parentActivity Activité appelante
	 * @param classe Classe a appeler
	 * @param reglementMode Mode de règlement a présenter
	 * @param toPay Montant a encaisser.
	 * @return Un intent correctement initialisé pour appeler l'activité
	 */
	protected static Intent createIntent(Activity parentActivity, Class classe, ReglementMode reglementMode, BigDecimal toPay){
        Intent intent = new Intent(parentActivity, classe);
        // The mode travels as its key and is resolved again with ReglementMode.get in onCreate.
        // The maximum amount goes as a string, which is empty when the mode has no maximum for the
        // current sale.
        intent.putExtra("ref_reglement_mode",reglementMode.getKeyValue());
		// The amount crosses the intent as a double rather than a BigDecimal and is rebuilt in
		// onCreate.
		intent.putExtra(TO_PAY_AMT,toPay.doubleValue());
		intent.putExtra("montant_max",reglementMode.getMontantMaxForCurrentVente() != null ? reglementMode.getMontantMaxForCurrentVente().toString() : "");
		return intent;
	}

	/**
	 * Lancé l'activité de paimeent
	 * @param parentActivity Activity appelante
	 * @param intent Intent de création par les factory de l'activité (si besoin)
	 * @param toPay Montant à encaisser
	 */
	public static void open(Activity parentActivity, Intent intent, BigDecimal toPay){
		// Overwrites any amount the factory intent already carries, so the toPay given here wins.
		intent.putExtra(TO_PAY_AMT,toPay.doubleValue());
		parentActivity.startActivityForResult(intent, REQUEST_CODE_PAYMENT);
		// Entry animation paired with the slide_exit_to_top exit used in afterFinish.
		parentActivity.overridePendingTransition(R.anim.slide_enter_from_top, 0);
	}

	/**
	 * Lancer une activité simple de règllement
	 * @param parentActivity Activité appelante
	 * @param reglementMode Mode de règlement a présenter
	 * @param toPay Montant a encaisser.
	 * @param classe Activité à lancer
	 */
	public static void open(Activity parentActivity, ReglementMode reglementMode, BigDecimal toPay, Class classe){
		Intent intent = createIntent(parentActivity, classe, reglementMode, toPay);
		parentActivity.startActivityForResult(intent, REQUEST_CODE_PAYMENT);
		parentActivity.overridePendingTransition(R.anim.slide_enter_from_top, 0);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only forwards to the static process handler; results of payment popups are not passed to
		// manageActivityResult from here.
		CompleteNeedingAfterReglementProcess.onActivityResult(requestCode, resultCode, data);
	}

    /**
     *
     * @return Renvoi TRUE si le résultat a été traité
     */
	public static boolean manageActivityResult(Activity activity, LMDocument doc, int requestCode, int resultCode, Intent data, PaymentAddedListener paymentAddedListener) {
		// Returns false for a foreign request code and for an unknown result code, including the
		// RESULT_OK sent by close(). Every handled branch returns true, even when it ends up
		// calling nothing, such as with a null advantage list or a mode id that is not found.
		Log_Dev.vente.i(PopupAbstractPayBehavior.class, "manageActivityResult", "RequestCode : " + requestCode + " - resultCode : " + resultCode);

		if (requestCode == REQUEST_CODE_PAYMENT) {
			if(resultCode == RESULT_CODE_ERROR){
				String errorMsg = data.getStringExtra(ERROR_MSG);
				String errorTitle = data.getStringExtra(ERROR_TITLE);
				paymentAddedListener.onError(activity, errorMsg, errorTitle);
			}
			else if (resultCode == RESULT_CODE_PAYMENT_ADDED) {
				Reglement reglement = data.getParcelableExtra(PAYMENT);
				boolean completeWithRendu = data.getBooleanExtra(COMPLETE_WITH_RENDU, false);
				// The identity is attached before the listener runs, so the listener already sees
				// it on the payment.
				setReglementIdentity(data, reglement);
				paymentAddedListener.onPaymentAdded(activity, doc, reglement, completeWithRendu);
			}
			else if(resultCode == RESULT_CODE_CONSO_ADVANTAGE_ADDED){
				ArrayList<ConsoAdvantage> consoAdvantages = data.getParcelableArrayListExtra(CONSO_ADVANTAGE);
				if(consoAdvantages != null){
					paymentAddedListener.onConsosAdvantagesAdded(doc, consoAdvantages);
				}
			}
			else if (resultCode == RESULT_CODE_LIST_PAYMENT_ADDED) {
				List<Reglement> reglements = data.getParcelableArrayListExtra(PAYMENT_ARRAYLIST);

				boolean completeWithRendu = data.getBooleanExtra(COMPLETE_WITH_RENDU, false);
				if (reglements != null) {
					// The same identity is set on every payment of the list.
					for(Reglement reglement : reglements){
						setReglementIdentity(data, reglement);
					}
					paymentAddedListener.onPaymentListAdded(doc, reglements, completeWithRendu);
				}
			}
			else if (resultCode == RESULT_CODE_LIST_PAYMENT_LITE_ADDED) {
                // Lite results carry only an amount and a number. The mode id sent by
                // finishWithListPaymentAddedLite lets each one be rebuilt into a full
                // ReglementTicket through ReglementUtils.getCheqFromVal.
                long id_reglement_mode = data.getLongExtra(PAYMENT_ID_REGLEMENT_MODE, -1);
                List<ReglementLite> reglements = data.getParcelableArrayListExtra(PAYMENT_ARRAYLIST);
                List<Reglement> toSend = new ArrayList<>();
				if (reglements != null) {
                    for(ReglementLite reglementLite : reglements){
                        ReglementMode reglementMode = ReglementMode.get(id_reglement_mode);
                        ReglementTicket reglementTicket = ReglementUtils.getCheqFromVal(reglementLite.getAmount(), reglementLite.getNumero(), reglementMode);
                        setReglementIdentity(data, reglementTicket);
                        toSend.add(reglementTicket);
                    }
                    // completeWithRendu is always false here, because the lite writer never sends
                    // that extra.
                    paymentAddedListener.onPaymentListAdded(doc, toSend, false);
				}
			}
			else if (resultCode == RESULT_CODE_LIST_PAYMENT_ADDED_ACT_REFUND) {
				Reglement reglement = data.getParcelableExtra(PAYMENT);
				Reglement refund = data.getParcelableExtra(REFUND);
				// Only the payment gets the identity; the refund is passed on without it.
				setReglementIdentity(data, reglement);
				paymentAddedListener.onPaymentAddedAndActRefund(doc, reglement, refund);
			}
			else if(resultCode == RESULT_CODE_START_ESPECES_NO_MONNAYEUR){
				long id_reglement_mode = data.getLongExtra(PAYMENT_ID_REGLEMENT_MODE, -1);
				// A missing extra reads as -1. That value, zero and any unknown id are only
				// logged, and no popup opens.
				if(id_reglement_mode > 0){
					ReglementMode reglementMode = ReglementMode.get(id_reglement_mode);
					if(reglementMode != null){
						// Uses doc.getToPayValue(), the document's current amount, not the amount
						// of the popup that just returned.
						PopupPaymentEspeceActivity.open(activity, reglementMode, doc.getToPayValue(), true);
					}
					else{
						Log_Dev.reglement.i(PopupAbstractPayBehavior.class, "manageActivityResult.RESULT_CODE_START_ESPECES_NO_MONNAYEUR", "Mode non trouvé. ID : " + id_reglement_mode);
					}
				}
				else{
					Log_Dev.reglement.i(PopupAbstractPayBehavior.class, "manageActivityResult.RESULT_CODE_START_ESPECES_NO_MONNAYEUR", "Mode non trouvé. ID : " + id_reglement_mode);
				}

			}
			else {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Parses the JSON string written by the finish helpers. With no extra, the payment is left as
	 * it is. Malformed JSON is only printed, and the payment stays without an identity.
	 */
	private static void setReglementIdentity(Intent data, Reglement reglement) {
		String strIdentity = data.getStringExtra(REGLEMENT_IDENTITY);
		if(strIdentity != null){
			try {
				reglement.setReglementIdentite(ReglementIdentity.fromJson(new JSONObject(strIdentity)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Requires the launch intent to carry a mode key that ReglementMode.get resolves, since
		// the following lines use the mode directly.
		reglementMode = ReglementMode.get(intent.getLongExtra("ref_reglement_mode", -1));
		// A missing amount extra reads as 0.0.
		toPayAmt = GetterUtil.getBigDecimal(Double.valueOf(intent.getDoubleExtra(TO_PAY_AMT, 0.0)));

		List<ReglementMode> remboursement = reglementMode.getModesRemboursementTropPercu();
		if(!remboursement.isEmpty()){
			// Only the first refund mode is kept; any later ones are ignored.
			remboursementMode = remboursement.get(0);
		}
	}

    protected void setReglementForFinish(Reglement reglement){
        setReglementForFinish( reglement, false);
    }

	protected void setReglementForFinish(Reglement reglement, boolean isAutorefund){
		// Results are written into the launch intent itself, so the caller also receives the
		// original extras such as ref_reglement_mode and to_pay_amt.
		Intent resultIntent = getIntent();
		resultIntent.putExtra(PAYMENT, reglement);
		resultIntent.putExtra(COMPLETE_WITH_RENDU, isAutorefund);

		if(reglementIdentity != null){
			resultIntent.putExtra(REGLEMENT_IDENTITY, reglementIdentity.toJson().toString());
		}
		// Only records the result; finishing is left to the caller, unlike finishWithPaymentAdded.
		setResult(RESULT_CODE_PAYMENT_ADDED, resultIntent);
	}

	protected void setReglementAndRefund(Reglement reglement, Reglement refund){
		Intent resultIntent = getIntent();
		resultIntent.putExtra(PAYMENT, reglement);
		resultIntent.putExtra(REFUND, refund);
		if(reglementIdentity != null){
			resultIntent.putExtra(REGLEMENT_IDENTITY, reglementIdentity.toJson().toString());
		}
		// Records the payment and its refund under their own result code without finishing;
		// finishWithPaymentAddedAndActRefund adds the finish.
		setResult(RESULT_CODE_LIST_PAYMENT_ADDED_ACT_REFUND, resultIntent);
	}

    protected void finishWithPaymentAdded(Reglement reglement){
        finishWithPaymentAdded(reglement, false);
    }

    protected void finishWithPaymentAdded(Reglement reglement, boolean isAutorefund){
        setReglementForFinish(reglement, isAutorefund);
        finish();
    }

    protected void finishWithConsoAdvantageAdded(List<ConsoAdvantage> consoAdvantages){
		Intent resultIntent = getIntent();
		// Copies the list into an ArrayList because putParcelableArrayListExtra needs one. No
		// identity is attached on this path.
		resultIntent.putParcelableArrayListExtra(CONSO_ADVANTAGE, new ArrayList<>(consoAdvantages));
		setResult(RESULT_CODE_CONSO_ADVANTAGE_ADDED, resultIntent);
		finish();
	}

    protected void finishWithListPaymentAdded(List<Reglement> reglements){
        finishWithListPaymentAdded(reglements, false);
    }

    protected void finishWithListPaymentAdded(List<Reglement> reglements, Boolean isAutorefund){
        setReglementForFinish(reglements, isAutorefund);
        finish();
    }

	protected void setReglementForFinish(List<Reglement> reglements){
		setReglementForFinish(reglements, false);
    }

	protected void setReglementForFinish(List<Reglement> reglements, boolean isAutoRefund){
		Intent resultIntent = getIntent();
		// The cast requires callers to pass an actual ArrayList.
		resultIntent.putParcelableArrayListExtra(PAYMENT_ARRAYLIST, (ArrayList<? extends Parcelable>) reglements);
		resultIntent.putExtra(COMPLETE_WITH_RENDU, isAutoRefund);
		if(reglementIdentity != null){
			resultIntent.putExtra(REGLEMENT_IDENTITY, reglementIdentity.toJson().toString());
		}
		setResult(RESULT_CODE_LIST_PAYMENT_ADDED, resultIntent);
    }

    protected void finishWithPaymentAddedAndActRefund(Reglement reglement, Reglement refund){
        setReglementAndRefund(reglement, refund);
        finish();
    }

    protected void finishWithListPaymentAddedLite(List<ReglementLite> reglements){
        Intent resultIntent = getIntent();
        // Same ArrayList requirement as the full payment list.
        resultIntent.putParcelableArrayListExtra(PAYMENT_ARRAYLIST, (ArrayList<? extends Parcelable>) reglements);
        // The mode id lets manageActivityResult rebuild every lite entry with this popup's mode.
        resultIntent.putExtra(PAYMENT_ID_REGLEMENT_MODE, reglementMode.getKeyValue());
		if(reglementIdentity != null){
			resultIntent.putExtra(REGLEMENT_IDENTITY, reglementIdentity.toJson().toString());
		}
        setResult(RESULT_CODE_LIST_PAYMENT_LITE_ADDED, resultIntent);
        finish();
    }

    protected void finishOnError(String errorMsg, String errorTitle){
        Intent resultIntent = getIntent();
        resultIntent.putExtra(ERROR_MSG, errorMsg);
        resultIntent.putExtra(ERROR_TITLE, errorTitle);
        setResult(RESULT_CODE_ERROR, resultIntent);
		// The error exit and finishNoPaymentAdded run the marketing animation check with the
		// paiement trigger; the payment-added exits do not.
		CheckAnimationMarketingAuto.getInstance().checkAMs(AnimationMarketing.Declencheur.paiement, "PopupAbstractPayBehavior finishOnError");
        finish();
    }

	@Override
	protected void afterFinish() {
		// Exit animation matching the slide_enter_from_top applied by open().
		overridePendingTransition(0, R.anim.slide_exit_to_top);
    }

    protected void waitAndFinish() {
        // The default delay is 1000 ms.
        waitAndFinish(1000);
    }

    protected void waitAndFinish(int delay) {
		Log_Dev.activity.i(getClass(), "waitAndFinish", Utils.getLogStack());
		// Posts to the main looper, so finish runs on the UI thread after the delay. An exception
		// thrown by finish is logged, not rethrown.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
				Log_Dev.activity.i(getClass(), "waitAndFinish", "run");
				try {
                    finish();
                } catch (Exception e) {
					Log_Dev.activity.e(getClass(), "waitAndFinish", e.getMessage(), e);
                }
            }
        }, delay);
    }

	@Override
	public boolean vendeurHasToBeLogged() {
		// Returns false for every subclass that does not override it again.
		return false;
	}

	@Override
    protected boolean executeOnBackPressed() {
        // A back press goes through close() and then returns true.
        close();
        return true;
    }

    protected void close() {
        KeyboardUtils.hideKeyboard(getActivity());
        // Cancelling sets RESULT_OK, which manageActivityResult does not handle, so no listener
        // method is called.
        this.setResult(Activity.RESULT_OK, getIntent());
        finishNoPaymentAdded();
    }

	/**
	 * Shared by close(); runs the marketing animation check before finishing.
	 */
	protected void finishNoPaymentAdded(){
		CheckAnimationMarketingAuto.getInstance().checkAMs(AnimationMarketing.Declencheur.paiement, "PopupAbstractPayBehavior finishNoPaymentAdded()");
		finish();
	}
}
