/*
 * Lets the user enter a cash amount for one currency at a time, either as a single total on a
 * PinPadView or as per-denomination counts on a CashMoneyDetailsView. Both views are created
 * lazily and swapped in as the only child. Callbacks from whichever view is shown write into two
 * maps keyed by the current currency's key value: details holds the denomination lines and totals
 * the entered sum. The pad mode stores any amount as one line of quantity 1, so both maps stay
 * consistent across modes. Callers read the live maps back through getters or turn them into
 * CaisseDetails, DeviseDetail or ControleReglementType objects.
 */
package fr.zalritia.commons.activities.caisse.componants;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;

import fr.zalritia.commons.graphics.view.CashMoneyDetailsView;
import fr.zalritia.commons.graphics.view.PinPadView;
import fr.zalritia.core.caisse.ControleReglementElement;
import fr.zalritia.core.caisse.ControleReglementType;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.caisseControle.CaisseDetails;
import fr.zalritia.core.model.caisseControle.DeviseDetail;
import fr.zalritia.core.model.payment.ReglementType;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cette classe est une vue spéciale qui permet par exemple de sélectionner les espèces lors de l'encaissement.
 * Par défaut on l'affiche sous la forme d'un "Pinpad" qui permet de rentrer un montant total, mais on peut aussi passer en mode "Détaillé"
 * qui permettra de rentrer la quantité de billets/pièces.
 * La vue est générique et ne gère pas l'affichage multi-devise (pour l'instant), c'est à la personne qui utilise la vue de switcher entre chaque devise.
 */
public class CashMoneySelector extends LinearLayoutCompat {

    /**
     * A no-op listener is the default, so the callbacks below can call it without a null check
     * until setOnCashMoneyListener replaces it.
     */
    private CashMoneyListener listener = new CashMoneyListener() {
        @Override public void onUpdated() {}
        @Override public void valueToDisplay(String toSee) {}
    };
    /**
     * On garde en mémoire les détails des montants (les quantités).
     * La Key correspond à l'id de la devise et la liste correspond à toutes les coupures (avec les montants unitaires et les quantités).
     */
    private Map<Long, List<ControleReglementElement>> details = new HashMap<>();

    /**
     * Dans chaque key, on a la devise.
     * Dans chaque value, on a le montant total saisi pour chaque devise.
     */
    private Map<Long, BigDecimal> totals = new HashMap<>();

    /**
     * Its key value selects the map entry that the child views' callbacks write to; it starts as
     * the terminal's currency from DeviseHolder.
     */
    private LMBDevise currentDevise;
    private CashMoneyDetailsView countMoneyView;
    private PinPadView pinPadView;

    public CashMoneySelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init(){
        currentDevise = DeviseHolder.getInstance().getCurrentTerminalDevise();
    }

    public void setOnCashMoneyListener(CashMoneyListener listener){
        this.listener = listener;
    }

    /**
     * Switches currency with an empty denomination list and without forcing, so nothing happens
     * when the key matches the current currency.
     */
    public void setDevise(@NonNull LMBDevise devise){
        setDevise(devise, new ArrayList<>());
    }

    public void setDevise(@NonNull LMBDevise devise, @NonNull List<ControleReglementElement> details){
        setDevise(devise, details, false);
    }

    /**
     * @param force : on permet au controller de forcer le refresh.
     */
    public void setDevise(@NonNull LMBDevise devise, @NonNull List<ControleReglementElement> details, boolean force){
        // Skips the switch when the key is unchanged so that a currency already shown is not
        // reloaded; force bypasses this check.
        if(devise.getKeyValue() == currentDevise.getKeyValue() && !force){
            return;
        }
        currentDevise = devise;
        if(countMoneyView != null){
            countMoneyView.setDevise(currentDevise, details);
        }
        if(pinPadView != null){
            // Clears the pad's typed input so the previous currency's amount is not shown under
            // the new one; the maps keep their entries.
            pinPadView.reset();
        }
    }

    public void setDetails(Map<Long, List<ControleReglementElement>> details) {
        // Stores the given instance as it is, dropping entries of other currencies; later
        // callbacks write into this instance.
        this.details = details;
    }

    public void clear() {
        if(countMoneyView != null){
            countMoneyView.clear();
        }
    }

    public Map<Long, BigDecimal> getTotals() {
        // Returns the live map, so later input is visible to the caller and edits made by the
        // caller affect this view.
        return totals;
    }

    public Map<Long, List<ControleReglementElement>> getDetails() {
        return details;
    }

    public ControleReglementType getControle(){
        // Wraps every currency's denomination lines in a control for the payment type returned by
        // ReglementType.getEspeceEntrantID().
        ControleReglementType controleReglementType = new ControleReglementType(ReglementType.getEspeceEntrantID());
        controleReglementType.setControle(getDetails());
        return controleReglementType;
    }

    /**
     * Renvoie la liste des billets/pieces pour une devise
     */
    public List<ControleReglementElement> getDetailsDevise(long idDevise){
        // A key that is present but mapped to null returns null here; only an absent key yields a
        // new empty list, and that list is not stored.
        if(details.containsKey(idDevise)){
            return details.get(idDevise);
        }
        return new ArrayList<>();
    }

