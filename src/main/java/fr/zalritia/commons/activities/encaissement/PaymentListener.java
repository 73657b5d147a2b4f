/*
 * Routes a cashier's chosen payment mode to the matching entry step, and reverses payments already
 * recorded on a document. onClick stores the activity, document, amount due, currency id and the
 * two listeners in fields, then hands the mode to ReglementSelecterProcess, which calls back one
 * of the launch methods. The launch methods read those fields, so onClick must run before any of
 * them. Most launch methods only open a popup activity with the amount due; a few build Reglement
 * objects here and pass them straight to the PaymentAddedListener. The nested Cancellation classes
 * pick a strategy by payment type; when any device step succeeds, they remove the payment from the
 * document, may open the cash drawer, and then run the end callback.
 */
package fr.zalritia.commons.activities.encaissement;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.encaissement.cheqTickets.PopupCheqTicketPaymentNew;
import fr.zalritia.commons.activities.encaissement.especes.MonnayeurOperation;
import fr.zalritia.commons.activities.encaissement.especes.PopupPaymentEspeceActivity;
import fr.zalritia.commons.activities.encaissement.paymentPopup.PopupAvoirActivity;
import fr.zalritia.commons.activities.encaissement.paymentPopup.PopupCarteCadeauActivity;
import fr.zalritia.commons.activities.encaissement.paymentPopup.PopupLyfPayActivity;
import fr.zalritia.commons.activities.encaissement.paymentPopup.PopupPayAlmaActivity;
import fr.zalritia.commons.activities.encaissement.paymentPopup.PopupPayCardActivityOld;
import fr.zalritia.commons.activities.encaissement.paymentPopup.PopupPayChequeActivity;
import fr.zalritia.commons.activities.encaissement.paymentPopup.PopupPayDefaultActivity;
import fr.zalritia.commons.activities.encaissement.paymentPopup.PopupPayPorteMonnaieActivity;
import fr.zalritia.commons.activities.encaissement.paymentPopup.PopupGarvimexActivity;
import fr.zalritia.commons.activities.encaissement.paymentPopup.fidelite.PopupPayCoupons;
import fr.zalritia.commons.activities.encaissement.paymentPopup.fidelite.PopupPayFidelite;
import fr.zalritia.commons.activities.popup.SwitchDevicePopup;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.MultiCheckChoicePopup;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.popup.payments.PaymentAddedListener;
import fr.zalritia.commons.process.amProcess.AnimationMarketingVenteEffect;
import fr.zalritia.commons.process.reglement.ReglementSelecterProcess;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.Selectable;
import fr.zalritia.core.device.RCPaymentDevice;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.marketPlace.modules.ModuleLyfPay;
import fr.zalritia.core.marketPlace.payment.EcheancesConfig;
import fr.zalritia.core.model.clients.LMBClientAvoir;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.Reglements;
import fr.zalritia.core.model.payment.ReglementsTypes;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.model.payment.reglements.ReglementAvoir;
import fr.zalritia.core.model.payment.reglements.ReglementCard;
import fr.zalritia.core.model.payment.reglements.ReglementCarteCadeau;
import fr.zalritia.core.model.payment.reglements.ReglementCashLess;
import fr.zalritia.core.model.payment.reglements.ReglementCheque;
import fr.zalritia.core.model.payment.reglements.ReglementChequeRendu;
import fr.zalritia.core.model.payment.reglements.ReglementEcheances;
import fr.zalritia.core.model.payment.reglements.ReglementMobileMoney;
import fr.zalritia.core.model.terminalCaisse.LMBTiroirCaisse;
import fr.zalritia.core.monnayeur.MonnayeurModel;
import fr.zalritia.core.printer.DrawerManager;
import fr.zalritia.core.process.animationMarketing.AMApplicationListener;
import fr.zalritia.core.process.animationMarketing.AMApplicationResult;
import fr.zalritia.core.utils.Utils;
import fr.zalritia.tpe.CardType;
import fr.zalritia.tpe.Currency;
import fr.zalritia.tpe.PayCodes;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.operationResult.OperationListener;
import fr.zalritia.tpe.operationResult.OperationResult;
import fr.zalritia.tpe.garvimex.GarviMexDevice;
import fr.zalritia.tpe.ui.UIBuiltIn;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds the state of one payment selection at a time: each call to onClick overwrites every field,
 * so a callback still pending from an earlier selection will read the newer values.
 */
public class PaymentListener implements ReglementSelecterProcess.ReglementListener {

    protected Activity activity ;
    protected LMDocument document ;
    protected PaymentAddedListener listener;
    /**
     * Amount still due as given to onClick. launchCardProcess replaces it with the current
     * document's amount when a marketing advantage was applied.
     */
    protected BigDecimal toPayValue ;
    protected long idDevise ;
    /**
     * Receives the list of card types when the selection offers more than one.
     */
    protected ReglementSelecterProcess.AskCardTypeListener askCardTypeListener;

    /**
     * Builds an empty listener; nothing works until onClick has filled the fields.
     */
    public PaymentListener(){
    }

