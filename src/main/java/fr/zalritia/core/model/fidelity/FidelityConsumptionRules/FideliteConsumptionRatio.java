/*
 * Base for spending rules that trade a number of points for an amount, both held as BigDecimal.
 * Subclasses say whether the amount is a percent and what a balance buys. This class handles
 * parcelling and the JSON form sent with the programme. The parcel holds the parent's fields, then
 * ratio, then nbPoints, and the Parcel constructor reads them back in that same order.
 */
package fr.zalritia.core.model.fidelity.FidelityConsumptionRules;

import android.os.Parcel;

import fr.zalritia.core.model.fidelity.RatioRule;
import fr.zalritia.core.model.fidelity.fideliteConsoAdvantage.ConsoAdvantage;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A spending rule where nbPoints buy an amount (ratio), as a voucher or a discount.
 */
public abstract class FideliteConsumptionRatio extends FideliteConsumptionRule implements RatioRule {

    protected BigDecimal ratio;
    protected BigDecimal nbPoints;

    public FideliteConsumptionRatio(BigDecimal ratio, BigDecimal nbPoints, boolean cumulable, boolean allowUseCurrent) {
        super(cumulable, allowUseCurrent);
        this.ratio = ratio;
        this.nbPoints = nbPoints;
    }

    protected FideliteConsumptionRatio(Parcel in) {
        super(in);
        // Read in the order writeToParcel writes them; values travel as plain strings, and new
        // BigDecimal(String) keeps their scale.
        ratio = new BigDecimal(in.readString());
        nbPoints = new BigDecimal(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(ratio.toPlainString());
        dest.writeString(nbPoints.toPlainString());
    }

    @Override
    public BigDecimal getRatio() {
        return ratio;
    }

    @Override
    public BigDecimal getNbPoints() {
        return nbPoints;
    }

    /** The amount is a percent rather than a sum. */
    public abstract boolean isPercent();

    /** What the customer's points (solde) can buy. */
    public abstract ConsoAdvantage getConsoAdvantageFor(BigDecimal solde);

    @Override
    public JSONArray toJsonArray() {
        // The rule goes out as a one-element array holding {"ref_regle": ..., "params": {...}},
        // with booleans written as 1 or 0. For example ratio 5, nbPoints 100, cumulable true and
        // allowUseCurrent false give the ratio key "5", nb_points "100", the cumulable key 1 and
        // the current-points key 0.
        JSONArray array = new JSONArray();
        JSONObject json = new JSONObject();
        try {
            json.put("ref_regle", getRefKey());
            JSONObject params = new JSONObject();
            params.put(getRatioKey(), ratio.toPlainString());
            params.put("nb_points", nbPoints.toPlainString());
            params.put(CUMULABLE, cumulable ? 1 : 0);
            params.put(ALLOW_USE_CURRENT_POINTS, allowUseCurrent ? 1 : 0);
            json.put("params", params);
        } catch (Exception ignored) {
        }
        array.put(json);
        return array;
    }
}
