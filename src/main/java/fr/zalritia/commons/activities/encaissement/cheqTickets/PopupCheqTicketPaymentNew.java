/*
 * Activity popup that collects ticket payments, switching between a scan panel and a manual-input
 * panel from a header button. open stores the payment mode in a static field and launches the
 * tablet or phone subclass, whose factory method picks the matching scan panel. Both panels share
 * one OnChangeValeur that records the value, unlocks validation, toggles the max-amount lock icon
 * and, in manual mode, validates keyboard changes at once. validate takes the active panel's
 * tickets, sums them and hands them to CheckBeforeAdding, whose listener finishes with the list or
 * closes. A hardware scanner is started in onResume and destroyed in onPause.
 */
package fr.zalritia.commons.activities.encaissement.cheqTickets;

import android.app.Activity;
import android.view.View;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.encaissement.ReglementLite;
import fr.zalritia.commons.activities.encaissement.paymentPopup.PopupAbstractPayActivity;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.process.reglement.CheckBeforeAdding;
import fr.zalritia.commons.process.reglement.CompleteNeedingAfterReglementProcess;
import fr.zalritia.commons.scanner.ScannerUtils;
import fr.zalritia.core.ActionAccess;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.barcode.BarCodeListener;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.payment.ReglementIdentity;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.ReglementParamsManager;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.util.List;

public abstract class PopupCheqTicketPaymentNew extends PopupAbstractPayActivity implements BarCodeListener {
    /**
     * Static because open sets it before the activity exists; instances read it, so it holds
     * whichever mode the last open call passed.
     */
    private static ReglementMode reglementMode;
    private AddCheqTicketsView scanMode;
    private AddCheqTicketsView inputMode;
    private BigDecimal value = BigDecimal.ZERO;
    private List<ReglementLite> reglementsToAdd;
    private boolean modeScan = true;
    private ScannerUtils scanner;
    protected BigDecimal toPayAmt;

