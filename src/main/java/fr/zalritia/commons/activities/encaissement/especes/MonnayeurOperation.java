/*
 * Drives one cash operation on the cash machine from MonnayeurModel and reports it to a listener
 * whose type is set by the subclass. startOperation connects, then starts the machine on
 * operationAmt. Machine events arrive through monnayeurListener, which keeps deposit and dispensed
 * up to date and relays status text. When the machine reaches WaitingInventory, tryEndOperation
 * chooses between success, closing, or reporting incomplete change, and validateOperation or
 * cancelOperation let the user end early. Payment turns the cash moved into Reglement entries, and
 * Cancel pays back an earlier payment.
 */
package fr.zalritia.commons.activities.encaissement.especes;

import android.app.Activity;

import com.glory.fcc.connector.ConnectorException;
import com.glory.fcc.helper.DenominationDetail;
import com.glory.fcc.helper.DenominationType;
import com.glory.fcc.helper.StatusCode;

import fr.zalritia.core.GetResponse;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.model.payment.reglements.ReglementEspeces;
import fr.zalritia.core.monnayeur.GloryProcessListener;
import fr.zalritia.core.monnayeur.MonnayeurModel;
import fr.zalritia.core.monnayeur.models.GloryMonnayeur;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public abstract class MonnayeurOperation<LISTENER extends MonnayeurOperation.OperationListener> {

    /**
     * Callbacks for the screen running the operation. onConnected is optional and does nothing by
     * default.
     */
    public interface OperationListener{
        void onOperationStarted();
        default void onConnected(){

        }
        void onFailedToConnect();
        void closeOperation();
        void onIncompletChange();
        void enableActions(boolean enable, String details);
        void displayGIF(String url);
    }

    public interface PaymentListener extends OperationListener {
        void finishWithReglementsToAdd(List<Reglement> reglements);
        void updateReceiveAmt(BigDecimal receiveAmt);
    }

    public interface CancelListener extends OperationListener{
        void onSuccess();
    }

    protected Activity activity;
    protected LISTENER operationListener;
    protected GloryMonnayeur monnayeur;
    /**
     * Set when the machine reports it could not give full change. It changes what Idle,
     * validateOperation, cancelOperation and tryEndOperation do, and both user actions clear it.
     */
    protected boolean flagError = false;
    protected LMBDevise devise;


    /**
     * Running totals in the devise. Each startPayment resets them to zero, and machine callbacks
     * replace them.
     */
    protected BigDecimal deposit = BigDecimal.ZERO;
    protected BigDecimal dispensed = BigDecimal.ZERO;

    /**
     * Amount the machine is asked to handle. A negative value makes it pay out.
     */
    protected BigDecimal operationAmt = BigDecimal.ZERO;
    private List<DenominationDetail> listDetails = new ArrayList<>();

    /**
     * Set once the user validates a non-zero deposit, which makes the next tryEndOperation count
     * as a success.
     */
    private boolean validationFlag = false;
    /**
     * Set when a cancel after a change error pays the deposit back, so the end closes the
     * operation instead of reporting success.
     */
    private boolean cancelInProcess = false;


    public MonnayeurOperation(BigDecimal operationAmt, LMBDevise devise, LISTENER operationListener) {
        this.operationAmt = operationAmt;
        this.devise = devise;
        this.operationListener = operationListener;
    }

    /**
     * Must be called before the other operations, since it sets activity and monnayeur. Actions
     * stay disabled while connecting. On success, onConnected and startPayment run on the thread
     * delivering the connect response; on failure, onFailedToConnect is posted to the UI thread.
     */
    public void startOperation(Activity activity){
        this.activity = activity;
        monnayeur = MonnayeurModel.get();

        try {
            operationListener.enableActions(false, "Connexion en cours...");
            monnayeur.connect(activity, monnayeurListener, new GetResponse<Boolean>() {
                @Override
                public void onResponse(Boolean connect) {
                    if(connect){
                        operationListener.onConnected();
                        startPayment(operationAmt);
                    }else{
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                operationListener.onFailedToConnect();
                            }
                        });
                    }
                }
            });
        }catch (ConnectorException e){
            // A connection error thrown right away is reported on the caller's thread rather than
            // posted.
            Log_Dev.monnayeur.w(MonnayeurOperation.class, "startOperation", e);
            operationListener.onFailedToConnect();
        }

    }

    protected abstract void onOperationSuccess();

    /**
     * Stops the machine on a new thread so the caller does not wait for it.
     */
    public void finish(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                monnayeur.stop();
            }
        }).start();
    }

    private final GloryProcessListener monnayeurListener = new GloryProcessListener() {
        @Override
        public void onStatusChanged(StatusCode status, DenominationType type, String info) {
            // A null type is logged as an empty string.
            Log_Dev.monnayeur.d(GloryProcessListener.class, "onStatusChanged", status.name()+" "+(type != null ? type.name() : ""));

                switch (status){
                    case Counting:{
                        // Counting with a denomination type is ignored. Only a plain Counting
                        // disables the actions.
                        if(type == null) {
                            enableActions(false, "Comptage en cours");
                        }
                        break;
                    }
                    case WaitingCashInsertion:{
                        enableActions(true, "Insérer vos pièces et billets");
                        break;
                    }
                    case WaitingInventory:{
                        // The machine is done moving cash, so the outcome is decided from the
                        // totals.
                        tryEndOperation();
                        break;
                    }
                    case Idle:{
                        // After a change error, the current message is kept instead of the
                        // preparation text.
                        if(!flagError){
                            enableActions( false, "Préparation...");
                        }
                        break;
                    }
                    case CancelingDeposit:
                    case CancelingCashin:{
                        enableActions(false, "Annulation de l'opération");
                        break;
                    }
                    default:{
                        break;
                    }
                }

        }

        @Override
        public void displayGIF(String gifURL) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    operationListener.displayGIF(gifURL);
                }
            });
        }

        @Override
        public void onDispensedAmountChanged(double dispensedAmount){
            Log_Dev.monnayeur.d(GloryProcessListener.class, "onDepositedAmountChanged", "Monnaie sortante: Montant total : "+dispensedAmount);
            // The machine reports doubles. Each is converted and rounded half-up to the devise's
            // decimals, so 7.499999 with 2 decimals becomes 7.50.
            dispensed = GetterUtil.getBigDecimal(Double.valueOf(dispensedAmount)).setScale(devise.getNbDecimals(), RoundingMode.HALF_UP);
            updateAddedAmount();
        }

        @Override
        public void onDepositedAmountChanged(double depositedAmount) {
            Log_Dev.monnayeur.d(GloryProcessListener.class, "onDispensedAmountChanged", "Monnaie entrante: Montant total : "+depositedAmount);
            deposit = GetterUtil.getBigDecimal(Double.valueOf(depositedAmount)).setScale(devise.getNbDecimals(), RoundingMode.HALF_UP);
            updateAddedAmount();
        }

        @Override
        public void onChangeFinished(double v, double v1) {
            Log_Dev.monnayeur.i(MonnayeurOperation.class, "onChangeFinished", v+"/"+v1);

        }

        // Posts the listener call to the UI thread, as the other listener calls from machine
        // events are.
        private void enableActions(boolean enable, String libelle) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    operationListener.enableActions(enable, libelle);
                }
            });
        }

        @Override
        public void onIncompleteChangeError(double v, double v1) {
            Log_Dev.monnayeur.e(MonnayeurOperation.class, "onIncompleteChangeError", "V = "+v+" v1 = "+v1, false);
            // Only flags the error. The outcome is handled when the machine reaches
            // WaitingInventory or when the user acts.
            flagError = true;
        }

        @Override
        public void onDepositDetailChanged(List<DenominationDetail> listDetails) {
            // Keeps the machine's latest list for getDetails. It is the list given, not a copy.
            MonnayeurOperation.this.listDetails = listDetails;
        }
    };

    /**
     * A negative amount makes the machine pay out. A ConnectorException is logged and reported to
     * the listener as onFailedToConnect.
     */
    private void startPayment(BigDecimal amountToPay){
        // Totals restart from zero so the end test compares only the cash moved by this run.
        this.operationAmt = amountToPay;

        deposit = BigDecimal.ZERO;
        dispensed = BigDecimal.ZERO;

        try {
            monnayeur.startOperation(operationAmt);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    operationListener.enableActions(false, "Lancement opération...");
                    operationListener.onOperationStarted();
                }
            });
        }catch (ConnectorException e){
            Log_Dev.monnayeur.w(MonnayeurOperation.class, "startPayment", e);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    operationListener.onFailedToConnect();
                }
            });
        }
    }

    /**
     * After a change error, the operation is accepted as it is, and with nothing deposited it
     * becomes a cancel. Otherwise validation is sent on a background thread and validationFlag
     * makes the next end test succeed. A connector error there is only logged.
     */
    public void validateOperation(){
        if(flagError) {
            Log_Dev.monnayeur.d(getClass(),"validateOperation","flagError");
            flagError = false;
            onOperationSuccess();
        }else{
            if (deposit.compareTo(BigDecimal.ZERO) ==  0) {
                Log_Dev.monnayeur.d(getClass(),"validateOperation","deposit = 0");
                cancelOperation();
            } else {
                Log_Dev.monnayeur.d(getClass(),"validateOperation","validate deposit");
                validationFlag = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            monnayeur.validateDeposit();
                        } catch (ConnectorException e) {
                            Log_Dev.monnayeur.w(MonnayeurOperation.class, "validateOperation",e);
                        }
                    }
                }).start();
            }
        }

    }

    public void cancelOperation(){
        // After a change error, the machine is asked to pay back the whole deposit. With 20
        // deposited, startPayment(-20) runs and the totals reset. Once 20 has been dispensed, 0 -
        // 20 equals -20, so tryEndOperation closes the operation because cancelInProcess is set.
        if(flagError){
            flagError = false;
            cancelInProcess = true;
            startPayment(this.deposit.negate());
        }else{
            // Without an error, the machine's own deposit cancel is used, off the calling thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        monnayeur.cancelDeposit();
                    } catch (ConnectorException e) {
                        Log_Dev.monnayeur.w(MonnayeurOperation.class, "cancelOperation",e);
                    }
                }
            }).start();
        }

    }

    public List<DenominationDetail> getDetails() {
        return listDetails;
    }

    /**
     * Hook run after each change of deposit or dispensed. It does nothing by default.
     */
    protected void updateAddedAmount(){

    }

    private void tryEndOperation() {
        Log_Dev.monnayeur.i(MonnayeurOperation.class, "tryEndOperation", "dispensed : "+dispensed.toPlainString()+" "+deposit.toPlainString());
       // Runs on the UI thread. Success needs one of three cases: no error and a non-zero deposit
       // fully given back (20 in, 20 out); exactly the non-zero operationAmt kept (12.50 asked, 20
       // in, 7.50 out); or a prior validation. Nothing moved with no error closes the operation,
       // and anything else is reported as incomplete change.
       activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Si dipo == remis
                if((!flagError && deposit.compareTo(dispensed) == 0 && deposit.compareTo(BigDecimal.ZERO) != 0) || (operationAmt.compareTo(deposit.subtract(dispensed)) == 0 && operationAmt.compareTo(BigDecimal.ZERO) != 0)
                || validationFlag) {
                    // A success during a cancel started by cancelOperation closes instead of
                    // recording payments.
                    if(cancelInProcess){
                        Log_Dev.monnayeur.i(MonnayeurOperation.class, "tryEndOperation", "Finalisation de l'annulation");
                        operationListener.closeOperation();
                    }else{
                        Log_Dev.monnayeur.i(MonnayeurOperation.class, "tryEndOperation", "fin de l'opération");

                        onOperationSuccess();
                    }
                } else if(dispensed.compareTo(BigDecimal.ZERO) == 0 && deposit.compareTo(BigDecimal.ZERO) == 0 && !flagError){
                    Log_Dev.monnayeur.i(MonnayeurOperation.class, "tryEndOperation", "Opération vide");
                    operationListener.closeOperation();
                }else{
                    Log_Dev.monnayeur.i(MonnayeurOperation.class, "tryEndOperation", "Pas assez de monnaie");
                    operationListener.onIncompletChange();
                }
            }
        });
    }

    /**
     * Cash payment or payout that ends by handing the listener the Reglement entries to add.
     */
    public static class Payment extends MonnayeurOperation<PaymentListener>{
        private ReglementMode reglementMode;

        /**
         * Uses the devise of the machine model.
         */
        public Payment(BigDecimal operationAmt, ReglementMode reglementMode, PaymentListener operationListener) {
            super(operationAmt, MonnayeurModel.get().getDevise(), operationListener);
            this.reglementMode = reglementMode;
        }

        public Payment(BigDecimal operationAmt, LMBDevise devise, ReglementMode reglementMode, PaymentListener operationListener) {
            super(operationAmt, devise, operationListener);
            this.reglementMode = reglementMode;
        }

        @Override
        protected void updateAddedAmount() {
           activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shows the net amount kept by the machine: 20 in and 7.50 out gives 12.50.
                    operationListener.updateReceiveAmt(deposit.subtract(dispensed));
                }
            });
        }

        @Override
        protected void onOperationSuccess() {
            Log_Dev.monnayeur.i(MonnayeurOperation.class, "onOperationSuccess", "Added : "+deposit.toPlainString()+" refund: "+dispensed.toPlainString());
            // Dispensed is negated here, so the change and payout entries below carry a negative
            // amount.
            dispensed = dispensed.negate();
            List<Reglement> payments = new ArrayList<>();
            // For an incoming mode, one entry is made for the deposit and, when change was given,
            // one for the change under the first TropPercu refund mode, for example 20 and -7.50.
            // With no refund mode, the change is only logged and gets no entry.
            if(reglementMode.isEntrant()) {
                if (deposit.compareTo(BigDecimal.ZERO) != 0) {
                    payments.add(new ReglementEspeces(reglementMode, devise.convertir(deposit), this.deposit, devise));
                }

                if (dispensed.compareTo(BigDecimal.ZERO) != 0) {
                    List<ReglementMode> modeRemboursementList = reglementMode.getModesRemboursementTropPercu();
                    if(!modeRemboursementList.isEmpty()) {
                        ReglementMode rbtMode = modeRemboursementList.get(0);
                        payments.add(new ReglementEspeces(rbtMode, devise.convertir(this.dispensed), this.dispensed, devise));
                    }else{
                        Log_Dev.monnayeur.e(MonnayeurOperation.class, "onChangedFinished", reglementMode.getLibelle()+" n'a pas de mode de remboursement");
                    }
                }
            }else{
                // For an outgoing mode, the single entry is the amount paid out, negative after
                // the negation above.
                payments.add(new ReglementEspeces(reglementMode, devise.convertir(dispensed), dispensed, devise));
            }
            (operationListener).finishWithReglementsToAdd(payments);
        }
    }

    public static class Cancel extends MonnayeurOperation<CancelListener>{

        /**
         * Asks the machine for the negated amount of the payment, so a payment of 15 gives -15 and
         * the machine pays 15 back.
         */
        public Cancel(Reglement reglement, CancelListener operationListener) {
            super(reglement.getAmount().negate(), reglement.getDevise(), operationListener);
        }

        @Override
        protected void onOperationSuccess() {
            operationListener.onSuccess();
        }
    }


}
