/*
 * Adds payments or loyalty discounts to a document, saves it and then calls overridable hooks,
 * which do nothing by default. A payment that needs confirmation of an overpayment opens the cash
 * drawer when required, then shows a yes/no popup, and the popup callbacks do the save. Any other
 * payment is saved at once and the drawer opens afterwards. The validate and dismiss listeners
 * share isPaymentAdded so that a payment already added by a button is not added again on
 * dismissal.
 */
package fr.zalritia.commons.popup.payments;

import android.app.Activity;
import android.content.Context;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.fidelity.fideliteConsoAdvantage.ConsoAdvantage;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.printer.DrawerManager;

import java.util.ArrayList;
import java.util.List;

public abstract class  PaymentAddedListener {

    /**
     * Set by the validate listener; the dismiss listener reads it and then resets it to false,
     * which readies the object for the next popup.
     */
    private boolean isPaymentAdded;

    protected PaymentAddedListener() {}

    public static final int CODE_REFUND = 121;

    public final void onPaymentAdded(Context context, LMDocument document, Reglement payment) {
        onPaymentAdded(context, document, payment, false);
    }

    /**
     * A null document is reported but processing goes on; addReglementAndSave then falls back to
     * the current document.
     */
    public final void onPaymentAdded(Context context, LMDocument document, Reglement payment, boolean actRefundAfterValidate) {
        if (document == null) {
            DocHolder.sendDocNullToCrashlytics("onPaymentAdded");
        }
        if (payment != null) {
            // Confirming saves the payment with its overpayment. Refusing deletes the overpayment
            // before saving.
            if (payment.isConfirmationRequiseTropPercu()) {
                //Afficher demande de confirmation.
                if (DrawerManager.mustOpen(payment.getReglementType())) {
                    DrawerManager.openDrawer("ENCAISSER", document);
                }
                // The overpayment is shown as an absolute value, so a negative amount reads as
                // positive.
                String message = CommonsCore.getResourceString(context, R.string.confirmation_rendu_monnaie, LMBPriceDisplay.getDisplayablePriceWithDevise(payment.getAmountTropPercu().abs()));
                String title = CommonsCore.getResourceString(context, R.string.attention);
                YesNoPopupNice popup = new YesNoPopupNice(message, title);
                popup.setYesButtonText(CommonsCore.getResourceString(context, R.string.yes_confirmer));
                popup.setOnValidateListener((valid)->{
                    if (valid) {
                        addReglementAndSave(document, payment);
                    } else {
                        payment.deleteTropPercu();
                        addReglementAndSave(document, payment);
                    }
                    if (actRefundAfterValidate && document != null) {
                        document.completeWithRendu();
                    }
                    isPaymentAdded = true;
                });
                // Closing the popup without an answer is handled like a refusal: the overpayment
                // is dropped and the payment is saved.
                popup.setOnDismissListener(() -> {
                    if (!isPaymentAdded) {
                        payment.deleteTropPercu();
                        addReglementAndSave(document, payment);
                        if (actRefundAfterValidate && document != null) {
                            document.completeWithRendu();
                        }
                    }
                    isPaymentAdded = false;
                });
                popup.show(context);
                // The return skips the completeWithRendu at the end, because the popup callbacks
                // run it once answered.
                return;
            } else {
                addReglementAndSave(document, payment);
                if (DrawerManager.mustOpen(payment.getReglementType())) {
                    DrawerManager.openDrawer("ENCAISSER", document);
                }
            }
        }

        // Runs here only when no popup answer is awaited, and also runs when payment is
        // null.
        if (actRefundAfterValidate && document != null) {
            document.completeWithRendu();
        }
    }

    /**
     * A null document is replaced by the current document; if that is also null, the payment is
     * dropped and onRefreshDatas is not called.
     */
    private void addReglementAndSave(LMDocument doc, Reglement reg) {
        if (doc == null) {
            Log_Dev.reglement.e(getClass(), "addReglementAndSave", "Le reglement : " + reg.getLibelle() + " " + reg.getAmount() + "€ n'a pas pu s'ajouter au document, celui ci est vide. ");
            doc = DocHolder.getInstance().getCurrentDoc();
            if(doc == null){
                return;
            }else{
                Log_Dev.reglement.e(getClass(), "addReglementAndSave", "Il sera donc ajouté au document courant : " + doc.getCodeBarre());
            }
        }

        doc.getReglements().addReglement(reg);
        doc.doSaveOrUpdate();

        onRefreshDatas();
    }

    /**
     * Unlike onPaymentAdded, this has no overpayment confirmation and no fallback document, and
     * the drawer check uses the amount-validation mode. actRefund is called even when the payment
     * or the document is null.
     */
    public final void onPaymentAddedAndActRefund(LMDocument document, Reglement payment, Reglement reglementRefund) {
        if (document == null) {
            DocHolder.sendDocNullToCrashlytics("onPaymentAddedAndActRefund");
        }
        if(payment != null) {
            if (document != null) {
                document.getReglements().addReglement(payment);
            }
            if (DrawerManager.mustOpen(payment, ReglementMode.OuvertureTiroirCaisseMode.validation_montant)) {
                DrawerManager.openDrawer("ENCAISSER", document);
            }
        }
        if (document != null) {
            document.doSaveOrUpdate();
        }
        actRefund(reglementRefund);
    }

    public final void onPaymentListAdded(LMDocument document, List<Reglement> lstPays, boolean actRefundAfterValidate) {
        if (document == null) {
            DocHolder.sendDocNullToCrashlytics("onPaymentListAdded");
            Log_Dev.reglement.w(PaymentAddedListener.class, "onPaymentListAdded", "Document NULL");
        }

        // The drawer opens at most once per list, for the first payment that requires it; all
        // payments are added before a single save.
        boolean tiroirOuvert = false;
        for(Reglement pay : lstPays){
            if(document != null) {
                document.getReglements().addReglement(pay);
            }
            if(!tiroirOuvert) {
                if (DrawerManager.mustOpen(pay, ReglementMode.OuvertureTiroirCaisseMode.validation_montant)) {
                    DrawerManager.openDrawer("ENCAISSER", document);
                    tiroirOuvert = true;
                }
            }
        }
        if(document != null) {
            document.doSaveOrUpdate();
            if (actRefundAfterValidate) {
                document.completeWithRendu();
            }
        }
        onRefreshDatas();
    }

    /**
     * The document must not be null here, since it is used without a check.
     */
    public final void onConsoAdvantageAdded(LMDocument document, ConsoAdvantage cfa) {
        document.addRemiseFideliteFor(cfa);
        document.doSaveOrUpdate();
        onRefreshDatas();
    }

    public final void onConsosAdvantagesAdded(LMDocument document, ArrayList<ConsoAdvantage> lstRemises) {
        for (ConsoAdvantage remise : lstRemises) {
            document.addRemiseFideliteFor(remise);
        }
        document.doSaveOrUpdate();
        onRefreshDatas();
    }

    /**
     * Refund hook with an empty body, called after onPaymentAddedAndActRefund saves; subclasses
     * override it.
     */
    protected void actRefund(Reglement payment) {

    }

    public void onError(Activity context, String message, String details) {
    }

    public void onPoleSelected() {

    }

    /**
     * Called after each successful save; empty unless a subclass overrides it.
     */
    public void onRefreshDatas() {

    }

}
