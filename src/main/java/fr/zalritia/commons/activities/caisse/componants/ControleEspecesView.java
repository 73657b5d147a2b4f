/*
 * Builds a cash count screen from a layout supplied by a subclass, which must contain a
 * CashMoneySelector, a container for the amounts and a ControleEspecesMontantsView. The amounts
 * view is given the selector and reports currency switches and validation. A switch reloads the
 * selector with that view's details for the new currency, and validation forwards the selector's
 * details to the registered listener. The two show methods pick the selector's input mode and size
 * the selector against the amounts container through layout weights. fullInit and
 * setDevisesAvailable seed the amounts view, then point the selector at the current currency.
 */
package fr.zalritia.commons.activities.caisse.componants;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.LayoutRes;
import androidx.appcompat.widget.LinearLayoutCompat;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.view.caisse.ControleEspecesMontantsView;
import fr.zalritia.core.caisse.ControleReglementElement;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.caisseControle.CaisseDetails;
import fr.zalritia.core.model.caisseControle.ControleCaisseManager;
import fr.zalritia.core.model.caisseControle.DeviseDetail;
import fr.zalritia.core.utils.JsonUtils;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Dans cette vue, on a 2 composants.
 * Dans un premier temps, on a le "CashMoneySelector" qui permet de choisir les coupures et les montants réels
 * ou le pinpad qui permet de saisir un montant réel.
 * Dans un second temps, on a le "ControlledAmtView" qui permet de comparer le montant "réel" saisi par l'utilisateur et le montant attendu via les mouvements qu'il y a eu.
 * Chaque sous-classe peut donner un layout différent. De ce fait, le layoutID est "abstract".
 */
public abstract class ControleEspecesView extends LinearLayoutCompat {

    /**
     * May stay null; the onValidate callback below checks for it.
     */
    private ControleEspecesListener listener;
    protected LayoutInflater inflater;
    private ViewGroup montantDeCaisseContainer;
    protected CashMoneySelector cashMoneySelector;
    protected ControleEspecesMontantsView controlledAmtView;
    protected ControleCaisseManager controleCaisse;

    /**
     * Its details are the ones handed to the selector; it starts from DeviseHolder's current
     * currency and follows the amounts view's selection.
     */
    private LMBDevise currentDevise ;

    public ControleEspecesView(Context context) {
        super(context);
        init();
    }

    public ControleEspecesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ControleEspecesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Cette méthode retourne le layout à utiliser pour la vue.
     */
    @LayoutRes
    abstract protected int getLayoutID();

    /**
     * Called from every constructor, so getLayoutID runs before subclass field initializers and
     * must not depend on them.
     */
    protected void init(){
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        currentDevise = DeviseHolder.getInstance().getCurrentDevise();
        removeAllViews();
        // The layout is inflated against this view for its layout params but not attached, then
        // added as the only child.
        View view = inflater.inflate(getLayoutID(), this, false);
        addView(view);
        // These ids must exist in the subclass layout; the lookups in initControlleAmtView and the
        // weight changes below rely on them being found.
        cashMoneySelector = findViewById(R.id.cashMoneySelectorView);
        montantDeCaisseContainer = findViewById(R.id.montantDeCaisseContainer);
        initControlleAmtView();
    }

    public interface ControleEspecesListener{
        void onValidate(Map<Long, List<ControleReglementElement>> controle);
    }

    public void setListener(ControleEspecesListener listener) {
        this.listener = listener;
    }

    public void setLib(String lib){
        controlledAmtView.setLib(lib);
    }

    public void setMessage(String msg){
        controlledAmtView.setMessage(msg);
    }

    public CaisseDetails generateCaisseDeviseDetails(){
        return cashMoneySelector.generateCaisseDeviseDetails();
    }

    public void setDevisesAvailable(List<LMBDevise> devises){
        // The first currency becomes current, so an empty list throws; the selector receives the
        // amounts view's details for it, which are null when that view has none.
        currentDevise = devises.get(0);
        controlledAmtView.setDevisesAvailable(devises);
        cashMoneySelector.setDevise(devises.get(0), controlledAmtView.getDetails().get(currentDevise.getKeyValue()));
    }

