/*
 * Builds the payment zone for the current document and redraws it on each refresh: amount paid,
 * list of payments, what is left to pay, and either the payment-mode grid or, once nothing is
 * left, the balance process. initView must run first, because refresh returns early while the
 * adapter is null. The scan zone's callback calls refresh directly. Removing payments saves the
 * document and calls onDataRefresh. When the balance process ends with validation, the
 * ValidateDocumentListener is called.
 */
package fr.zalritia.commons.activities.encaissement.displayDatas;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.encaissement.DocReglementsAdapter;
import fr.zalritia.commons.activities.encaissement.PaymentListener;
import fr.zalritia.commons.activities.encaissement.ReglementsModesGrid;
import fr.zalritia.commons.activities.encaissement.displayedIcons.EncaissementIcons;
import fr.zalritia.commons.graphics.LMBRefreshData;
import fr.zalritia.commons.graphics.LMBRefreshFragments;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.commons.popup.payments.PaymentAddedListener;
import fr.zalritia.commons.process.reglement.ReglementsScanZone;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.Reglements;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.model.utils.DocumentUtils;
import fr.zalritia.core.process.DocSoldeProcess;
import fr.zalritia.core.utils.activity.ActivityListenable;

import java.math.BigDecimal;

/**
 * Payment zone of the encaissement screen and popup, the twin of EncaissementReglementComponent:
 * what is left to pay, the payment-mode grid, the payments taken and the barcode zone. When
 * nothing is left to pay, the balance process runs and the ValidateDocumentListener is told to
 * validate the document.
 */
public class EncaissementReglementFragment extends LMBRefreshFragments {

    /** What paying leads to: the sale is validated, or an existing document is closed. */
    public enum DocIntention {
        VALIDATION, CLOTURATION
    }

    public interface ValidateDocumentListener {
        /**
         * This is called only when the balance process ends with doValidate set to true.
         */
        void onValidate();
    }

    private final DocIntention docIntention;
    private final ValidateDocumentListener validateDocumentListener;
    private final PaymentAddedListener paymentAddedListener;

    private GridLayout gridViewPayMeth;
    private TextView txtTitleGrid, resteAPayer, resteAPayerValeur, payedAmt;
    private View btnRetourPayMeth, reglementScanZoneContainer;
    private DocReglementsAdapter adapter;
    private ReglementsScanZone reglementsScanZone;
    private ReglementsModesGrid reglementsModesGrid;
    /**
     * initView sets this from the scan zone's init, and refresh reads it so it never shows a scan
     * zone that init rejected.
     */
    private boolean scanZoneAvailable;

    public EncaissementReglementFragment(Activity activity, ViewGroup container, OnDataRefresh onDataRefresh, ValidateDocumentListener validateDocumentListener, PaymentAddedListener paymentAddedListener) {
        // Without an explicit intention, paying leads to VALIDATION.
        this(activity, container, DocIntention.VALIDATION, onDataRefresh, validateDocumentListener, paymentAddedListener);
    }

    public EncaissementReglementFragment(Activity activity, ViewGroup container, DocIntention docIntention, OnDataRefresh onDataRefresh, ValidateDocumentListener validateDocumentListener, PaymentAddedListener paymentAddedListener) {
        super(activity, container, onDataRefresh);
        this.docIntention = docIntention;
        this.validateDocumentListener = validateDocumentListener;
        this.paymentAddedListener = paymentAddedListener;
    }

    public DocIntention getDocIntention() {
        return docIntention;
    }

    @Override
    public Integer getIdFragment() {
        return ENCAISSEMENT_REGLEMENT_FRAGMENT_ID;
    }

    @Override
    public View initView() {
        View view = activity.getLayoutInflater().inflate(R.layout.layout_reglement_commande, container, false);
        gridViewPayMeth = view.findViewById(R.id.encaissement_gridlayout);
        txtTitleGrid = view.findViewById(R.id.txtTitleGrid);
        resteAPayer = view.findViewById(R.id.reste_a_payer);
        resteAPayerValeur = view.findViewById(R.id.reste_a_payer_value);
        payedAmt = view.findViewById(R.id.encaissement_payed_amt);
        btnRetourPayMeth = view.findViewById(R.id.btn_retour_pay_meth);
        reglementScanZoneContainer = view.findViewById(R.id.un_linear);
        View removeReglements = view.findViewById(R.id.encaissement_remove_reglements);
        // The loyalty-balance text of this shared layout is always hidden here.
        view.findViewById(R.id.txt_encaissement_solde_fidelite).setVisibility(View.GONE);

        // The callback ignores the payment it receives and redraws the whole zone.
        reglementsScanZone = new ReglementsScanZone(activity, reglementParent -> refresh());
        scanZoneAvailable = reglementsScanZone.init((EditText) view.findViewById(R.id.edt_numero_code_barre), view.findViewById(R.id.img_scan_code_barre));
        if (!scanZoneAvailable) {
            reglementScanZoneContainer.setVisibility(View.GONE);
        }
        // The first callback shows the remove button only while payments can be removed. The
        // second runs after a removal: it hides the button, saves the current document if there is
        // one, then asks the screen to refresh all data.
        adapter = new DocReglementsAdapter(activity, (LinearLayout) view.findViewById(R.id.encaissement_payment_list), view,
                canRemove -> removeReglements.setVisibility(canRemove ? View.VISIBLE : View.GONE),
                () -> {
                    removeReglements.setVisibility(View.GONE);
                    LMDocument document = DocHolder.getInstance().getCurrentDoc();
                    if (document != null) {
                        document.doSaveOrUpdate();
                    }
                    onDataRefresh.onDataRefresh();
                });
        removeReglements.setOnClickListener(v -> adapter.tryRemoveReglements());
        return view;
    }