    /**
     * Stores the context of one payment attempt and starts the mode selection; every launch method
     * below depends on these fields.
     */
    public void onClick(final Activity activity, final LMDocument document, final BigDecimal toPayValue, ReglementMode rm, long idDevise, PaymentAddedListener paymentAddedListener, final ReglementSelecterProcess.AskCardTypeListener ctl) {
        this.activity = activity ;
        this.document = document ;
        this.toPayValue = toPayValue ;
        this.idDevise = idDevise ;
        this.listener = paymentAddedListener ;
        this.askCardTypeListener = ctl ;

        // Only the constructor is invoked and the instance is not kept; any choice it makes
        // reaches this object through its ReglementListener methods.
        new ReglementSelecterProcess(rm, this) ;
    }

    @Override
    public void launchEspecePayment(ReglementMode reglementType) {
        // Like the other popup launchers, this only opens the activity with the stored amount;
        // nothing is sent to the PaymentAddedListener from here.
        PopupPaymentEspeceActivity.open(activity, reglementType, toPayValue);
    }

    @Override
    public void launchChequePayment(ReglementMode reglementType) {
        PopupPayChequeActivity.open(activity, reglementType, toPayValue);
    }

    @Override
    public void launchChequeTicketPayment(ReglementMode reglementType) {
        PopupCheqTicketPaymentNew.open(activity, reglementType, toPayValue);
    }

    /**
     * When several card types are possible, the choice is delegated to askCardTypeListener, after
     * the same terminal check as the single-type overload.
     */
    @Override
    public void launchCardProcess(final ReglementMode mode, List<CardType> cardTypes){
        if(checkAcceptTPE(mode)) {
            askCardTypeListener.askCardType(mode, cardTypes) ;
        }
    }

    /**
     * Checks the terminal configuration, lets marketing effects tied to this payment mode run, and
     * only then opens the card popup with the resulting amount.
     */
    @Override
    public void launchCardProcess(final ReglementMode mode, final CardType cardType){
        if(checkAcceptTPE(mode)) {

            Log_Dev.am.i(PaymentListener.class, "launchCardProcess", "checkPaymentTypeEffets") ;
            AnimationMarketingVenteEffect.checkPaymentTypeEffets(
                    activity,
                    mode.getKeyValue(),
                    new AMApplicationListener(9L) {
                        @Override
                        public void onDone(AMApplicationResult result) {
                            Log_Dev.am.i(PaymentListener.class, "launchCardProcess", "checkPaymentTypeEffets.onDone") ;

                            // An applied advantage can change the sale, so the amount due is read
                            // again from the current document; when none applied, the stored value
                            // is kept.
                            if(result.advantageApplied){
                                toPayValue = DocHolder.getInstance().getCurrentDoc().getToPayValue() ;
                            }

                            // getFavori may return null; the popup receives whatever it returns.
                            PopupPayCardActivityOld.open(activity, toPayValue, mode, cardType, RCPaymentDevice.Utils.getFavori());

                        }
                    }) ;

        }
    }

    /**
     * Refuses a card payment only in one case: the mode accepts connected terminals, does not
     * accept disconnected entry, and no usable device exists. Example: true, false and an empty
     * device list give an error popup and false; every other combination returns true.
     */
    private boolean checkAcceptTPE(ReglementMode mode){
        boolean acceptConnecte = mode.getAcceptConnecte();
        boolean acceptDeconnecte = mode.getAcceptDeconnecte();
        // This flag is true when the list of usable devices is empty.
        boolean paymentDevice = RCPaymentDevice.Utils.getPaymentDevicesUtilisables().isEmpty();

        if(acceptConnecte && !acceptDeconnecte && paymentDevice) {
            MessagePopupNice.show(activity, CommonsCore.getResourceString(activity, R.string.erreur_config_payment_card), CommonsCore.getResourceString(activity, R.string.error));
            return false ;
        }

        return true ;
    }

    @Override
    public void launchAvoirUseProcess(final ReglementMode reglementMode) {
        PopupAvoirActivity.open(activity, reglementMode, toPayValue);
    }

    /**
     * Picks the credit-note amount and the wording, then asks for confirmation. Example: a max of
     * 50 with 80 due (sign ignored) gives 50 and the maximum message; a max of 100 gives the full
     * 80; with no max, the full amount due is used.
     */
    @Override
    public void launchAvoirGenerateProcess(ReglementMode reglementType) {

        String message;
        BigDecimal amount;

        BigDecimal maxValue = reglementType.getMontantMaxForCurrentVente();
        if(maxValue != null){
            // The comparison uses the absolute amount due, so a negative toPayValue is capped the
            // same way as a positive one.
            if(reglementType.getMontantMaxForCurrentVente().compareTo(Reglements.absolute(this.toPayValue)) < 0){
                message = CommonsCore.getResourceString(activity, R.string.montant_maximum_avoir,
                        LMBPriceDisplay.getDisplayablePrice(Reglements.absolute(maxValue), true)) ;
                amount = maxValue ;
            } else {
                message = CommonsCore.getResourceString(activity, R.string.generate_avoir_for,
                        LMBPriceDisplay.getDisplayablePriceWithDevise(Reglements.absolute(toPayValue), DeviseHolder.getInstance().getCurrentDevise())) ;
                amount = this.toPayValue;
            }
        } else {
            message = CommonsCore.getResourceString(activity, R.string.generate_avoir_for,
                    LMBPriceDisplay.getDisplayablePriceWithDevise(Reglements.absolute(toPayValue), DeviseHolder.getInstance().getCurrentDevise())) ;
            amount = this.toPayValue;
        }

        // absolute is applied again because amount may still be the raw, possibly negative,
        // toPayValue.
        displayPopupAvoir(message, Reglements.absolute(amount));
    }

