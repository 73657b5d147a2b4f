/*
 * Turns a loyalty rule of the "reduction" kind into a money advantage for a given points balance.
 * fromParams builds the rule from JSON parameters, getConsoAdvantageFor computes the amount, and
 * the Parcel constructor with CREATOR rebuilds an instance through the parent constructors.
 * getRefKey and getRatioKey give the parent classes the keys under which this rule and its amount
 * are identified, "reduction" and montant_remise.
 */
package fr.zalritia.core.model.fidelity.FidelityConsumptionRules;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.fidelity.fideliteConsoAdvantage.ConsoAdvantage;
import fr.zalritia.core.model.fidelity.fideliteConsoAdvantage.ConsoAmtAdvantage;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsumptionBon extends FideliteConsumptionRatio{

    public static final String montantRemise = "montant_remise";

    public static final String REF_REDUCTION = "reduction";

    /**
     * Returns null when montant_remise or nb_points is missing, because the log line reads both
     * keys first and throws JSONException before anything is built. cumulable defaults to true and
     * the current-sale flag to false when their keys are absent; only the value 1 turns either
     * flag on.
     */
    public static ConsumptionBon fromParams(JSONObject params) {
        try {
            Log_Dev.remise.i(ConsumptionBon.class, "fromParams", "montantRemise = "+ params.get(montantRemise).toString()+" / NB_POINTS = "+ params.get("nb_points").toString());
            BigDecimal montantRemise = GetterUtil.getBigDecimal(params.get(ConsumptionBon.montantRemise));
            BigDecimal nbPoints = GetterUtil.getBigDecimal(params.get("nb_points"));
            boolean cumulable = true;
            try{
                cumulable = Integer.valueOf(params.get(CUMULABLE).toString()) == 1;
            }catch(org.json.JSONException e){
            }
            boolean allowUseCurrent = false;
            try{
                allowUseCurrent = Integer.valueOf(params.get(ALLOW_USE_CURRENT_POINTS).toString()) == 1;
            }catch(org.json.JSONException e){
            }
            return new ConsumptionBon(montantRemise, nbPoints, cumulable, allowUseCurrent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    public ConsumptionBon(BigDecimal ratio, BigDecimal nbPoints, boolean cumulable, boolean allowUseCurrent){
        super(ratio, nbPoints, cumulable, allowUseCurrent);
    }

    @Override
    public boolean isPercent(){return false;}

    @Override
    public ConsoAdvantage getConsoAdvantageFor(BigDecimal solde) {
        // A cumulable rule converts the whole balance in proportion; otherwise exactly one block
        // of nbPoints is spent for the fixed amount held in ratio.
        if(isCumulable()){
            // The result is kept to a scale of 2 and rounded down, so it never exceeds what the
            // points are worth. E.g. solde 155, ratio 10, nbPoints 100 gives 1550/100 = 15.50.
            // A zero nbPoints throws ArithmeticException.
            BigDecimal mntReduc = solde.multiply(ratio).divide(nbPoints, 2, RoundingMode.DOWN);
            return new ConsoAmtAdvantage(solde, mntReduc);
        }else{
            // BigDecimal.compareTo gives -1 only when solde is below nbPoints, so this branch
            // means solde >= nbPoints. E.g. solde 150, nbPoints 100, ratio 10 gives an advantage
            // of 10 for 100 points, while solde 80 falls through to the zero advantage.
            if(solde.compareTo(nbPoints) != -1){
                return new ConsoAmtAdvantage(nbPoints, ratio);
            }
        }
        return new ConsoAmtAdvantage(BigDecimal.ZERO, BigDecimal.ZERO);
    }

    @Override
    protected String getRefKey() {
        return REF_REDUCTION;
    }

    @Override
    public String getRatioKey() {
        return montantRemise;
    }

    /**
     * The parent Parcel constructors must read the fields in the same order that writeToParcel
     * wrote them.
     */
    protected ConsumptionBon(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ConsumptionBon> CREATOR = new Parcelable.Creator<ConsumptionBon>() {
        @Override
        public ConsumptionBon createFromParcel(Parcel in) {
            return new ConsumptionBon(in);
        }

        @Override
        public ConsumptionBon[] newArray(int size) {
            return new ConsumptionBon[size];
        }
    };
}
