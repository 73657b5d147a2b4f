/*
 * Drives the payment panel of a checkout screen for one document. It binds views found in the
 * scroll view and wires a barcode scan zone and an adapter listing the recorded payments, then
 * redraws everything through refresh. refresh runs from the constructor, after a scanned payment,
 * after a loyalty discount is removed, and on the UI thread when the payment listener reports new
 * data. When nothing is left to pay, it hides the method grid and runs the balance process, whose
 * end shows a validation popup wired to onAllPaid. Otherwise it rebuilds the grid of payment
 * methods for the remaining amount, and every refresh ends by recomputing the loyalty text.
 */
package fr.zalritia.commons.activities.encaissement;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.gridlayout.widget.GridLayout;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.encaissement.displayDatas.Encaissement;
import fr.zalritia.commons.activities.encaissement.displayDatas.EncaissementReglementFragment;
import fr.zalritia.commons.activities.encaissement.displayedIcons.EncaissementIcons;
import fr.zalritia.commons.activities.encaissement.paymentPopup.fidelite.PopupPayFidelite;
import fr.zalritia.commons.popup.ValidationPopup;
import fr.zalritia.commons.popup.payments.PaymentAddedListener;
import fr.zalritia.commons.popup.payments.PopupAbstractPayBehavior;
import fr.zalritia.commons.process.reglement.ReglementsScanZone;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.ClientTierce;
import fr.zalritia.core.model.clients.LMBClient;
import fr.zalritia.core.model.document.LMBBlc;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBDevis;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.fidelity.FideliteUtils;
import fr.zalritia.core.model.fidelity.FidelityConsumptionRules.FideliteConsumptionRule;
import fr.zalritia.core.model.fidelity.fideliteConsoAdvantage.ConsoAdvantage;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.ReglementType;
import fr.zalritia.core.model.payment.Reglements;
import fr.zalritia.core.model.payment.ReglementsTypes;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.model.utils.DocumentUtils;
import fr.zalritia.core.process.DocSoldeProcess;
import fr.zalritia.core.remises.Remise;
import fr.zalritia.core.utils.activity.ActivityListenable;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

public class EncaissementReglementComponent {

    private final Activity activity;
    private final LMDocument document;
    private final Runnable onAllPaid;
    private final GridLayout gridViewPayMeth;
    private final TextView txtTitleGrid;
    private final TextView resteAPayer;
    private final TextView resteAPayerValeur;
    private final TextView payedAmt;
    private final TextView txtSoldeFideliteLM;
    private final View btnRetourPayMeth;
    private final View reglementScanZoneContainer;
    /**
     * Set once from the scan zone's init result; refresh re-shows the scan container only when
     * this is true, so a zone that failed to initialise stays hidden.
     */
    private boolean scanZoneAvailable;

    private final ReglementsScanZone reglementsScanZone;
    private final DocReglementsAdapter adapter;