    @Override
    public void refresh(LMBRefreshData data) {
        refresh();
    }

    public void refresh() {
        LMDocument document = DocHolder.getInstance().getCurrentDoc();
        // Before initView the adapter and views are unbound, so this also blocks a refresh that
        // comes too early.
        if (document == null || adapter == null) {
            return;
        }
        BigDecimal payedValue = document.getMontantReglementsFromPayments();
        // When nothing is paid yet, the text is empty rather than showing a zero amount.
        payedAmt.setText(payedValue.compareTo(BigDecimal.ZERO) != 0 ? activity.getString(R.string.encaissement_payed_amt, LMBPriceDisplay.getDisplayablePrice(payedValue, true)) : "");
        adapter.refresh();

        BigDecimal toPay = document.getToPayValue();
        // A zero balance counts as positive; the sign chooses the icons and the label below.
        boolean doIsPositive = toPay.compareTo(BigDecimal.ZERO) >= 0;
        // A non-zero balance shows its absolute value whatever its sign; for example, -15 left to
        // pay shows as 15 with the currency.
        if (toPay.compareTo(BigDecimal.ZERO) != 0) {
            resteAPayerValeur.setVisibility(View.VISIBLE);
            reglementScanZoneContainer.setVisibility(scanZoneAvailable ? View.VISIBLE : View.GONE);
            resteAPayerValeur.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(Reglements.absolute(toPay)));
        } else {
            resteAPayerValeur.setVisibility(View.GONE);
            reglementScanZoneContainer.setVisibility(View.GONE);
        }
        txtTitleGrid.setText(activity.getString(R.string.doc_vignette_total_amt) + " " + LMBPriceDisplay.getDisplayablePrice(document.getMontantTTC(), true));
        // The label depends on four things: whether any payment exists, whether the balance is
        // reached, its sign, and whether the document is a return.
        resteAPayer.setText(DocumentUtils.getEncaissementLabel(activity, document.getReglements().getList().isEmpty(), toPay.compareTo(BigDecimal.ZERO) == 0, doIsPositive, document.isRetour()));
        // The back button starts hidden on each redraw; it is handed to the new grid below.
        btnRetourPayMeth.setVisibility(View.GONE);

        // Each refresh that finds a zero balance starts the balance process again.
        if (toPay.compareTo(BigDecimal.ZERO) == 0) {
            gridViewPayMeth.setVisibility(View.GONE);
            Log_Dev.vente.i(EncaissementReglementFragment.class, "refresh", "Vérification du solde avant validation");
            Encaissement.startSoldeProcess(activity, document, new DocSoldeProcess.UIDocSoldeProcess() {
                @Override
                public void refresh() {
                    onDataRefresh.onDataRefresh();
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onEnd(boolean doValidate) {
                    // A null listener means the process can end with nothing validated here.
                    if (doValidate && validateDocumentListener != null) {
                        validateDocumentListener.onValidate();
                    }
                }
            });
        } else {
            gridViewPayMeth.setVisibility(View.VISIBLE);
            // A new grid is built on every refresh that finds a non-zero balance, for the current
            // amount to pay, and onBackPressed uses the latest one.
            reglementsModesGrid = new ReglementsModesGrid((ActivityListenable) activity, txtTitleGrid, gridViewPayMeth, btnRetourPayMeth, EncaissementIcons.getEncaissementIcons(activity, document, doIsPositive), document, toPay, paymentAddedListener, null);
            reglementsModesGrid.generatePayMethView();
        }
    }

    /** A payment that calls for a refund: its mode's popup opens for the refunded amount. */
    public void actFor(Reglement reglement) {
        LMDocument document = DocHolder.getInstance().getCurrentDoc();
        if (reglement == null || document == null) {
            return;
        }
        // The payment's own amount and mode are passed, with the current currency id and the same
        // paymentAddedListener the grid uses.
        new PaymentListener().onClick(activity, document, reglement.getAmount(), reglement.getReglementMode(), DeviseHolder.getCurrentId(), paymentAddedListener, null);
    }

    /** @return true when the payment grid went back a level itself. */
    public boolean onBackPressed() {
        // This returns false until a grid has been built.
        return reglementsModesGrid != null && reglementsModesGrid.onBackPressed();
    }
}
