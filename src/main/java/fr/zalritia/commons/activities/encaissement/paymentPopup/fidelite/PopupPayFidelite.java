/*
 * Lets the cashier spend loyalty points. The available advantages come from FideliteUtils for the
 * document and client, and a seek bar moves across them by index, with each move replacing the
 * selection by the advantage at that index. The first and last advantages provide the values shown
 * at the slider's two ends. On validation, a consumption rule of type remise_globale makes the
 * popup deduct the selected points from the client's account and return the advantages themselves.
 * Any other outcome, including no rule, turns each advantage into a ReglementFidelite payment.
 */
package fr.zalritia.commons.activities.encaissement.paymentPopup.fidelite;

import android.widget.SeekBar;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.ui.ThumbTextSeekBar;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.clients.LMBClient;
import fr.zalritia.core.model.fidelity.FideliteUtils;
import fr.zalritia.core.model.fidelity.FidelityConsumptionRules.FideliteConsumptionRule;
import fr.zalritia.core.model.fidelity.LMBFideliteCompteClient;
import fr.zalritia.core.model.fidelity.fideliteConsoAdvantage.ConsoAdvantage;
import fr.zalritia.core.model.fidelity.fideliteConsoAdvantage.ConsoArticleAdvantage;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.model.payment.reglements.ReglementFidelite;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class PopupPayFidelite extends PopupSelectAdvantage<ConsoAdvantage> {

    @Override
    protected AdvantageViewHolder getAdvantageHolder() {
        return new PointsAdvantageHolder();
    }

    @Override
    protected BigDecimal getSelectedAmt() {
        BigDecimal total = BigDecimal.ZERO;
        for(ConsoAdvantage advantage : selectedAdvantages){
            total = total.add(advantage.getAdvantageValue());
        }
        return total;
    }

    @Override
    protected List<ConsoAdvantage> initListAdvantages() {
        // The cast to LMBClient fits how open sends only non-GLClient documents to this popup.
        return FideliteUtils.getUsefullConsoAdvantageFor(document, (LMBClient) client);
    }

    @Override
    protected void finishForAdvantage(List<ConsoAdvantage> alreadySelectedAdvantages) {
        FideliteConsumptionRule consumptionRule = null;
        // Any exception along the account, programme and rule chain, such as a null link, leaves
        // the rule null, which sends control to the payment branch.
        try {
            consumptionRule = ((LMBClient) client).getCompteFidelite().getProgramme().getConsumptionRule();
        } catch(Exception e){}
        if(consumptionRule != null && consumptionRule.getAjoutType().equals(FideliteConsumptionRule.TypeAjout.remise_globale)){
            // Points used are the sum of getQteMove over the selection, for example 100 + 50 =
            // 150.
            BigDecimal totalPoints = BigDecimal.ZERO;
            for(ConsoAdvantage consoAdvantage : alreadySelectedAdvantages){
                totalPoints = totalPoints.add(consoAdvantage.getQteMove());
            }
            // Points are deducted before the popup finishes with the advantages.
            onAdded(totalPoints);
            finishWithConsoAdvantageAdded(alreadySelectedAdvantages);
        } else {
            List<Reglement> reglementsFidelite = new ArrayList<>();
            for (ConsoAdvantage advantage : alreadySelectedAdvantages) {
                reglementsFidelite.add(new ReglementFidelite(reglementMode, advantage));
            }
            finishWithListPaymentAdded(reglementsFidelite);
        }
    }

    /**
     * Runs only for an LMBClient that has a fidelity account. The new balance is the old balance
     * minus the points used (for example 500 - 150 = 350); it is written under solde_points and
     * then saved, with no lower bound enforced.
     */
    private void onAdded(BigDecimal pointsToRemove) {
        if(document.getClient() instanceof LMBClient && ((LMBClient) document.getClient()).getCompteFidelite() != null) {
            LMBFideliteCompteClient compteFidelite = ((LMBClient) document.getClient()).getCompteFidelite();
            BigDecimal oldPts = compteFidelite.getNbFidelityPoints();
            BigDecimal newValue = oldPts.subtract(pointsToRemove);
            compteFidelite.setData("solde_points", newValue);
            Log_Dev.client.d(ReglementFidelite.class, "removePtsFromClient", "Ajout d'un reglement fidélité pour le client " + document.getClient().getNom_complet() + " : anciens total = " + oldPts.toPlainString() + " / points utilisés = " + pointsToRemove.toPlainString() + " / nouveau total = " + newValue.toPlainString());
            compteFidelite.save();
        }
    }

    @Override
    protected void initDatas(ConsoAdvantage advantage, ItemHolder ticket) {
        ticket.lib.setText(reglementMode.getLibelle());
        // Article advantages show the article label and leave the amount field untouched.
        if(advantage instanceof ConsoArticleAdvantage){
            ticket.number.setText(((ConsoArticleAdvantage) advantage).getLibArticle());
        } else {
            ticket.number.setText(CommonsCore.getResourceString(getActivity(), R.string.x_pts, advantage.getQteMove().toPlainString()));
            ticket.amt.setText(LMBPriceDisplay.getDisplayablePrice(advantage.getAdvantageValue(), true));
        }
    }

    @Override
    protected BigDecimal getMaxAvantage() {
        // The first advantage's value is shown as the maximum; the result is zero when the list is
        // empty.
        return lstAdvantages.size() > 0 ? lstAdvantages.get(0).getAdvantageValue() : BigDecimal.ZERO;
    }

    protected BigDecimal getMinAvantage() {
        return lstAdvantages.size() > 0 ? lstAdvantages.get(lstAdvantages.size() - 1).getAdvantageValue() : BigDecimal.ZERO;
    }

    private class PointsAdvantageHolder extends AdvantageViewHolder {

        TextView txtMontantPointsMax, txtMontantPointsMin;
        ThumbTextSeekBar seekBarPointsFidelite;

        @Override
        protected void init() {
            txtMontantPointsMax = PopupPayFidelite.this.findViewById(R.id.txt_points_max_fidelite);
            txtMontantPointsMin = PopupPayFidelite.this.findViewById(R.id.txt_points_min_fidelite);
            seekBarPointsFidelite = PopupPayFidelite.this.findViewById(R.id.seek_bar_points_fidelite);
        }

        @Override
        protected int getLayoutResId() {
            return R.layout.layout_fidelite_points;
        }

        @Override
        protected void fillContent() {
            // Separate toasts tell a missing client apart from a client without an active fidelity
            // account.
            if(client == null){
                RCToast.makeText(getApplicationContext(), getString(R.string.client_requise));
                PopupPayFidelite.this.finish();
                return;
            }
            if(!client.hasActiveFidelityAccount()){
                RCToast.makeText(getApplicationContext(), getString(R.string.no_fidelity_account));
                PopupPayFidelite.this.finish();
                return;
            }
            lstAdvantages = initListAdvantages();
            // The selection starts fresh, with the first advantage chosen, matching the thumb text
            // set from getMaxAvantage below.
            selectedAdvantages = new ArrayList<>();
            if (lstAdvantages.size() > 0) {
                selectedAdvantages.add(lstAdvantages.get(0));
            }
            txtMontantPointsMax.setText(LMBPriceDisplay.getDisplayablePrice(getMaxAvantage(), true));
            txtMontantPointsMin.setText(LMBPriceDisplay.getDisplayablePrice(getMinAvantage(), true));
            // A maximum of size - 1 makes each progress value a direct index into lstAdvantages;
            // an empty list gives -1.
            seekBarPointsFidelite.setMax(lstAdvantages.size() - 1);
            seekBarPointsFidelite.setThumbText(LMBPriceDisplay.getDisplayablePrice(getMaxAvantage(), true));
            seekBarPointsFidelite.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                    // The selection is replaced by a one-element list holding the advantage at
                    // index i.
                    seekBarPointsFidelite.setThumbText(LMBPriceDisplay.getDisplayablePrice(lstAdvantages.get(i).getAdvantageValue(), true));
                    selectedAdvantages = new ArrayList<>();
                    selectedAdvantages.add(lstAdvantages.get(i));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }

        /**
         * Left empty because finishForAdvantage adds the results itself.
         */
        @Override
        protected void onFinishWithReglementToAdd() {

        }
    }

}
