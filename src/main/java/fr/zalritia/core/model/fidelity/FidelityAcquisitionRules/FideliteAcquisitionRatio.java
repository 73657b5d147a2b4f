/*
 * Shared base for rules that award points in proportion to the sale amount. Subclasses implement
 * applyFidelityRule to give a quotient of eligible amount over ratio, and RatioAcquisitionDetails
 * multiplies it by nbPoints. getNbPointsToWin and getAcquisitionResumeFor both go through that
 * product. toJsonArray writes the rule with the subclass's ref and ratio key, and the Parcel
 * methods carry both values as plain strings after the parent's fields.
 */
package fr.zalritia.core.model.fidelity.FidelityAcquisitionRules;

import android.os.Parcel;

import fr.zalritia.core.json.parcelable.JSONArrayParcelable;
import fr.zalritia.core.json.parcelable.JSONObjectParcelable;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.fidelity.RatioRule;
import fr.zalritia.core.model.fidelity.fidelityDetails.ResumeAcquisition;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class FideliteAcquisitionRatio extends FideliteAcquisitionRule implements RatioRule {
    /**
     * Le nombre de points à retourner est déterminé en appliquant la formule "Montant de la vente / ratio * nbPoints" avec "ratio" le montant en euros de référence et "nbPoints" le nombre de points attribués par ratio.
     * @see RatioAcquisitionDetails
     */
    protected BigDecimal ratio;
    /**
     * Points credited per ratio unit; multiplied by the quotient to give the result.
     */
    protected BigDecimal nbPoints;

    public FideliteAcquisitionRatio(BigDecimal ratio, BigDecimal nbPoints) {
        this.ratio = ratio;
        this.nbPoints = nbPoints;
    }

    @Override
    public BigDecimal getRatio() {
        return ratio;
    }

    public BigDecimal getNbPoints() {
        return nbPoints;
    }

    public void setNbPoints(BigDecimal nbPoints) {
        this.nbPoints = nbPoints;
    }

    @Override
    public BigDecimal getNbPointsToWin(LMDocument doc) {
        // compareTo returns 1 only for a positive total, so a zero or negative total wins zero
        // points without running the rule.
        if(doc.getMontantTTC().compareTo(BigDecimal.ZERO) != 1) return BigDecimal.ZERO;
        RatioAcquisitionDetails acquisitionDetails = applyFidelityRule(doc);
        return acquisitionDetails.getNbPointsToWin();
    }

    /**
     * Applique les règles de la fidélité acquise
     *
     * @param doc
     * @return Les détails de calculs menant aux nombre de points à créditer à la fidélisé.
     */
    public abstract RatioAcquisitionDetails applyFidelityRule(LMDocument doc);

    @Override
    public JSONArray toJsonArray() {
        JSONArrayParcelable json = new JSONArrayParcelable();
        JSONObjectParcelable jsonObject = new JSONObjectParcelable();
        try {
            // Produces [{ref_regle, params:[{nb_points, <ratio key>: ratio}]}], with the ref and
            // ratio key taken from the subclass.
            jsonObject.put("ref_regle", getRefKey());

            JSONObjectParcelable params = new JSONObjectParcelable();
            params.put("nb_points", nbPoints);
            params.put(getRatioKey(), ratio);

            JSONArrayParcelable paramsJson = new JSONArrayParcelable();
            paramsJson.put(params);
            jsonObject.put("params", paramsJson);
            json.put(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }


    /**
     * Inner non-static class, so each instance is tied to the rule that created it; it holds the
     * quotient and points per ratio, and the points won are their product.
     */
    public class RatioAcquisitionDetails{
        BigDecimal quotient;
        BigDecimal nbPoints;

        public RatioAcquisitionDetails(BigDecimal quotient, BigDecimal nbPoints) {
            this.quotient = quotient;
            this.nbPoints = nbPoints;
        }

        public BigDecimal getNbPointsToWin(){
            return quotient.multiply(nbPoints);
        }
    }

    @Override
    public ResumeAcquisition getAcquisitionResumeFor(LMDocument doc){
        // Unlike getNbPointsToWin, this runs the rule for any total; the subclasses shown floor
        // the amount at zero.
        RatioAcquisitionDetails acquisitionDetails = applyFidelityRule(doc);
        // The detail shows the product, e.g. quotient 5.00 and nbPoints 2 give "(5.00*2)".
        String detail = "(";
        detail = detail + acquisitionDetails.quotient.toPlainString();
        detail = detail + "*";
        detail = detail + acquisitionDetails.nbPoints.toPlainString();
        detail = detail + ")";

        return new ResumeAcquisition(acquisitionDetails.getNbPointsToWin(), detail);
    }

    //region PARCEL
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // ratio and nbPoints must be non-null here; plain strings avoid exponent notation and
        // parse back with new BigDecimal.
        super.writeToParcel(dest, flags);
        dest.writeString(ratio.toPlainString());
        dest.writeString(nbPoints.toPlainString());
    }

    /**
     * Reads in writeToParcel's order: the parent's fields, then ratio, then nbPoints.
     */
    protected FideliteAcquisitionRatio(Parcel in) {
        super(in);
        this.ratio = new BigDecimal(in.readString());
        this.nbPoints = new BigDecimal(in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }
    //endregion
}