    /**
     * Méthode qui retourne le "CashMoneySelector" au format JSON (les totaux et les détails de chaque totaux (c'est related aux mouvements))
     */
    public JSONObject getJsonDetails() {
        // The result has two keys, "details" and "totals", each holding one of the selector's maps
        // converted by JsonUtils.mapToJSON.
        JSONObject detail = new JSONObject();
        Utils.JSONUtils.put(detail, "details", JsonUtils.mapToJSON(cashMoneySelector.getDetails()));
        Utils.JSONUtils.put(detail, "totals", JsonUtils.mapToJSON(cashMoneySelector.getTotals()));
        return detail;
    }


    //---------------------------------------------------------
    //----------------ControlledAmtView callback----------------
    //---------------------------------------------------------
    private void initControlleAmtView(){
        controlledAmtView = findViewById(R.id.fond_de_caisse_controlled_view);
        // Gives the amounts view direct access to the selector, so both work on the same entered
        // values.
        controlledAmtView.setCashMoneySelector(cashMoneySelector);
        controlledAmtView.setOnSwitchDevise(new ControleEspecesMontantsView.ControlledAmtListener() {

            @Override
            public void deviseSelected(LMBDevise devise) {
                currentDevise = devise;
                // setDevise is not forced here, so picking the currency already shown leaves the
                // selector unchanged.
                cashMoneySelector.setDevise(devise, controlledAmtView.getDetails().get(currentDevise.getKeyValue()));
            }

            @Override
            public void onValidate() {
                if(listener != null){
                    // Sends the selector's live map, keyed by currency id.
                    listener.onValidate(cashMoneySelector.getDetails());

                }
            }
        });
    }

    public void setMode(ControleCaisseManager controleCaisse, ControleEspecesMontantsView.ControlleMode mode){
        // Keeps the manager for subclasses and passes it with the mode to the amounts view.
        this.controleCaisse = controleCaisse;
        controlledAmtView.setMode(controleCaisse, mode);
    }

    public void fullInit(List<DeviseDetail> deviseDetails) {
        Map<Long, List<ControleReglementElement>> details = new HashMap<>();
        Map<Long, BigDecimal> totals = new HashMap<>();
        // A currency id that appears twice keeps the last entry's movements and total.
        for(DeviseDetail detail : deviseDetails){
            details.put(detail.getIdDevise(), detail.getMouvsAsDetails());
            totals.put(detail.getIdDevise(), detail.getTotalEspeces());
        }
        // Only the amounts view receives the maps; the selector gets its current currency's list
        // from that view in the next step.
        controlledAmtView.fullInit(details, totals);
        // This call is not forced, so the selector reloads only if its own current currency key
        // differs from this one.
        cashMoneySelector.setDevise(currentDevise, controlledAmtView.getDetails().get(currentDevise.getKeyValue()));
    }

    //---------------------------------------------------------
    //----------------------CashMoneySelector------------------
    //---------------------------------------------------------
    public void showFondDeCaisseSimplifie(){
        controlledAmtView.clear();
        // The cast requires both views to sit in a LinearLayout; the params are changed in place
        // to equal weights of 1 and 1.
        LinearLayout.LayoutParams layoutCashParams = (LinearLayout.LayoutParams) cashMoneySelector.getLayoutParams();
        layoutCashParams.weight = 1;
        LinearLayout.LayoutParams layoutMontantParams = (LinearLayout.LayoutParams) montantDeCaisseContainer.getLayoutParams();
        layoutMontantParams.weight = 1;
        cashMoneySelector.showFondDeCaisseSimplifie();
    }

    public void showFondDeCaisseDetaille(){
        showFondDeCaisseDetaille(null);
    }

    public void showFondDeCaisseDetaille(List<DeviseDetail> details){
        controlledAmtView.clear();
        LinearLayout.LayoutParams layoutCashParams = (LinearLayout.LayoutParams) cashMoneySelector.getLayoutParams();
        // Weights of 2 and 1 give the counting view two thirds of the weighted space.
        layoutCashParams.weight = 2;
        LinearLayout.LayoutParams layoutMontantParams = (LinearLayout.LayoutParams) montantDeCaisseContainer.getLayoutParams();
        layoutMontantParams.weight = 1;
        cashMoneySelector.showFondDeCaisseDetaille();
        // Only the first DeviseDetail is used, and an empty list throws. The selector's whole
        // details map is replaced by this one-entry map before refresh redraws the counting view.
        if(details != null){
            Map<Long, List<ControleReglementElement>> map = new HashMap<>();
            map.put(details.get(0).getIdDevise(), details.get(0).getMouvsAsDetails());
            cashMoneySelector.setDetails(map);
            cashMoneySelector.refresh();
        }
    }

}
