/*
 * Turns a loyalty rule of the "remise" kind into a money advantage on the sale as a whole. It
 * computes the same way as the reduction rule: fromParams builds it from JSON,
 * getConsoAdvantageFor converts a balance, and the Parcel constructor with CREATOR rebuilds it. It
 * differs in its reference key and in getAjoutType, which reports remise_globale instead of the
 * inherited reglement, so callers apply the amount as a global discount.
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

public class ConsumptionRemise extends FideliteConsumptionRatio{

    public static final String montantRemise = "montant_remise";

    public static final String REF_REMISE = "remise";

    /**
     * A missing montant_remise or nb_points makes the log line throw JSONException, so null is
     * returned. A missing cumulable key leaves the rule cumulable, and a missing current-sale key
     * leaves it off; any value other than 1 means false.
     */
    public static ConsumptionRemise fromParams(JSONObject params) {
        try {
            Log_Dev.remise.i(ConsumptionRemise.class, "fromParams", "montantRemise = "+ params.get(montantRemise).toString()+" / NB_POINTS = "+ params.get("nb_points").toString());
            BigDecimal montantRemise = GetterUtil.getBigDecimal(params.get(ConsumptionRemise.montantRemise));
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
            return new ConsumptionRemise(montantRemise, nbPoints, cumulable, allowUseCurrent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    public ConsumptionRemise(BigDecimal ratio, BigDecimal nbPoints, boolean cumulable, boolean allowUseCurrent){
        super(ratio, nbPoints, cumulable, allowUseCurrent);
    }

    @Override
    public boolean isPercent(){return false;}

    /**
     * Overrides the inherited reglement so that the advantage is applied as a discount on the
     * whole sale.
     */
    @Override
    public TypeAjout getAjoutType(){
        return TypeAjout.remise_globale;
    }

    @Override
    public ConsoAdvantage getConsoAdvantageFor(BigDecimal solde) {
        // Cumulable means the balance is converted in proportion to ratio per nbPoints; otherwise
        // one block of nbPoints is consumed for the fixed amount held in ratio.
        if(isCumulable()){
            // Scale 2, rounded down to the cent. E.g. solde 155, ratio 10, nbPoints 100 gives 15.50.
            // A zero nbPoints throws
            // ArithmeticException.
            BigDecimal mntReduc = solde.multiply(ratio).divide(nbPoints, 2, RoundingMode.DOWN);
            return new ConsoAmtAdvantage(solde, mntReduc);
        }else{
            // This tests solde >= nbPoints. E.g. solde 100, nbPoints 100, ratio 5 gives an
            // advantage of 5 for 100 points; solde 99 gets the zero advantage below.
            if(solde.compareTo(nbPoints) != -1){
                return new ConsoAmtAdvantage(nbPoints, ratio);
            }
        }
        return new ConsoAmtAdvantage(BigDecimal.ZERO, BigDecimal.ZERO);
    }

    @Override
    protected String getRefKey() {
        return REF_REMISE;
    }

    @Override
    public String getRatioKey() {
        return montantRemise;
    }

    /**
     * Field order has to match writeToParcel in the parent classes.
     */
    protected ConsumptionRemise(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ConsumptionRemise> CREATOR = new Parcelable.Creator<ConsumptionRemise>() {
        @Override
        public ConsumptionRemise createFromParcel(Parcel in) {
            return new ConsumptionRemise(in);
        }

        @Override
        public ConsumptionRemise[] newArray(int size) {
            return new ConsumptionRemise[size];
        }
    };
}