    public EncaissementReglementComponent(Activity activity, NestedScrollView view, LMDocument document, Runnable onAllPaid) {
        this.activity = activity;
        this.document = document;
        this.onAllPaid = onAllPaid;
        gridViewPayMeth = view.findViewById(R.id.encaissement_gridlayout);
        txtTitleGrid= view.findViewById(R.id.txtTitleGrid);
        resteAPayer= view.findViewById(R.id.reste_a_payer);
        resteAPayerValeur = view.findViewById(R.id.reste_a_payer_value);
        payedAmt = view.findViewById(R.id.encaissement_payed_amt);
        txtSoldeFideliteLM = view.findViewById(R.id.txt_encaissement_solde_fidelite);
        LinearLayout payment_infos_container = view.findViewById(R.id.encaissement_payment_list);
        btnRetourPayMeth= view.findViewById(R.id.btn_retour_pay_meth);
        View removeReglements = view.findViewById(R.id.encaissement_remove_reglements);
        // The scan zone is created before refresh runs, because a scanned payment calls back into
        // refresh.
        reglementScanZoneContainer = view.findViewById(R.id.un_linear);
        //Init du scanner et/ou de la saisie d'un numéro de code-barre pour le paiement
        reglementsScanZone = new ReglementsScanZone(activity, new ReglementsScanZone.OnReglementScanZoneListener() {
            @Override
            public void onPaymentToAdd(Reglement reglementParent) {
                EncaissementReglementComponent.this.refresh();
            }
        });
        // init reports whether the edit field and scan image could be used; on false the container
        // is hidden at once and never shown again.
        scanZoneAvailable = reglementsScanZone.init((EditText) view.findViewById(R.id.edt_numero_code_barre), view.findViewById(R.id.img_scan_code_barre));
        if(!scanZoneAvailable){
            reglementScanZoneContainer.setVisibility(View.GONE);
        }
        // The adapter calls this whenever its selection changes, so the remove button is visible
        // only while a removal is possible.
        final DocReglementsAdapter.CanRemove onCanRemove = new DocReglementsAdapter.CanRemove() {
            @Override
            public void run(boolean canRemove) {
                removeReglements.setVisibility(canRemove?View.VISIBLE:View.GONE);
            }
        };
        // After payments are removed the button is hidden and the document is persisted; this
        // callback itself does not redraw the panel.
        final Runnable onRemoved = new Runnable() {
            @Override
            public void run() {
                removeReglements.setVisibility(View.GONE);
                document.doSaveOrUpdate();
            }
        };
        adapter = new DocReglementsAdapter(activity, payment_infos_container, view, onCanRemove, onRemoved);
        removeReglements.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.tryRemoveReglements();
            }
        });
        // Must come last: refresh calls adapter.refresh and reads every view field, so all of them
        // must already be assigned.
        refresh();
    }

    /**
     * Shows the loyalty text only when the client has something usable: for an LMBClient, a
     * non-zero available advantage under a global-discount consumption rule; for a ClientTierce, a
     * non-zero coupon value. With no client, the text is hidden.
     */
    private void refreshFidelite() {
        Client client = document.getClient();
        if(client != null) {
            txtSoldeFideliteLM.setVisibility(View.VISIBLE);
            if (client instanceof LMBClient) {
                // Any exception while walking the account, programme and rule chain hides the text
                // instead of failing the refresh.
                try{
                    FideliteConsumptionRule consumptionRule = ((LMBClient) client).getCompteFidelite().getProgramme().getConsumptionRule();
                    BigDecimal rest = FideliteUtils.getTotalConsoAvailableAdvantageClient(((LMBClient) client), document);
                    if(consumptionRule.getAjoutType().equals(FideliteConsumptionRule.TypeAjout.remise_globale) &&
                            rest.compareTo(BigDecimal.ZERO) != 0){
                        viewFid(rest);
                    }else{
                        hideAllFid();
                    }
                }catch(Exception e){
                    hideAllFid();
                }
            } else if (client instanceof ClientTierce) {
                final ClientTierce clientTierce = (ClientTierce) client;
                if (clientTierce.getFideliteCompte() == null) {
                    hideAllFid();
                } else {
                    BigDecimal value = clientTierce.getFideliteCompte().getCouponsValue();
                    if (value.compareTo(BigDecimal.ZERO) != 0) {
                        viewFid(value);
                    } else {
                        hideAllFid();
                    }
                }
            }
        }else{
            hideAllFid();
        }
    }

    private void hideAllFid() {
        txtSoldeFideliteLM.setVisibility(View.GONE);
    }
    /**
     * Sums the advantage values of the first loyalty discount already on the document. A non-zero
     * sum means a discount is applied, so the text offers to remove it. Otherwise the text shows
     * the available amount _remise and offers to pay with it.
     */
    private void viewFid(BigDecimal _remise) {
        List<Remise> remises = document.getRemises(Remise.Origine.REMISE_FIDELITE);
        BigDecimal value = BigDecimal.ZERO;
        if(!remises.isEmpty()) {
            Remise remise = remises.get(0);
            // Only a RemiseFidelite carries advantages; any other first entry leaves the sum at
            // zero, which leads to the pay-with-loyalty branch.
            if (remise instanceof Remise.RemiseFidelite) {
                List<ConsoAdvantage> advantages = ((Remise.RemiseFidelite) remise).getAdvantages();
                Iterator<ConsoAdvantage> it = advantages.iterator();
                while (it.hasNext()){
                    ConsoAdvantage advantage = it.next();
                    value = value.add(advantage.getAdvantageValue());
                }
            }
        }
        if(value.compareTo(BigDecimal.ZERO) != 0){
            String encaissementLabel = activity.getString(fr.zalritia.core.R.string.delete_fidelite_remise, value.toPlainString() + " " + DeviseHolder.getInstance().getCurrentDevise().getAbrev());
            txtSoldeFideliteLM.setText(encaissementLabel);
            txtSoldeFideliteLM.setOnClickListener(new PerformedClickListener(Log_User.Element.ENCAISSEMENT_REMISE_FIDELITE, _remise) {
                @Override
                public void performClick(View view) {
                    document.removeRemise(Remise.Origine.REMISE_FIDELITE);
                    // The deposit amount is reset to what is still owed after removing the
                    // discount: with a total of 50 and 20 already paid, montant_acompte becomes
                    // 30.
                    document.setDataVolatile("montant_acompte", document.getMontantTTC().subtract(document.getPaidValue()));
                    EncaissementReglementComponent.this.refresh();
                }
            });
        }else{
            String encaissementLabel = activity.getString(fr.zalritia.core.R.string.display_fidelite_remise, _remise.toPlainString() + " " + DeviseHolder.getInstance().getCurrentDevise().getAbrev());

            //Mode de règlement fidélité transmis au popup de paiement
            ReglementMode md = new ReglementMode();
            // The payment mode is built in memory from the incoming loyalty-points payment type
            // and handed to the popup; it is rebuilt each time the text is redrawn.
            ReglementType valueE = ReglementType.get(ReglementsTypes.fid_pts_entrant);
            md.setData("systeme", 1);
            md.setData("lib", valueE.getLibelle());
            md.setData("abrev", valueE.getAbrev());
            md.setData("groupe", "");
            md.setData("id_reglement_type", valueE.getKeyValue());
            md.setData("actif", 1);
            txtSoldeFideliteLM.setText(encaissementLabel);
            txtSoldeFideliteLM.setOnClickListener(new PerformedClickListener(Log_User.Element.ENCAISSEMENT_REMISE_FIDELITE, _remise) {
                @Override
                public void performClick(View view) {
                    // The amount to pay is read when the text is clicked, not when the label was
                    // built, so it reflects payments added in between.
                    PopupAbstractPayBehavior.open(activity,
                            md,
                            document.getToPayValue(),
                            PopupPayFidelite.class);
                }
            });
        }

    }



    /**
     * The grid reports new payments through this listener. refresh is posted to the UI thread
     * because it updates views.
     */
    private final PaymentAddedListener paymentAddedListener = new Encaissement.PaymentAddedListenerFinal(null) {
        @Override
        public void onRefreshDatas() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EncaissementReglementComponent.this.refresh();
                }
            });
        }
    };

    /**
     * Recomputes every part of the panel from the document's current amounts. The order matters:
     * the adapter list is refreshed before the remaining amount is read, and the loyalty text is
     * handled last.
     */
    public void refresh(){
        BigDecimal payedValue = document.getMontantReglementsFromPayments();
        if(payedValue.compareTo(BigDecimal.ZERO) != 0){
            payedAmt.setText(activity.getString(R.string.encaissement_payed_amt, LMBPriceDisplay.getDisplayablePrice(payedValue, true)));
        }else{
            payedAmt.setText("");
        }
        adapter.refresh();
        BigDecimal toPay = document.getToPayValue();

        // A positive remaining amount is shown as an absolute value, and the scan zone comes back
        // only if it initialised.
        if (toPay.compareTo(BigDecimal.ZERO) > 0) {
            resteAPayerValeur.setVisibility(View.VISIBLE);
            resteAPayerValeur.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(Reglements.absolute(toPay)));
            if(scanZoneAvailable){
                reglementScanZoneContainer.setVisibility(View.VISIBLE);
            }
        }else{
            // At zero or below, the scan zone is hidden until money is owed again.
            resteAPayerValeur.setVisibility(View.GONE);
            //Plus rien à payer, on n'affiche plus la zone de scan/saisie de num. de CB.
            reglementScanZoneContainer.setVisibility(View.GONE);
            //En plus dans ce cas, l'animation de la grille des règlements n'est plus nécessaire, on la stopppe s'il y en a une en cours.
            Animation anim = this.gridViewPayMeth.getAnimation();
            // Stops any running grid animation once nothing more is owed.
            if (anim != null) {
                anim.cancel();
            }
        }
        // Zero counts as positive here, so a settled document picks the same label direction and
        // icon set as one still owing money.
        boolean doIsPositive = toPay.compareTo(BigDecimal.ZERO) >= 0;
        txtTitleGrid.setText(activity.getString(R.string.doc_vignette_total_amt) + " " + LMBPriceDisplay.getDisplayablePrice(document.getMontantTTC(), true));
        resteAPayer.setText(DocumentUtils.getEncaissementLabel(activity,
                document.getReglements().getList().isEmpty(),
                toPay.compareTo(BigDecimal.ZERO) == 0,
                doIsPositive,
                document.isRetour()));
        gridViewPayMeth.setVisibility(View.VISIBLE);

        // An exact zero balance ends payment entry: the grid and back button are hidden and the
        // document balance process starts.
        if (toPay.compareTo(BigDecimal.ZERO) == 0) {
            btnRetourPayMeth.setVisibility(View.GONE);
            gridViewPayMeth.setVisibility(View.GONE);
            Log_Dev.vente.i(EncaissementReglementFragment.class, "tryToPay", "Vérification du solde avant validation");
            // Only onEnd acts. It runs whatever doValidate is: it releases the scan zone, then
            // shows the validation message, and closing that popup runs onAllPaid.
            Encaissement.startSoldeProcess(activity, document, new DocSoldeProcess.UIDocSoldeProcess() {
                @Override
                public void refresh() {
                    System.err.println("refresh");
                }

                @Override
                public void onCancel() {
                    System.err.println("onCancel");
                }

                @Override
                public void onEnd(boolean doValidate) {
                    EncaissementReglementComponent.this.onDestroy();
                    ValidationPopup validPopup = new ValidationPopup(activity, getMessageValidatedDoc(activity, document));
                    validPopup.setOnEnd(onAllPaid);
                    validPopup.show();
                }
            });
        }else{
            btnRetourPayMeth.setVisibility(View.GONE);
            // A non-zero balance, positive or negative, builds a new grid for exactly toPay on
            // each refresh, replacing the previous instance kept in the field.
            reglementsModesGrid = new ReglementsModesGrid((ActivityListenable) activity, txtTitleGrid, gridViewPayMeth, btnRetourPayMeth, EncaissementIcons.getEncaissementIcons(activity, document, doIsPositive), document, toPay, paymentAddedListener, null);
            reglementsModesGrid.generatePayMethView();
        }
        refreshFidelite();
    }
    /**
     * Null until a refresh first meets a non-zero balance; afterwards it holds the most recently
     * built grid.
     */
    private ReglementsModesGrid reglementsModesGrid;


    /**
     * Returns false when no grid exists; otherwise the grid decides whether it consumed the back
     * press.
     */
    public boolean onBackPressed(){
        boolean hasBack = false;
        if(reglementsModesGrid != null){
            hasBack = reglementsModesGrid.onBackPressed();
        }
        return hasBack;
    }

    /**
     * Checks in order: quote, order, validated delivery note, then the sign of the total. A total
     * of zero counts as paid, and a delivery note that is not validated with a total of -10 gets
     * the refund message.
     */
    public static String getMessageValidatedDoc(Context context, LMDocument document){
        if(document instanceof LMBDevis){
            return context.getResources().getString(R.string.devis_validated);
        }else if(document instanceof LMBCommande){
            return context.getResources().getString(R.string.cdc_validated);
        }else if(document instanceof LMBBlc && document.isValidated()){
            return context.getResources().getString(R.string.blc_validated);
        }else{
            if(document.getMontantTTC().compareTo(BigDecimal.ZERO) >= 0){
                return context.getResources().getString(R.string.client_has_paid);
            }else{
                return context.getResources().getString(R.string.client_has_been_refund);
            }
        }
    }

    /**
     * Releases only the scan zone. It is also called from the balance process end, so it may run
     * before the owner calls it.
     */
    public void onDestroy(){
        if(reglementsScanZone != null){
            reglementsScanZone.onDestroy();
        }
    }
}
