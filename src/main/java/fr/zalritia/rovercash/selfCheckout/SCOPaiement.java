/*
 * Runs the card payment for the current document in self-checkout and then finishes the sale.
 * refreshView reads the amount due from DocHolder. When the current document id differs from the
 * last one handled, it starts payment automatically. Otherwise it shows the back and pay buttons
 * while the document is not validated, or switches to the end page. startPayment finds the
 * incoming-card payment mode, applies marketing effects and opens the card popup. The refresh
 * callback inside getPaymentAddedListener leads to onDocPayed. Once nothing is left to pay, that
 * either opens the print screen for a client with an email, or validates the document, queues and
 * prints the ticket, and ends the sale.
 */
package fr.zalritia.rovercash.selfCheckout;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import fr.zalritia.commons.activities.encaissement.displayDatas.Encaissement;
import fr.zalritia.commons.activities.encaissement.paymentPopup.PopupPayCardActivityOld;
import fr.zalritia.commons.graphics.LMBRefreshData;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.commons.popup.payments.PaymentAddedListener;
import fr.zalritia.commons.process.amProcess.AnimationMarketingVenteEffect;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.device.RCPaymentDevice;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBImpression;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.printer.RCSinglePrinterManager;
import fr.zalritia.core.printer.printerServices.LMBPrintingCallback;
import fr.zalritia.core.printer.wrappers.document.DocumentWrapper;
import fr.zalritia.core.process.DocValidationProcess;
import fr.zalritia.core.process.animationMarketing.AMApplicationListener;
import fr.zalritia.core.process.animationMarketing.AMApplicationResult;
import fr.zalritia.rovercash.R;
import fr.zalritia.tpe.CardType;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

class SCOPaiement extends SCOFragment {

    private View layout;
    /**
     * Amount shown on screen and passed to the card popup. It is reread on each refresh and
     * replaced by the document's remaining amount when a marketing advantage applies.
     */
    BigDecimal toPayValue;
    private TextView toPay;
    private TextView btnPay;
    private GridLayout paymentsContainer;
    private View backBtn;

    /**
     * Id of the last document for which payment was started automatically. Starting at -1 lets the
     * first positive id trigger payment, while later refreshes for the same id do not reopen the
     * popup.
     */
    private long idDoc = -1;
    /**
     * Ignores the refresh data and reads the current document from DocHolder again; a null
     * document only logs a warning.
     */
    private final PaymentAddedListener paymentAddedListener = new Encaissement.PaymentAddedListenerFinal(new OnDataRefresh() {
        @Override
        public void onDataRefresh(LMBRefreshData data) {
            LMDocument document = DocHolder.getInstance().getCurrentDoc();
            if(document == null){
                Log_Dev.vente.w(SCOPaiement.class, "onDataRefresh", "Document null");
                return ;
            }
            onDocPayed();
        }
    });

    SCOPaiement(SCOActivity activity) {
        super(SCOActivity.HeaderMode.full, activity);
    }

