/*
 * Holds the amounts recorded when one remise is applied: the amount applied, the total TTC and HT,
 * and the per-unit TTC and HT. Values come from the constructors or from a JSON object read under
 * the key constants, and updateJSON writes them back under those same keys. getCopie gives an
 * instance that can be changed without touching the source, and updateMontantHT is the only public
 * way to change a value.
 */
package fr.zalritia.core.remises;

import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class RemiseApplicationDetails {

    public static final String MONTANT_APPLIQUE = "montant_applique";
    public static final String MONTANT_TTC = "montant_ttc";
    public static final String MONTANT_HT = "montant_ht";
    public static final String MONTANT_UNITAIRE_TTC = "montant_unitaire_ttc";
    public static final String MONTANT_UNITAIRE_HT = "montant_unitaire_ht";
    public static final String CODEC_CALCUL = "codec_calcul";

    /**
     * The only amount with no zero default, so the one-argument constructor must always supply it.
     */
    BigDecimal montantApplique;
    BigDecimal montantTTC = BigDecimal.ZERO;
    BigDecimal montantHT = BigDecimal.ZERO;
    BigDecimal montantUnitaireTTC = BigDecimal.ZERO;
    BigDecimal montantUnitaireHT = BigDecimal.ZERO;

    /**
     * Leaves TTC, HT and both unit amounts at zero; generateDetailsApplication in
     * RemisesInstanceObject fills those fields in directly afterwards.
     */
    public RemiseApplicationDetails(BigDecimal montantApplique) {
        this.montantApplique = montantApplique;
    }

    public RemiseApplicationDetails(BigDecimal montantApplique, BigDecimal montantTTC, BigDecimal montantHT, BigDecimal montantUnitaireTTC, BigDecimal montantUnitaireHT) {
        this.montantApplique = montantApplique;
        this.montantTTC = montantTTC;
        this.montantHT = montantHT;
        this.montantUnitaireTTC = montantUnitaireTTC;
        this.montantUnitaireHT = montantUnitaireHT;
    }

    /**
     * Reads each amount through GetterUtil under the same keys that updateJSON writes, so an
     * object written and then read back gives the same five values.
     */
    public RemiseApplicationDetails(JSONObject from) {
        montantApplique = GetterUtil.getBigDecimal(from, MONTANT_APPLIQUE);
        montantHT = GetterUtil.getBigDecimal(from, MONTANT_HT);
        montantTTC = GetterUtil.getBigDecimal(from, MONTANT_TTC);
        montantUnitaireTTC = GetterUtil.getBigDecimal(from, MONTANT_UNITAIRE_TTC);
        montantUnitaireHT = GetterUtil.getBigDecimal(from, MONTANT_UNITAIRE_HT);
    }

    public BigDecimal getMontantApplique() {
        return montantApplique;
    }

    public BigDecimal getMontantTTC() {
        return montantTTC;
    }

    public BigDecimal getMontantHT() {
        return montantHT;
    }

    /**
     * Doc.onRemiseApplied uses this to replace the HT amount with the sum of the per-line HT
     * shares it has computed.
     */
    public void updateMontantHT(BigDecimal newVal){
        montantHT = newVal;
    }

    public BigDecimal getMontantUnitaireTTC() {
        return montantUnitaireTTC;
    }

    public BigDecimal getMontantUnitaireHT() {
        return montantUnitaireHT;
    }

    /**
     * Writes into the caller's object rather than building a new one, so the amounts sit next to
     * the caller's other keys; if a put fails, the keys already written stay and the rest are
     * skipped.
     */
    void updateJSON(JSONObject forObject){
        try {
            forObject.put(MONTANT_APPLIQUE, montantApplique);
            forObject.put(MONTANT_TTC, montantTTC);
            forObject.put(MONTANT_HT, montantHT);
            forObject.put(MONTANT_UNITAIRE_TTC, montantUnitaireTTC);
            forObject.put(MONTANT_UNITAIRE_HT, montantUnitaireHT);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The BigDecimal values are shared, but they are immutable, so changing the copy's fields
     * never affects this instance.
     */
    public RemiseApplicationDetails getCopie() {
        return new RemiseApplicationDetails(montantApplique, montantTTC, montantHT, montantUnitaireTTC, montantUnitaireHT );
    }
}