    /**
     * Only a yes answer creates the credit note; a no answer does nothing and records no payment.
     */
    protected void displayPopupAvoir(String message, final BigDecimal amount){
        String title = CommonsCore.getResourceString(activity, R.string.pay_meth_avoir);
        YesNoPopupNice popupNice = new YesNoPopupNice(message, title);
        popupNice.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
            @Override
            public void onPopupValidated(boolean result) {
                if(result){
                    createAvoirGenerate(amount);
                }
            }
        });
        popupNice.show(activity);
    }

    /**
     * Shows a progress indicator while LMBClientAvoir creates the credit note for the stored
     * document. Success and error both funnel into onResult, which runs on the UI thread.
     */
    protected void createAvoirGenerate(BigDecimal amount){

        final LMBSVProgressHUD loading = new LMBSVProgressHUD(activity).showInView(400);
        LMBClientAvoir.createAvoirClient(document, amount, new LMBClientAvoir.AvoirResult() {
            @Override
            public void onSuccess(ReglementAvoir.AvoirGenerate avoirGenerate) {
                onResult(avoirGenerate, true);
            }

            @Override
            public void onError(boolean connectionResult) {
                onResult(null, connectionResult);
            }

            // When the service cannot be reached, asks the user on the UI thread whether to create
            // the credit note anyway, and hands the answer back through listener.run.
            @Override
            public void onModeDegrade(final Utils.BooleanListener listener) {
                PaymentListener.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final YesNoPopupNice popup = new YesNoPopupNice(PaymentListener.this.activity.getString(R.string.no_internet_forcer_generer_avoir),
                                CommonsCore.getResourceString(PaymentListener.this.activity, R.string.warning));

                        popup.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
                            @Override
                            public void onPopupValidated(boolean result) {
                                listener.run(result);
                            }
                        });
                        // The popup cannot be cancelled, so the user has to give a yes or no
                        // answer before the flow can go on.
                        popup.setCancellable(false);
                        popup.setYesButtonText(CommonsCore.getResourceString(PaymentListener.this.activity, R.string.oui));
                        popup.setNoButtonText(CommonsCore.getResourceString(PaymentListener.this.activity, R.string.non));
                        popup.show(PaymentListener.this.activity);
                    }
                });
            }

            // Dismisses the indicator in every case. A generated note is passed to the
            // PaymentAddedListener; a failure shows an error only when connectionResult is true,
            // and stays silent otherwise.
            private void onResult(final ReglementAvoir.AvoirGenerate avoirGenerate, final boolean connectionResult) {
                PaymentListener.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loading.dismiss();
                        if(avoirGenerate != null){
                            PaymentListener.this.listener.onPaymentAdded(PaymentListener.this.activity, document, avoirGenerate);
                        } else {
                            if(connectionResult){
                                MessagePopupNice.show(PaymentListener.this.activity, R.string.impossible_creer_avoir_lmb);
                            }
                        }
                    }
                });
            }
        });


    }

    @Override
    public void launchMobileMoneyOperation(ReglementMode reglementType, ReglementMobileMoney.Operateur operateur) {
        // The process object is started and not kept; its own flow handles the outcome.
        MobileMoneyPaymentProcess mmPayment = new MobileMoneyPaymentProcess(activity, toPayValue, reglementType, operateur);
        mmPayment.start();
    }

    @Override
    public void launchCompteClient(ReglementMode reglementType) {
        PopupPayPorteMonnaieActivity.open(activity, reglementType, toPayValue);
    }

    @Override
    public void launchDefault(ReglementMode reglementType) {
        PopupPayDefaultActivity.open(activity, reglementType, toPayValue);
    }

    /**
     * Records the full amount due at once, with no popup, together with its display conversion and
     * the terminal's currency.
     */
    @Override
    public void launchDefaultWithoutPopup(ReglementMode reglementType) {
        listener.onPaymentAdded(activity, document, new Reglement(reglementType,
                toPayValue,
                DeviseHolder.convertAmtForShowing(toPayValue),
                DeviseHolder.getInstance().getCurrentTerminalDevise()));
    }

    @Override
    public void launchFidelitePayment(ReglementMode reglementType) {
        // The fidelity check reads the client of DocHolder's current document, not the document
        // stored by onClick.
        if(!DocHolder.getInstance().getCurrentDoc().getClient().hasActiveFidelityAccount()) {
            RCToast.makeText(activity, CommonsCore.getResourceString(activity, R.string.no_fidelity_account));
        }else{
            PopupPayFidelite.open(activity, reglementType, toPayValue);
        }
    }

    @Override
    public void launchBonAchatPayment(ReglementMode reglementType) {
        // Same account check as launchFidelitePayment, but for vouchers.
        if(!DocHolder.getInstance().getCurrentDoc().getClient().hasActiveFidelityAccount()) {
            RCToast.makeText(activity, CommonsCore.getResourceString(activity, R.string.no_fidelity_account));
        }else{
            PopupPayCoupons.open(activity, reglementType, toPayValue);
        }
    }

    @Override
    public void launchCashless(ReglementMode reglementType) {
        PopupGarvimexActivity.open(activity, reglementType, toPayValue);
    }

    @Override
    public void launchCarteCadeau(ReglementMode reglementType) {
        PopupCarteCadeauActivity.open(activity, reglementType, toPayValue);
    }

    /**
     * Lists the cheques held in the drawer, lets the user pick some, and records each pick as an
     * outgoing cheque. Any exception in building the list, including a missing "cheques_en_caisse"
     * entry that leaves chequesEnCaisse null, ends in the error popup at the bottom.
     */
    @Override
    public void launchChequeRendu(ReglementMode reglementType) {
        try {
            ReglementsTypes.ChequeRenduManager.ChequesEnCaisse chequesEnCaisse = (ReglementsTypes.ChequeRenduManager.ChequesEnCaisse) document.getDataVolatile("cheques_en_caisse");


            final List<Selectable> listSelect = new ArrayList<>();
            List<ReglementCheque> chequesMoves = chequesEnCaisse.getChequesMoves();
            // Most recent cheques first
            Collections.sort(chequesMoves, new Comparator<ReglementCheque>() {
                // The formatter belongs to this comparator instance and is not shared with other
                // sorts.
                private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE);
                @Override
                public int compare(ReglementCheque o1, ReglementCheque o2) {
                    // A date that fails to parse makes the pair compare as equal; Collections.sort
                    // is stable, so such cheques keep their previous relative order.
                    try {
                        Date d1 = dateFormatter.parse(o1.getDateAjoutPayment());
                        Date d2 = dateFormatter.parse(o2.getDateAjoutPayment());
                        return d2.compareTo(d1);
                    } catch (Exception ignored) {
                    }
                    return 0 ;
                }
            });
            // The validation callback looks cheques up by position through getChequesMoves()
            // again, so these positions refer to the sorted order.
            for (int i = 0; i < chequesMoves.size(); i++) {
                final ReglementCheque rc = chequesMoves.get(i) ;
                // The selectable's id is its position in the sorted list.
                final int id = i ;
                listSelect.add(new Selectable() {
                    @Override
                    public long getId() {
                        return id;
                    }

                    @Override
                    public String getLabel(Context context) {
                        // The label is the date, then the number if it is not blank, then the
                        // amount with its currency, separated by runs of five spaces.
                        String t = rc.getDateAjoutPayment() + "     ";
                        String numero = rc.getNumero();
                        if (StringUtils.isNotBlank(numero)) {
                            t += numero + "     ";
                        }
                        t += LMBPriceDisplay.getDisplayablePriceWithDevise(rc.getAmountDevise(), rc.getDevise());
                        return t;
                    }
                });
            }

            final MultiCheckChoicePopup popup = new MultiCheckChoicePopup(activity, CommonsCore.getResourceString(activity, R.string.choice_cheques), listSelect) ;
            popup.setOnPopupValidated(new MultiCheckChoicePopup.onPopupValidatedListener() {
                @Override
                public void onPopupValidated(final List<Long> initiallySelected) {
                    // The selected positions come from the popup itself; the callback argument is
                    // not used.
                    final List<Integer> selectedIndexes = popup.getSelectedIndexes();
                    // Nothing was ticked, so nothing is recorded and no message is shown.
                    if (selectedIndexes.isEmpty()) return ;

                    // An outgoing-cheque mode must be configured; without one no cheque is
                    // recorded.
                    final ReglementMode mode = ReglementMode.get(ReglementsTypes.rchq_sortant);
                    if(mode == null){
                        MessagePopupNice.show(activity, CommonsCore.getResourceString(activity, R.string.error_occur), CommonsCore.getResourceString(activity, R.string.error)) ;
                        return ;
                    }

                    final List<ReglementCheque> failedCheques = new ArrayList<>() ;
                    final List<Reglement> reglements = new ArrayList<>() ;

                    for (int i : selectedIndexes) {
                        ReglementCheque rc = chequesEnCaisse.getChequesMoves().get(i) ;
                        // A cheque without a lmUuid cannot be linked to its source, so it goes to
                        // the failed list.
                        if(StringUtils.isNotBlank(rc.getLmUuid())) {
                            try {
                                // The amount is forced to be negative whatever its stored sign:
                                // 120 and -120 both become -120.
                                Reglement reglement = new ReglementChequeRendu(mode, rc.getAmount().abs().negate(), rc.getNumero(), rc.getLmUuid());
                                // Keeps the source cheque's detail on the new payment.
                                reglement.setExtra("cheque_source", rc.toJSONDetail()) ;
                                reglements.add(reglement);
                            }catch (Exception e){
                                e.printStackTrace();
                                failedCheques.add(rc) ;
                            }
                        } else {
                            failedCheques.add(rc) ;
                        }
                    }

                    if(!reglements.isEmpty()) {
                        // The cheques that succeeded are added in one call, even when others
                        // failed.
                        listener.onPaymentListAdded(document, reglements, false) ;
                    }

                    if (!failedCheques.isEmpty()) {
                        // Failed cheques are listed one per line, each as its number and amount,
                        // using br tags.
                        String errormessage = CommonsCore.getResourceString(activity, R.string.cheques_not_added) + "<br/>";
                        for (ReglementCheque rc : failedCheques) {
                            errormessage += rc.getNumero() + "  " + LMBPriceDisplay.getDisplayablePriceWithDevise(rc.getAmount(), rc.getDevise()) + "<br/>";
                        }

                        MessagePopupNice.show(activity, errormessage, CommonsCore.getResourceString(activity, R.string.warning)) ;
                    }
                }
            });
            popup.show();

        } catch (Exception e){
            e.printStackTrace();
            MessagePopupNice.show(activity, CommonsCore.getResourceString(activity, R.string.error_cheques_source), CommonsCore.getResourceString(activity, R.string.error)) ;
        }
    }

    @Override
    public void launchSelectTiroirCaisse() {

        // Selecting an LMBTiroirCaisse asks the listener to refresh its data; a null selection
        // does nothing, and any other type only logs a warning.
        SwitchDevicePopup.TiroirsCaisse.build(activity).open(activity, new SwitchDevicePopup.ChangeDeviceListener() {
            @Override
            public void onSelected(Object selected) {
                if(selected instanceof LMBTiroirCaisse){
                    Log_Dev.caisse.d(PaymentListener.class, "launchSelectTiroirCaisse", "Tiroir caisse séléctionné : " + ((LMBTiroirCaisse) selected).getDisplayableRefInterne());
                    listener.onRefreshDatas();
                } else {
                    if(selected != null) {
                        Log_Dev.caisse.w(PaymentListener.class, "launchSelectTiroirCaisse", "Tiroir caisse malformé");
                    }
                }
            }
        });
    }

    @Override
    public void launchEcheances(ReglementMode reglementMode) {
        // Instalment payments receive the document rather than the amount due.
        PopupPayAlmaActivity.open(activity, document, reglementMode);
    }

    /**
     * message is a string resource id, resolved through the activity.
     */
    @Override
    public void onError(int message) {
        RCToast.makeText(activity, activity.getString(message), Toast.LENGTH_SHORT) ;
    }

    /**
     * Base cancellation strategy: it removes the payment from the document with no device step.
     * Subclasses add a device or service step that has to succeed before finishCancel runs.
     */
    public static class Cancellation {

        /**
         * Entry point: validates the payment, picks the strategy from its type and starts it. On a
         * null mode or a payment that cannot be removed, onRefund still runs after the error, so
         * the caller's flow goes on.
         */
        public static void start(Activity activity, LMDocument document, Reglement reglement, Runnable onRefund) {
            if (reglement.getReglementMode() == null || !reglement.isRemovableFromReglements()) {
                MessagePopupNice.show(activity, CommonsCore.getResourceString(activity, R.string.error_occur), CommonsCore.getResourceString(activity, R.string.warning));
                if (onRefund != null) onRefund.run();
                return;
            }
            Cancellation cancellation;
            switch (reglement.getReglementsTypes()) {
                case esp_entrant:
                case esp_sortant:
                    List<MonnayeurModel> modelList = MonnayeurModel.getActiveMonnayeurs();
                    // Only the first active coin changer is looked at; it handles the cancellation
                    // only when its currency id equals the payment's currency key, otherwise the
                    // cash is removed without the device.
                    if (modelList.size() > 0 && modelList.get(0).getIdDevise() == reglement.getDevise().getKeyValue()) {
                        cancellation = new CancellationMonnayeur(activity, document, reglement, onRefund);
                    } else {
                        cancellation = new Cancellation(activity, document, reglement, onRefund);
                    }
                    break;
                case cb_entrant:
                    cancellation = new CancellationCarteBancaire(activity, document, reglement, onRefund);
                    break;
                case mm_entrant:
                    cancellation = new CancellationMobileMoney(activity, document, reglement, onRefund);
                    break;
                case kdo_carte_entrant:
                    cancellation = new CancellationCarteCadeau(activity, document, reglement, onRefund);
                    break;
                case cl_entrant:
                case cashless_charge:
                    cancellation = new CancellationGarvimex(activity, document, reglement, onRefund);
                    break;
                case echeances_entrant:
                    cancellation = new CancellationEcheances(activity, document, reglement, onRefund);
                    break;
                default:
                    cancellation = new Cancellation(activity, document, reglement, onRefund);
            }
            cancellation.start();
        }

        protected Activity activity;
        protected LMDocument document;
        protected Reglement reglement;
        protected Runnable onEnd;

        /**
         * Private constructor: instances are created only through the static start.
         */
        private Cancellation(Activity activity, LMDocument document, Reglement reglement, Runnable onEnd) {
            this.activity = activity;
            this.document = document;
            this.reglement = reglement;
            this.onEnd = onEnd;
        }

        /**
         * The base strategy has no device step and completes at once.
         */
        protected void start(){
            finishCancel();
        }

        /**
         * The payment is removed first, then the drawer is opened if the mode's opening setting
         * asks for it on validation, and only then does the end callback run.
         */
        protected void finishCancel(){
            document.annulationReglement(reglement);
            if (DrawerManager.mustOpen(reglement, ReglementMode.OuvertureTiroirCaisseMode.validation_montant)) {
                DrawerManager.openDrawer("ANNULER_REGLEMENT", document);
            }
            end();
        }

        /**
         * end runs on success and failure paths alike, so onEnd alone does not tell the caller
         * whether the payment was removed.
         */
        protected void end(){
            if(onEnd != null) onEnd.run();
        }

        /**
         * Card refund through a payment terminal, keyed by the transaction's CMC7.
         */
        private static class CancellationCarteBancaire extends CancellationWithDevice {

            private String cmc7;

            private CancellationCarteBancaire(Activity activity, LMDocument document, Reglement reglement, Runnable onEnd) {
                super(activity, document, reglement, onEnd);
            }

            @Override
            protected void start() {
                // Without a physical terminal there is nothing to cancel on the device
                if(!reglement.hasExtra("tpe_type") || reglement.getExtra("tpe_type").equals("VIRTUAL")){
                    finishCancel();
                    return;
                }

                // Without a CMC7 the terminal cannot identify the transaction, so the cancellation
                // ends and shows an error; the payment stays on the document.
                cmc7 = ReglementCard.getCMC7(reglement) ;

                if(cmc7 == null){
                    end();
                    MessagePopupNice.show(activity, CommonsCore.getResourceString(activity, R.string.transaction_infos_not_found) + "<br/>[code:cmc7]", CommonsCore.getResourceString(activity, R.string.error));
                    return;
                }

                // Extras are filled here, before super.start appends cUserData1. Every non-null
                // extra of the payment is passed as a string, and a cCardType of "l" sets
                // isCofinoga, which switches the title and makes execute send CREDIT instead of
                // ANNULATION.
                extras.add(new PaymentDevice.Extra("cmc7", cmc7));
                for (Map.Entry<String, Object> entry : reglement.getExtras().entrySet()) {
                    if(entry.getValue() == null) continue;
                    String key = entry.getKey() ;
                    String value = String.valueOf(entry.getValue()) ;
                    extras.add(new PaymentDevice.Extra(key, value)) ;
                    if(key.equals("cCardType")) isCofinoga = value.equals("l") ;
                }

                super.start();
            }
        }

        /**
         * Cash refund through the active coin changer, with a progress indicator whose message
         * follows the operation's stages.
         */
        private static class CancellationMonnayeur extends Cancellation {
            private MonnayeurOperation operation ;
            private LMBSVProgressHUD progressHUD ;

            private CancellationMonnayeur(Activity activity, LMDocument document, Reglement reglement, Runnable onEnd) {
                super(activity, document, reglement, onEnd);
            }

            @Override
            protected void start() {
                progressHUD = new LMBSVProgressHUD(activity) ;
                progressHUD.setMessage("Connexion en cours...");
                progressHUD.showInView();

                // On success the indicator is closed and the payment removed; a connection failure
                // or not enough change shows a message whose validation ends the cancellation,
                // with the payment left on the document.
                operation = new MonnayeurOperation.Cancel(reglement, new MonnayeurOperation.CancelListener() {
                    @Override
                    public void onSuccess() {
                        progressHUD.dismiss();
                        finishCancel();
                    }

                    @Override
                    public void onOperationStarted() {
                        progressHUD.setMessage("Opération en cours...");
                    }

                    @Override
                    public void onFailedToConnect() {
                        showText("Impossible de se connecter au monnayeur");
                    }

                    @Override
                    public void onIncompletChange() {
                        showText("Monnaie insuffisante pour finaliser l'opération");
                    }

                    @Override
                    public void closeOperation() {
                        
                    }

                    @Override
                    public void displayGIF(String url) {
                        
                    }

                    @Override
                    public void enableActions(boolean enable, String envelopeID) {
                        
                    }
                });

                // The operation is kept in a field so that end can finish it.
                operation.startOperation(activity);
            }

            /**
             * The operation is finished before the callback runs; since finishCancel also calls
             * end, this happens on the success path as well.
             */
            @Override
            protected void end() {
                if(operation != null) operation.finish();
                super.end();
            }

            /**
             * Closes the indicator before showing the error, and runs end only once the user
             * validates the message.
             */
            private void showText(String message){
                progressHUD.dismiss();
                MessagePopupNice popup = new MessagePopupNice(message, "Erreur");
                popup.setOnValidateListener(new Runnable() {
                    @Override
                    public void run() {
                        end();
                    }
                });
                popup.show(activity);
            }
        }

        /**
         * Cashless refund: the payment has to be a ReglementCashLess, and its device is supplied
         * by getPaymentDevice below.
         */
        private static class CancellationGarvimex extends CancellationWithDevice {

            private CancellationGarvimex(Activity activity, LMDocument document, Reglement reglement, Runnable onEnd) {
                super(activity, document, reglement, onEnd);
            }

            @Override
            protected void start() {
                if(!(reglement instanceof ReglementCashLess)){
                    MessagePopupNice.show(activity, CommonsCore.getResourceString(activity, R.string.error_occur), CommonsCore.getResourceString(activity, R.string.warning));
                    end();
                    return;
                }
                super.start();
            }

            @Override
            protected RCPaymentDevice getPaymentDevice() {
                // Always a fresh GarviMex device, never the favourite, so the null check in
                // start() never fails here.
                return new RCPaymentDevice(new GarviMexDevice()) ;
            }
        }

        /**
         * Instalment refund through the service configured for the payment's mode; there is no
         * terminal step.
         */
        private static class CancellationEcheances extends Cancellation {

            private CancellationEcheances(Activity activity, LMDocument document, Reglement reglement, Runnable onEnd) {
                super(activity, document, reglement, onEnd);
            }

            @Override
            protected void start() {
                if(!(reglement instanceof ReglementEcheances)){
                    end();
                    MessagePopupNice.show(activity, CommonsCore.getResourceString(activity, R.string.error_occur), CommonsCore.getResourceString(activity, R.string.error));
                    return;
                }

                final LMBSVProgressHUD loading = new LMBSVProgressHUD(activity).showInView(200);

                // Both callbacks close the indicator on the UI thread; success removes the
                // payment, and an error only ends, showing the service's message.
                EcheancesConfig.getConfig(reglement.getReglementMode()).processRefund(activity, (ReglementEcheances) reglement, new EcheancesConfig.RefundListener() {
                    @Override
                    public void onSuccess() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loading.dismiss();
                                CancellationEcheances.this.finishCancel();
                            }
                        });
                    }

                    @Override
                    public void onError(final String message) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loading.dismiss();
                                end();
                            }
                        });
                        MessagePopupNice.show(activity, message, CommonsCore.getResourceString(activity, R.string.error));
                    }
                });
            }
        }

        /**
         * Gift-card refund: the payment has to be a ReglementCarteCadeau, and only the Prosodie
         * operator is handled.
         */
        private static class CancellationCarteCadeau extends CancellationWithDevice {

            private CancellationCarteCadeau(Activity activity, LMDocument document, Reglement reglement, Runnable onEnd) {
                super(activity, document, reglement, onEnd);
            }

            @Override
            protected void start() {
                if(!(reglement instanceof ReglementCarteCadeau)){
                    MessagePopupNice.show(activity, CommonsCore.getResourceString(activity, R.string.error_occur), CommonsCore.getResourceString(activity, R.string.warning));
                    end();
                    return;
                }
                super.start();
            }

            @Override
            protected void execute() {
                // montantC3 and operationListener have been prepared by
                // CancellationWithDevice.start before this runs.
                ReglementCarteCadeau.Operateur operateur = ((ReglementCarteCadeau) reglement).getOperateur();
                if(operateur.isProsodie()) {
                    device.executeOperation(activity, operationListener, document, PaymentDevice.Operation.TransactionProsodie(PayCodes.PaymentOperation.ANNULATION, VendeurHolder.getCurrentID(), montantC3, String.valueOf(document.getKeyValue())));
                } else {
                    end();
                    MessagePopupNice.show(activity, CommonsCore.getResourceString(activity, R.string.unknown_operator) + "<br/>" + operateur.name(), CommonsCore.getResourceString(activity, R.string.error));
                }
            }
        }

        /**
         * Mobile-money refund. Alipay and WeChat go through the terminal; LyfPay goes through its
         * own process; any other operator ends with an error.
         */
        private static class CancellationMobileMoney extends CancellationWithDevice {

            private ReglementMobileMoney reglementMobileMoney ;
            private String retourBarcode;
            private String merchantNumber;

            private CancellationMobileMoney(Activity activity, LMDocument document, Reglement reglement, Runnable onEnd) {
                super(activity, document, reglement, onEnd);
            }

            @Override
            protected void start() {
                if(!(reglement instanceof ReglementMobileMoney)){
                    MessagePopupNice.show(activity, CommonsCore.getResourceString(activity, R.string.error_occur), CommonsCore.getResourceString(activity, R.string.warning));
                    end();
                    return;
                }

                reglementMobileMoney = ((ReglementMobileMoney) reglement) ;
                ReglementMobileMoney.Operateur operateur = reglementMobileMoney.getOperateur();
                // LyfPay refunds need the LyfPay module to be active; without it the cancellation
                // ends before any other check.
                if(operateur == ReglementMobileMoney.Operateur.lyfpay){
                    ModuleLyfPay.get();
                    if(!ModuleLyfPay.isActif()){
                        end();
                        MessagePopupNice.show(activity, CommonsCore.getResourceString(activity, R.string.no_lyfpay), CommonsCore.getResourceString(activity, R.string.error));
                        return;
                    }
                }

                // The operation number and the merchant number are both required for every
                // operator, checked in that order, each with its own error code in the message.
                retourBarcode = reglementMobileMoney.getNumeroOperation();

                if(StringUtils.isBlank(retourBarcode)){
                    end();
                    MessagePopupNice.show(activity, CommonsCore.getResourceString(activity, R.string.transaction_infos_not_found) + "<br/>[code:numero_operation]", CommonsCore.getResourceString(activity, R.string.error));
                    return;
                }

                merchantNumber = reglementMobileMoney.getMerchantNumber();

                if(StringUtils.isBlank(merchantNumber)){
                    end();
                    MessagePopupNice.show(activity, CommonsCore.getResourceString(activity, R.string.transaction_infos_not_found) + "<br/>[code:merchant_number]", CommonsCore.getResourceString(activity, R.string.error));
                    return;
                }

                // Only Alipay and WeChat need super.start for the device, currency and amount;
                // other operators call execute directly, so those fields stay unset, and the
                // LyfPay branch reads the amount and currency from the payment instead.
                if(operateur == ReglementMobileMoney.Operateur.alipay || operateur == ReglementMobileMoney.Operateur.wechat){
                    super.start();
                } else {
                    execute();
                }
            }

            @Override
            protected void execute() {
                ReglementMobileMoney.Operateur operateur = reglementMobileMoney.getOperateur();
                if(operateur == ReglementMobileMoney.Operateur.alipay) {

                    device.executeOperation(activity, operationListener, document, PaymentDevice.Operation.TransactionAlipay(PayCodes.PaymentOperation.ANNULATION,
                            VendeurHolder.getCurrentID(), montantC3, currency, String.valueOf(document.getKeyValue()), retourBarcode, merchantNumber));

                } else if(operateur == ReglementMobileMoney.Operateur.wechat){

                    device.executeOperation(activity, operationListener, document, PaymentDevice.Operation.TransactionWechat(PayCodes.PaymentOperation.ANNULATION,
                            VendeurHolder.getCurrentID(), montantC3, currency, String.valueOf(document.getKeyValue()), retourBarcode, merchantNumber));

                } else if(operateur == ReglementMobileMoney.Operateur.lyfpay){

                    // The refund is a LyfPay credit of the payment's amount, tied to the original
                    // operation number; success removes the payment, and an error ends and shows
                    // the message.
                    PopupLyfPayActivity.UILyfPayPaymentProcess.startCredit(activity, document,
                            reglement.getAmountDevise(), reglement.getDevise(), retourBarcode, new PopupLyfPayActivity.UILyfPayPaymentProcess.LyfPayResult() {
                                @Override
                                public void onSuccess(BigDecimal amount, String refId, HashMap<String, Object> extras) {
                                    CancellationMobileMoney.this.finishCancel();
                                }

                                @Override
                                public void onError(String message) {
                                    CancellationMobileMoney.this.end();
                                    MessagePopupNice.show(CancellationMobileMoney.this.activity, message, CommonsCore.getResourceString(CancellationMobileMoney.this.activity, R.string.error));
                                }
                            });

                } else {
                    end();
                    MessagePopupNice.show(activity, CommonsCore.getResourceString(activity, R.string.unknown_operator) + "<br/>" + operateur.name, CommonsCore.getResourceString(activity, R.string.error));
                }
            }
        }

        /**
         * Template for terminal-based refunds. start resolves the device, then prepares the
         * currency, amount, result listener and UI, and finally calls execute. Subclasses check or
         * add extras in their own start before calling super.start, and may override execute to
         * choose the operation.
         */
        private abstract static class CancellationWithDevice extends Cancellation {

            protected RCPaymentDevice device;
            protected Currency currency;
            protected OperationListener operationListener;
            protected long montantC3;
            protected List<PaymentDevice.Extra> extras = new ArrayList<>();
            protected boolean isCofinoga = false ;

            private CancellationWithDevice(Activity activity, LMDocument document, Reglement reglement, Runnable onEnd){
                super(activity, document, reglement, onEnd);
            }

            @Override
            protected void start() {
                device = getPaymentDevice();

                // No favourite and no usable device means no refund; the payment stays on the
                // document.
                if(device == null){
                    end();
                    MessagePopupNice.show(activity, CommonsCore.getResourceString(activity, R.string.no_tpe_detected), CommonsCore.getResourceString(activity, R.string.error));
                    return;
                }

                // cUserData1 is appended after any extras a subclass added, and is cast to String.
                extras.add(new PaymentDevice.Extra("cUserData1", (String) reglement.getExtra("cUserData1"))) ;
                currency = reglement.getDevise().getRCCurrency();

                // The amount in the payment's currency is converted for the terminal by
                // montantC3FromMontant, according to that currency.
                montantC3 = PaymentDevice.montantC3FromMontant(reglement.getAmountDevise(), currency);

                // Any result other than SUCCESS ends without removing the payment.
                operationListener = new OperationListener() {
                    @Override
                    public void onResult(OperationResult operationResult) {
                        if(operationResult.type == OperationResult.Type.SUCCESS){
                            finishCancel();
                        } else {
                            end();
                        }
                    }
                };

                // The UI shows the Cofinoga refund title when the card extra flagged it, otherwise
                // the card credit title, and starts on the connection message.
                String title = isCofinoga ? activity.getString(R.string.remboursement_cofinoga) : CommonsCore.getResourceString(activity, R.string.cb_credit);
                UIBuiltIn uiBuiltIn = new UIBuiltIn(activity, title);
                uiBuiltIn.onDisplayMessage(R.string.config_tpe_connexion);
                device.setUIListener(uiBuiltIn);

                execute();
            }

            /**
             * Returns the favourite device, else the first usable one; it can return null, which
             * start handles.
             */
            protected RCPaymentDevice getPaymentDevice(){
                RCPaymentDevice rcPaymentDevice = RCPaymentDevice.Utils.getFavori();
                rcPaymentDevice = rcPaymentDevice != null ? rcPaymentDevice : RCPaymentDevice.Utils.getFirstUtilisable();
                return rcPaymentDevice;
            }

            /**
             * Sends a CREDIT for Cofinoga cards and an ANNULATION otherwise, using the document
             * key as the reference and every collected extra.
             */
            protected void execute(){
                PayCodes.PaymentOperation paymentOp = isCofinoga ? PayCodes.PaymentOperation.CREDIT : PayCodes.PaymentOperation.ANNULATION;
                device.executeOperation(activity, operationListener, document, PaymentDevice.Operation.Transaction(
                        paymentOp, VendeurHolder.getCurrentID(), montantC3, currency, String.valueOf(document.getKeyValue()), extras.toArray(new PaymentDevice.Extra[extras.size()])));
            }

        }
    }
}
