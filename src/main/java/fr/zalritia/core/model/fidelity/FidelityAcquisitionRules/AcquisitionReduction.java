/*
 * Base ratio rule: the sale's total including tax, less any loyalty payments and floored at zero,
 * is divided by the euro ratio, and the parent multiplies the quotient by the points per ratio.
 */
package fr.zalritia.core.model.fidelity.FidelityAcquisitionRules;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.reglements.ReglementFidelite;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONException;
import org.json.JSONObject;

public class AcquisitionReduction extends FideliteAcquisitionRatio {

    public static final String REF_PAR_EURO = "par_euro";
    public static final String RATIO_POINT_EURO = "ratio_point_euro";

    public AcquisitionReduction(BigDecimal ratio, BigDecimal nbPoints) {
        super(ratio, nbPoints);
    }

    /**
     * Reads ratio_point_euro and nb_points from a flat object, parsing their text as BigDecimal; a
     * missing key is printed and gives null.
     */
    public static AcquisitionReduction fromParams(JSONObject object) {
        try {
            BigDecimal ratio = new BigDecimal(object.get(RATIO_POINT_EURO).toString());
            BigDecimal nbPoints = new BigDecimal(object.get("nb_points").toString());

            return new AcquisitionReduction(ratio, nbPoints);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected String getRefKey() {
        return REF_PAR_EURO;
    }

    /**
     * The parent's toJsonArray writes the ratio under this key.
     */
    @Override
    public String getRatioKey() {
        return "ratio_point_euro";
    }

    @Override
    public RatioAcquisitionDetails applyFidelityRule(LMDocument doc) {
        BigDecimal total = doc.getMontantTTC();

        // Each loyalty payment is subtracted, so the part paid with points earns no points.
        for(ReglementFidelite reglementFidelite : doc.getReglements().getReglementsFid()){
            total = total.subtract(reglementFidelite.getAmount());
        }

        if(total.compareTo(BigDecimal.ZERO) < 0) total = BigDecimal.ZERO;

        // RoundingMode.DOWN keeps the scale of total, so the quotient can be fractional. Example:
        // 57.30 less a 7.30 loyalty payment gives 50.00; ratio 10 gives 5.00, and nbPoints 2 gives
        // 10.00 points.
        BigDecimal quotient =  total.divide(ratio, RoundingMode.DOWN);

        return new RatioAcquisitionDetails(quotient, nbPoints);
    }

    /**
     * Adds no fields, so the parent reads everything the Parcel holds.
     */
    protected AcquisitionReduction(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<AcquisitionReduction> CREATOR = new Parcelable.Creator<AcquisitionReduction>() {
        @Override
        public AcquisitionReduction createFromParcel(Parcel source) {
            return new AcquisitionReduction(source);
        }

        @Override
        public AcquisitionReduction[] newArray(int size) {
            return new AcquisitionReduction[size];
        }
    };
}