    public static void open(Activity activity, ReglementMode reglementMode, BigDecimal toPayAmt) {
        PopupCheqTicketPaymentNew.reglementMode = reglementMode;
        PopupAbstractPayActivity.open(activity, reglementMode, toPayAmt, CommonsCore.isTabMode() ? TabletPopupCheqTicketPaymentView.class : PhonePopupCheqTicketPaymentView.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null until initContent has created the scanner.
        if (scanner != null) {
            scanner.start(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (scanner != null) {
            // Destroyed on every pause and restarted on the next resume, so scanning runs only
            // while the popup is in the foreground.
            scanner.destroy();
        }
    }

    @Override
    protected void initContent() {
        initTitle();
        initTicketInputMode();
        scanner = new ScannerUtils(this);
    }

    @Override
    public void onBarCodeScanned(String codeBar) {
        // Hardware scans go to the scan panel only in scan mode; in manual mode they are dropped.
        if (modeScan && scanMode instanceof CheqTicketScanMode) {
            ((CheqTicketScanMode) scanMode).onBarCodeScanned(codeBar);
        }
    }

    /**
     * Only a CheqCadeau params manager can forbid free input; any other params manager allows it.
     */
    private boolean enableFreeInput(){
        if(reglementMode.getReglementParamsManager() instanceof ReglementParamsManager.CheqCadeauParamsManager){
            return ((ReglementParamsManager.CheqCadeauParamsManager)reglementMode.getReglementParamsManager()).enableFreeInput();
        }
        return true;
    }

    private void initTicketInputMode() {
        OnChangeValeur onChangeValeur = (fromKeyboard, value) -> {
            this.value = value;
            // A zero value does not relock; locking happens only at setup or when toggling to
            // manual mode.
            if (value.compareTo(BigDecimal.ZERO) != 0) {
                unlockValidate();
            }
            // The lock icon shows only when the limit is enabled, a max exists for the current
            // sale and the value exceeds it: with a max of 50, a value of 60 shows it and 50 hides
            // it.
            frameViewHolder.cadenasValider.setVisibility(ActionAccess.getInstance().limiterMontantMaxReglement()
                    && reglementMode.getMontantMaxForCurrentVente() != null
                    && reglementMode.getMontantMaxForCurrentVente().compareTo(this.value) < 0
                    ? View.VISIBLE
                    : View.GONE);
            // A keyboard change in manual mode validates immediately, while scan-panel updates
            // leave validation to the user.
            if (!modeScan && fromKeyboard) {
                validate();
            }

        };
        // Scan mode is forced when the mode's entry type is scan or free input is disabled.
        modeScan = reglementMode.getTypeSaisie() == ReglementMode.TypeSaisie.scan || !enableFreeInput();



        scanMode = getCheqTicketScanMode(this, reglementMode, onChangeValeur);
        inputMode = new CheqTicketInputMode(reglementMode, onChangeValeur);

        // Manual mode starts locked until a nonzero value arrives through onChangeValeur.
        if (!modeScan) {
            lockValidate();
        }
        // The header button is labelled with the mode it switches to.
        setHeaderAction(getString(modeScan ? R.string.saisie_manuelle : R.string.saisie_scan), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modeScan = !modeScan;
                // Switching to scan always unlocks; switching to manual locks only if the shared
                // value is zero, since value keeps the last amount reported by either panel.
                if (modeScan) {
                    unlockValidate();
                } else if (value.compareTo(BigDecimal.ZERO) == 0) {
                    lockValidate();
                }
                updateView();
            }
        });

        updateView();
    }

    abstract CheqTicketScanMode getCheqTicketScanMode(Activity activity, ReglementMode reglementMode, OnChangeValeur onChangeValeur);

    /**
     * The container holds one panel at a time: it is emptied, then refilled with the active
     * panel's view.
     */
    private void updateView() {
        Log_Dev.reglement.i(getClass(), "updateView");
        updateHeaderActionLib(getString(modeScan ? R.string.saisie_manuelle : R.string.saisie_scan));
        if(!enableFreeInput()){
            setHeaderLibelle("");
        }
        frameViewHolder.container.removeAllViews();
        frameViewHolder.container.addView((modeScan ? scanMode : inputMode).getView(frameViewHolder.container));
    }

    @Override
    protected boolean executeOnBackPressed() {
        Log_Dev.reglement.i(getClass(), "onBackPressed");
        // Confirmation is asked only when the scan panel holds tickets; a manual-entry value is
        // discarded without prompting.
        if (scanMode.getTicketsToAdd().isEmpty() == false) {
            YesNoPopupNice popup = new YesNoPopupNice(getString(R.string.quitter_sans_valider), "");
            popup.setOnValidateListener(isValid -> {
                if(isValid){
                    finishNoPaymentAdded();
                }
            });
            popup.show(this);
        } else {
            finishNoPaymentAdded();
        }
        return true;
    }

    /**
     * Completion callbacks from CheckBeforeAdding: nothing to add closes, tickets to add finish
     * with reglementsToAdd, and an identity received on the way is kept on the activity.
     */
    CompleteNeedingAfterReglementProcess.OnCompleteNeedingListener onCompleteNeedingListener = new CompleteNeedingAfterReglementProcess.OnCompleteNeedingListener() {
        @Override
        public void onFinishWithNothingToAdd() {
            Log_Dev.reglement.i(PopupCheqTicketPaymentNew.this.getClass(), "onFinishWithNothingToAdd");
            close();
        }

        @Override
        public void onFinishWithReglementToAdd() {
            // The ticket numbers are concatenated only when this log level is enabled.
            if(Log_Dev.reglement.i()) {
                String numeros = "";
                for (ReglementLite rl : reglementsToAdd) {
                    numeros += rl.getNumero() + "\n";
                }
                Log_Dev.reglement.i(PopupCheqTicketPaymentNew.this.getClass(), "onFinishWithReglementToAdd\n" + numeros);
            }
            finishWithListPaymentAddedLite(reglementsToAdd);
        }

        @Override
        public void onNotFinished() {}

        @Override
        public void onAddReglementIdentity(ReglementIdentity reglementIdentity) {
            PopupCheqTicketPaymentNew.this.reglementIdentity = reglementIdentity;
        }
    };

    /**
     * reglementsToAdd is stored here because onFinishWithReglementToAdd reads it later. Tickets of
     * 20 and 15 give a toAdd of 35.
     */
    protected void validate(){
        Log_Dev.reglement.i(getClass(), "validate");
        super.validate();
        // The manual panel is used only in manual mode with free input allowed; every other case
        // takes the scan panel's list.
        reglementsToAdd = (!modeScan && enableFreeInput() ? inputMode : scanMode).getTicketsToAdd();
        BigDecimal toAdd = BigDecimal.ZERO;
        for(ReglementLite rl : reglementsToAdd){
            toAdd = toAdd.add(rl.getAmount());
        }
        CheckBeforeAdding.checkAddReglement(this, DocHolder.getInstance().getCurrentDoc(), reglementMode, toAdd, onCompleteNeedingListener);
    }

    @Override
    protected void finishNoPaymentAdded() {
        if(Log_Dev.reglement.i()) {
            Log_Dev.reglement.i(getClass(), "finishNoPaymentAdded\n" + Utils.getLogStack());
        }
        super.finishNoPaymentAdded();
    }

    /**
     * Controlleur
     */
    public interface OnChangeValeur {
        /**
         * Shared by both panels; valeur is the current total and fromUser, when true, lets the
         * popup validate immediately in manual mode.
         */
        void onChangeValeur(boolean fromUser, BigDecimal valeur);
    }

    /**
     * Vues
     */
    public static class TabletPopupCheqTicketPaymentView extends PopupCheqTicketPaymentNew {

        /**
         * Tablet popup: builds the tablet scan panel.
         */
        @Override
        CheqTicketScanMode getCheqTicketScanMode(Activity activity, ReglementMode reglementMode, OnChangeValeur onChangeValeur) {
            return new CheqTicketScanMode.TabletCheqTicketScanMode(activity, reglementMode, onChangeValeur);
        }
    }

    public static class PhonePopupCheqTicketPaymentView extends PopupCheqTicketPaymentNew {

        /**
         * Phone popup: builds the phone scan panel.
         */
        @Override
        CheqTicketScanMode getCheqTicketScanMode(Activity activity, ReglementMode reglementMode, OnChangeValeur onChangeValeur) {
            return new CheqTicketScanMode.PhoneCheqTicketScanMode(activity, reglementMode, onChangeValeur);
        }
    }
}