    public CaisseDetails generateCaisseDeviseDetails() {
        CaisseDetails caisseDeviseDetails = new CaisseDetails();
        // Builds one DeviseDetail per currency key in details, including keys whose list was
        // emptied by reset().
        for(Map.Entry<Long, List<ControleReglementElement>> detail : details.entrySet()){
            caisseDeviseDetails.addDeviseDetail(DeviseDetail.fromList(detail.getKey(), detail.getValue()));
        }
        return caisseDeviseDetails;
    }

    public DeviseDetail generateDeviseDetails(Long idDevise) {
        // An unknown id passes null to DeviseDetail.fromList.
        return DeviseDetail.fromList(idDevise, details.get(idDevise));
    }

    /**
     * Clears the entered values for every known currency but keeps the keys, so totals become zero
     * and lists become empty rather than disappearing.
     */
    private void reset(){
        for(Map.Entry<Long, BigDecimal> detail : totals.entrySet()){
            // Overwriting the value of an existing key is not a structural change to a HashMap, so
            // this does not throw ConcurrentModificationException during the iteration.
            totals.put(detail.getKey(), BigDecimal.ZERO);
        }
        for(Map.Entry<Long, List<ControleReglementElement>> detail : details.entrySet()){
            details.put(detail.getKey(), new ArrayList<>());
        }
    }

    //---------------------------------------------------------
    //----------Limité au currentDevise------------------------
    //---------------------------------------------------------

    public void showFondDeCaisseSimplifie(){
        // The pad and its listener are built once and reused; later calls only clear its input.
        if(pinPadView == null){
            pinPadView = new PinPadView(getContext());
            pinPadView.setModeC(PinPadView.CMode.RESET);
            pinPadView.setOnListener(new PinPadView.PinPadValueListener() {
                @Override
                public void newValue(String value) {

                    // Example: if the typed text parses to 12.50, the total becomes 12.50 and the
                    // list holds a single line (12.50, quantity 1), so amount times quantity gives
                    // back the same total.
                    BigDecimal bigDecimal = GetterUtil.getBigDecimal(value);
                    totals.put(currentDevise.getKeyValue(), bigDecimal);
                    List<ControleReglementElement> list = new ArrayList<>();
                    list.add(new ControleReglementElement(bigDecimal, 1));
                    details.put(currentDevise.getKeyValue(), list);

                    listener.valueToDisplay(value);
                }
            });
            pinPadView.setMinusText("C");
        }
        else{
            pinPadView.reset();
        }
        // Entering this mode discards the amounts of every currency, then tells the listener so it
        // can redraw from the zeroed totals.
        reset();
        listener.onUpdated();

        // Only one input mode is a child at any time.
        removeAllViews();
        addView(pinPadView);
    }


    public void showFondDeCaisseDetaille(){
        if(countMoneyView == null){
            countMoneyView = new CashMoneyDetailsView(getContext());
            // 32 dp are converted to pixels for the left and right margins; the view fills the
            // rest of this layout.
            int margin = DisplayUtils.convertDpToPixelInt(32, getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(margin, 0, margin, 0);
            countMoneyView.setLayoutParams(layoutParams);
            countMoneyView.setOnListener(new CashMoneyDetailsView.CountMoneyListener() {
                @Override
                public void totalUpdated(BigDecimal total) {
                    // Each count change replaces the current currency's total and its whole
                    // denomination list with the values read from the view.
                    totals.put(currentDevise.getKeyValue(), total);
                    details.put(currentDevise.getKeyValue(), countMoneyView.getValues());
                    listener.onUpdated();
                }
            });
        }

        // Loads the current currency's denominations into the counting view, then reset() clears
        // the stored entries; the listener is not called on this path.
        countMoneyView.setDevise(currentDevise);
        reset();
        removeAllViews();
        addView(countMoneyView);
    }

    /**
     * Replaces both maps with the given instances. If the counting view exists, it is reloaded
     * with the current currency's list, which is null when that key is absent.
     */
    public void fullInit(Map<Long, List<ControleReglementElement>> details, Map<Long, BigDecimal> totals){
        this.details = details;
        this.totals = totals;
        if(countMoneyView != null){
            countMoneyView.setDevise(currentDevise, details.get(currentDevise.getKeyValue()));
        }
    }

    /**
     * Sets a currency's amount without going through a child view and without notifying the
     * listener; the value becomes one line of quantity 1.
     */
    public void setAmt(LMBDevise devise, BigDecimal amt){
        List<ControleReglementElement> list = new ArrayList<>();
        list.add(new ControleReglementElement(amt, 1));
        details.put(devise.getKeyValue(), list);

        BigDecimal total = BigDecimal.ZERO;
        // The loop always sees the one-line list just stored, so the total equals amt: for amt 20,
        // 20 × 1 = 20.
        for(ControleReglementElement element : details.get(devise.getKeyValue())){
            total = total.add(element.getMontant().multiply(new BigDecimal(element.getQuantite())));
        }
        totals.put(devise.getKeyValue(), total);
    }

    public void refresh() {
        // showFondDeCaisseDetaille must have run first, because countMoneyView is only created
        // there and is dereferenced here without a check.
        countMoneyView.setDevise(currentDevise, details.get(currentDevise.getKeyValue()));
        countMoneyView.refreshTotal();
    }

    /**
     * valueToDisplay receives the raw pad text; onUpdated fires after count changes and when the
     * pad mode is entered.
     */
    public interface CashMoneyListener{
        void valueToDisplay(String toSee);
        void onUpdated();
    }

}
