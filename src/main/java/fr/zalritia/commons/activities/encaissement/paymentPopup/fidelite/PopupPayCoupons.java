/*
 * Lets the cashier choose purchase vouchers held by the document's client and turns them into
 * fidelity payments. initListAdvantages drops vouchers already used as payments on the current
 * document and sorts the rest by expiry date. fillContent preselects the first voucher and shows
 * all of them in a grid where tapping a cell toggles it in selectedAdvantages. After each change,
 * the selected and remaining totals are recomputed from that list. On validation,
 * finishForAdvantage builds lstReglements and passes the total to CheckBeforeAdding;
 * onFinishWithReglementToAdd later adds that list, so it depends on finishForAdvantage having run
 * first.
 */
package fr.zalritia.commons.activities.encaissement.paymentPopup.fidelite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.process.reglement.CheckBeforeAdding;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.model.payment.BonAchat;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.model.payment.reglements.ReglementFidelite;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PopupPayCoupons extends PopupSelectAdvantage<BonAchat> {
    /**
     * Rebuilt by finishForAdvantage and read by onFinishWithReglementToAdd; it stays null until
     * validation has happened.
     */
    private List<Reglement> lstReglements;

    @Override
    protected AdvantageViewHolder getAdvantageHolder() {
        return new CouponAdvantageHolder();
    }

    @Override
    protected List<BonAchat> initListAdvantages() {
        // Vouchers are matched against these by number, not by object identity, so a client
        // voucher counts as used whenever a payment on the document carries the same number.
        List<BonAchat> alreadyUsed = DocHolder.getInstance().getCurrentDoc().getReglements().getBonAchats();
        List<BonAchat> lstAvoirNonEcoules = client.getBonsAchats();
        List<BonAchat> lstRetour = new ArrayList<>();
        // Example: the client holds A, B and C, and the document already pays with B, so the
        // result is A and C.
        for (BonAchat avoir : lstAvoirNonEcoules) {
            boolean alreadyUsedForThisDoc = false;
            for (BonAchat b : alreadyUsed) {
                if (avoir.getNum().equals(b.getNum())) {
                    alreadyUsedForThisDoc = true;
                    break;
                }
            }
            if (!alreadyUsedForThisDoc) {
                lstRetour.add(avoir);
            }
        }
        // Earliest expiry comes first, so both the preselected first item and selectAll favour
        // vouchers that expire soonest. Example: dates on the 10th, none and the 3rd sort as the
        // 3rd, the 10th, then none.
        Collections.sort(lstRetour, new Comparator<BonAchat>() {
            @Override
            public int compare(BonAchat bonAchat, BonAchat bonAchat2) {
                // Coupons without an expiry date go last
                if (bonAchat.getDatePeremption() == null) {
                    // Two vouchers without dates compare equal, and because Collections.sort is
                    // stable they keep their order from the client list.
                    return bonAchat2.getDatePeremption() == null ? 0 : 1;
                }
                if (bonAchat2.getDatePeremption() == null) {
                    return -1;
                }
                return bonAchat.getDatePeremption().compareTo(bonAchat2.getDatePeremption());
            }
        });
        return lstRetour;
    }

    @Override
    protected void finishForAdvantage(List<BonAchat> alreadySelectedAdvantages) {
        // Recreated on each call so that validating again does not pile up duplicate payments.
        lstReglements = new ArrayList<>();
        BigDecimal totalToPay = BigDecimal.ZERO;
        for(BonAchat bonAchat : alreadySelectedAdvantages){
            totalToPay = totalToPay.add(bonAchat.getValue());
            lstReglements.add(new ReglementFidelite(reglementMode, bonAchat));
        }
        // Receives the summed value, for example 10 + 15 = 25, with onCompleteNeedingListener; the
        // payments themselves are added later from lstReglements.
        CheckBeforeAdding.checkAddReglement(this, DocHolder.getInstance().getCurrentDoc(),
                reglementMode, totalToPay, onCompleteNeedingListener);
    }

    @Override
    protected BigDecimal getMaxAvantage() {
        BigDecimal total = BigDecimal.ZERO;
        for(BonAchat bonAchat : lstAdvantages){
            total = total.add(bonAchat.getValue());
        }
        total = total.subtract(getSelectedAmt());
        return total;
    }

    @Override
    protected BigDecimal getSelectedAmt() {
        BigDecimal total = BigDecimal.ZERO;
        for(BonAchat bonAchat : selectedAdvantages){
            total = total.add(bonAchat.getValue());
        }
        return total;
    }

    @Override
    protected void initDatas(BonAchat bonAchat, ItemHolder ticket) {
        ticket.lib.setText(reglementMode.getLibelle());
        ticket.number.setText(bonAchat.getNum());
        if(bonAchat.getDatePeremption() != null) {
            ticket.peremption.setVisibility(View.VISIBLE);
            ticket.peremption.setText(LMBDateDisplay.getDisplayableDate(bonAchat.getDatePeremption()));
        } else {
            ticket.peremption.setVisibility(View.GONE);
        }
        ticket.amt.setText(LMBPriceDisplay.getDisplayablePrice(bonAchat.getValue(), true));
    }

    /**
     * init looks up the popup's views and fillContent loads the data, so init must run before
     * fillContent for the fields to be set.
     */
    private class CouponAdvantageHolder extends AdvantageViewHolder{

        TextView txtMontantDispo, txtMontantSelectionne;
        Button btnToutSelectionner;
        GridView fidelityGrid;

        FidelityGridAdapter adapter;

        @Override
        protected void init() {
            txtMontantDispo = PopupPayCoupons.this.findViewById(R.id.txt_montant_disponible);
            txtMontantSelectionne = PopupPayCoupons.this.findViewById(R.id.txt_montant_selectionne);
            btnToutSelectionner = PopupPayCoupons.this.findViewById(R.id.btn_tout_selectionner);
            fidelityGrid = PopupPayCoupons.this.findViewById(R.id.fidelity_gridview);
        }

        @Override
        protected int getLayoutResId() {
            // Tablet and phone layouts differ, and both must contain the four ids used in init.
            return CommonsCore.isTabMode() ? R.layout.payment_content_select_advantage : R.layout.p_payment_content_select_advantage;
        }

        @Override
        protected void fillContent() {
            // Repeats the base class guard instead of calling super.fillContent, closing the popup
            // when there is no client or no active fidelity account.
            if(client == null || !client.hasActiveFidelityAccount()) {
                PopupPayCoupons.this.finish();
                return;
            }
            lstAdvantages = initListAdvantages();
            // The earliest-expiring voucher is preselected without checking it against the amount
            // left to pay.
            if(!lstAdvantages.isEmpty()) {
                selectedAdvantages.add(lstAdvantages.get(0));
            }
            updateMontantDisponible();
            txtMontantSelectionne.setText(getString(R.string.montant_selectionne_value, LMBPriceDisplay.getDisplayablePrice(getSelectedAmt(), true)));
            btnToutSelectionner.setOnClickListener(onClickToutSelectionner);
            adapter = new FidelityGridAdapter();
            fidelityGrid.setAdapter(adapter);
        }

        private void updateMontantDisponible(){
            // Tablet mode uses a different string resource for the same amount.
            txtMontantDispo.setText(getString(CommonsCore.isTabMode() ? R.string.montant_disponible_value_tiret : R.string.montant_disponible_value, LMBPriceDisplay.getDisplayablePrice(getMaxAvantage(), true)));
        }

        private final View.OnClickListener onClickToutSelectionner = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.selectAll();
            }
        };


        @Override
        protected void onFinishWithReglementToAdd() {
            finishWithListPaymentAdded(lstReglements);
        }

        /**
         * Reads lstAdvantages and selectedAdvantages of the enclosing popup directly. getItemId
         * returns -1 for every position, so items have no stable ids.
         */
        class FidelityGridAdapter extends BaseAdapter{

            private final LayoutInflater inflater;

            public FidelityGridAdapter(){
                inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            @Override
            public int getCount() {
                return lstAdvantages.size();
            }

            @Override
            public Object getItem(int position) {
                return lstAdvantages.get(position);
            }

            @Override
            public long getItemId(int position) {
                return -1;
            }

            /**
             * Replaces the selection, then walks the vouchers in expiry order while keeping a
             * running sum that includes every voucher, taken or not. A voucher is taken only if
             * that sum stays within the amount to pay and within montantMax, when montantMax is
             * set. Example: to pay 30 with vouchers 10, 25 and 15 gives sums of 10 (taken), 35
             * (not taken) and 50 (not taken), so only the 10 is selected.
             */
            public void selectAll(){
                PopupPayCoupons.this.selectedAdvantages = new ArrayList<>();
                BigDecimal montantAPayer = DocHolder.getInstance().getCurrentDoc().getReglements().getToPayValue();
                BigDecimal montantMax = PopupPayCoupons.this.reglementMode.getMontantMaxForCurrentVente();
                BigDecimal toAdd = BigDecimal.ZERO;
                for(BonAchat currentAdvantage : lstAdvantages){
                    toAdd = toAdd.add(currentAdvantage.getValue());
                    if(toAdd.compareTo(montantAPayer) <= 0 && (montantMax == null || toAdd.compareTo(montantMax) <= 0)){
                        selectedAdvantages.add(currentAdvantage);
                    }
                }
                // Redraws the grid so the cell backgrounds match the new selection.
                notifyDataSetChanged();
                txtMontantSelectionne.setText(getString(R.string.montant_selectionne_value, LMBPriceDisplay.getDisplayablePrice(getSelectedAmt(), true)));
                updateMontantDisponible();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // convertView is ignored, so each call inflates a new cell and attaches a new
                // click listener.
                View cellView = inflater.inflate(R.layout.view_cellule_avoir_bon_achat, parent, false);

                BonAchat currentAdvantage = lstAdvantages.get(position);
                ItemHolder holder = new ItemHolder(cellView);
                initDatas(lstAdvantages.get(position), holder);

                displayDependingOnCheck(cellView, selectedAdvantages.contains(currentAdvantage));

                cellView.setOnClickListener(view -> {
                    boolean checked = !selectedAdvantages.contains(currentAdvantage);
                    if(checked){
                        // Adding is allowed while the already-selected total is below the amount
                        // to pay, whatever the tapped voucher is worth. Example: to pay 30 with 20
                        // selected, a voucher of 25 is accepted, bringing the total to 45. Once
                        // the total reaches 30, the toast is shown instead.
                        if(getSelectedAmt().compareTo(DocHolder.getInstance().getCurrentDoc().getReglements().getToPayValue()) < 0){
                            selectedAdvantages.add(currentAdvantage);
                        } else {
                            // Keeps the cell drawn as unchecked when the voucher is refused.
                            checked = false;
                            RCToast.makeText(PopupPayCoupons.this, CommonsCore.getResourceString(PopupPayCoupons.this, R.string.erreur_bon_achat_montant_superieur));
                        }
                    } else {
                        selectedAdvantages.remove(currentAdvantage);
                    }
                    displayDependingOnCheck(cellView, checked);
                    txtMontantSelectionne.setText(getString(R.string.montant_selectionne_value, LMBPriceDisplay.getDisplayablePrice(getSelectedAmt(), true)));
                    updateMontantDisponible();
                });

                return cellView;
            }

            /**
             * Selection is shown only through the cell's background drawable.
             */
            private void displayDependingOnCheck(View convertView, boolean isChecked){
                convertView.setBackground(ContextCompat.getDrawable(getActivity(), isChecked ? R.drawable.dr_button_gris_clair_rounded_border_green : R.drawable.dr_button_gris_clair_rounded));
            }
        }
    }
}