    @Override
    protected View generateView(ViewGroup container) {
        // layout, btnPay, toPay, backBtn and paymentsContainer are assigned only here, and
        // refreshView and onDocPayed dereference them.
        layout = activity.getLayoutInflater().inflate(R.layout.sco_fragment_payment, container, false);
        backBtn = layout.findViewById(R.id.go_back_show);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showPanier();
            }
        });
        toPay = layout.findViewById(R.id.sco_payment_to_pay);
        // Tapping the amount and tapping the pay button both start payment.
        toPay.setOnClickListener(view -> startPayment());
        btnPay = layout.findViewById(R.id.sco_payment_btn_pay);
        btnPay.setOnClickListener(view -> startPayment());

        paymentsContainer = layout.findViewById(R.id.sco_payment_payments_container);

        return layout;
    }

    @Override
    protected void refreshView() {
        // Labels are set on every refresh rather than once when the view is inflated.
        toPayValue = DocHolder.getInstance().getToPayValue();

        ((TextView) layout.findViewById(R.id.sco_payment_back)).setText(CommonsCore.getResourceString(activity, R.string.back));
        ((TextView) layout.findViewById(R.id.sco_payment_montant_lib)).setText(CommonsCore.getResourceString(activity, R.string.pay_montant));
        btnPay.setText(CommonsCore.getResourceString(activity, R.string.pay));
        toPay.setText(LMBPriceDisplay.getDisplayablePrice(toPayValue, true));

        long idDoc = DocHolder.getInstance().getCurrentId();
        // Example: the field holds -1 and DocHolder returns 42, so payment starts and the field
        // becomes 42; the next refresh with 42 falls through to the other branches. Ids of zero or
        // below never start payment automatically.
        if (idDoc != this.idDoc && idDoc > 0) {
            Log_Dev.sco.i(SCOPaiement.class, "refreshView", "Doc ids : " + idDoc + " - " + this.idDoc);
            this.idDoc = idDoc;

            startPayment();
        } else if(!DocHolder.getInstance().isNull() && !DocHolder.getInstance().getCurrentDoc().isValidated()){
            backBtn.setVisibility(View.VISIBLE);
            btnPay.setVisibility(View.VISIBLE);
        } else {
            activity.showEndPage();
        }
    }

    private void startPayment(){
        // compareTo ignores scale, so 0.00 also counts as nothing due. In that case the card popup
        // is skipped and the sale goes straight to onDocPayed.
        if(DocHolder.getInstance().getToPayValue().compareTo(BigDecimal.ZERO) == 0){
            onDocPayed();
        } else {
            // Selects the payment mode with the lowest ordre whose type ref is cb_entrant, one row
            // at most.
            String sql = "select * " +
                    "from reglements_modes rm " +
                    "join reglements_types rt on rm.id_reglement_type = rt.id_reglement_type and rt.ref_reglement_type = 'cb_entrant' " +
                    "order by rm.ordre " +
                    "limit 1";

            ReglementMode mode = UIFront.getModel(ReglementMode.class, sql);
            if(mode != null){
                // Marketing effects for this mode are checked before the popup opens. If an
                // advantage was applied, the amount due is reread from the document's reglements
                // before it is passed on.
                AnimationMarketingVenteEffect.checkPaymentTypeEffets(activity, mode.getKeyValue(), new AMApplicationListener(9L) {
                    @Override
                    public void onDone(AMApplicationResult result) {
                        if(result.advantageApplied){
                            toPayValue = DocHolder.getInstance().getCurrentDoc().getReglements().getToPayValue();
                        }
                        PopupPayCardActivityOld.open(activity, toPayValue, mode, CardType.none, RCPaymentDevice.Utils.getFavori(), true, CommonsCore.getResourceString(activity, R.string.card_payment));
                    }
                });
            } else {
                // With no matching mode nothing opens; only a warning is logged and the screen
                // stays as it is.
                Log_Dev.sco.w(getClass(), "refreshView", "Mode de reglement par carte bancaire inexistant");
            }
        }
    }

    public PaymentAddedListener getPaymentAddedListener() {
        return paymentAddedListener;
    }

    /**
     * Rereads the document. A non-zero remainder only updates the displayed amount, and the sale
     * waits for further payments.
     */
    private void onDocPayed() {
        LMDocument document = DocHolder.getInstance().getCurrentDoc();
        if(document != null){
            BigDecimal toPayValue = document.getToPayValue();
            toPay.setText(LMBPriceDisplay.getDisplayablePrice(toPayValue, true));
            Log_Dev.vente.i(SCOPaiement.class, "onDocPayed", "toPayValue : " + toPayValue + " - Doc Hash : [" + document.hashCode() + "-" + document.getLmUuid() + "]" );
            if(toPayValue.compareTo(BigDecimal.ZERO) == 0){
                // A client with a non-blank email is sent to the print screen instead of being
                // validated here.
                if(document.getClient() != null && StringUtils.isNotBlank(document.getClient().getMail())){
                    activity.showPrint();
                } else {
                    paymentsContainer.setVisibility(View.GONE);
                    DocHolder.getInstance().getCurrentDoc().setTicketEmisInfos(true, false, false);
                    // Validation continues in onDocumentValidated once DocValidationProcess calls
                    // back.
                    new DocValidationProcess(activity, document, new DocValidationProcess.OnDocValidation() {
                        @Override
                        public void onDocValidated(LMDocument document) {
                            onDocumentValidated(document);
                        }
                    });
                }
            }
        } else {
            Log_Dev.vente.e(SCOPaiement.class, "onDataRefresh", "Doc NULL\n" + Utils.getLogStack());
        }
    }

    private void onDocumentValidated(LMDocument document) {
        // Steps run in order: queue the ticket, mark the document validated in DocHolder, then
        // show the end page and start printing.
        RCSinglePrinterManager.Queue(DocumentWrapper.createDocumentWrapper(document, LMBImpression.TypeImpressions.impression, null));
        DocHolder.getInstance().onDocValidated();
        // The end page switch and printing run on the UI thread, whichever thread the validation
        // callback comes from.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Keeps the end screen returned by showEndPage so that onDone can call end() on
                // it.
                SCOFragment.SCOEndVente scoEndVente = activity.showEndPage();

                RCSinglePrinterManager.Print(new LMBPrintingCallback() {
                    @Override
                    public void onFailed(String message) {
                        Log_Dev.sco.w(SCOPaiement.class, "onDocumentValidated.Print.onFailed", message);

                        // EPSON_ERR_OFFLINE is shown as the no-paper message; any other failure
                        // gets the generic printing-failure text.
                        String msgError = message.equals("EPSON_ERR_OFFLINE") ? activity.getString(R.string.no_paper) : CommonsCore.getResourceString(activity, R.string.printer_printing_echec);

                        // On failure end() is not called; the attendant is called with the message
                        // instead.
                        activity.callVendeur(msgError, false);
                    }

                    @Override
                    public void onDone() {
                        // end() returns to country selection only if manual finish was set on the
                        // end screen.
                        scoEndVente.end();
                    }
                });

            }
        });
    }


}
