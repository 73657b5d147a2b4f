/*
 * Models a discount code row of ventes_codes_remises and turns its stored text into typed values.
 * The getters fall back to defaults on bad or missing data: a rate rule, a ceiling of 100 and
 * cascade application. getValues parses the proposed amounts from either a JSON array or a
 * separated list. Two static queries give the active codes offered for a line or for the whole
 * document, and the codes that active marketing animations lock on a given line.
 */
package fr.zalritia.core.model.remise;

import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.animationMarketing.AMDocLine;
import fr.zalritia.core.model.animationMarketing.AMEffetType;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.remises.Remise;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * Un code de remise (table ventes_codes_remises) que le vendeur applique à une ligne ou au
 * document : un taux ou un montant, plafonné, avec sa règle de cumul et des valeurs proposées.
 */
public class VenteCodeRemise extends LMBMetaModel {

    public static final String SQL_TABLE = "ventes_codes_remises";
    public static final String PRIMARY = "id_code_remise";
    public static final String CODE_REMISE = "code_remise";
    public static final String LIB = "lib";
    public static final String REGLE = "regle";
    public static final String VALEURS = "valeurs";
    public static final String DISPO_UNITAIRE = "dispo_unitaire";
    public static final String DISPO_GLOBALE = "dispo_globale";
    public static final String ACTIF = "actif";
    public static final String PLAFOND = "plafond";
    public static final String REGLE_APPLICATION = "regle_application";

    /**
     * Le code porte un taux (en %) ou un montant.
     */
    public enum Regle {
        taux, montant
    }

    /**
     * Où les remises s'appliquent par défaut : sur les lignes ou sur le document.
     */
    public enum TypeDefaut {
        unitaires, globales
    }

    public VenteCodeRemise() {
    }

    public VenteCodeRemise(HashMap<String, Object> datas) {
        super(datas);
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public String[] getDBModel() {
        return new String[]{PRIMARY, CODE_REMISE, LIB, REGLE, VALEURS, DISPO_UNITAIRE, DISPO_GLOBALE, ACTIF, PLAFOND, REGLE_APPLICATION};
    }

    public String getCodeRemise() {
        return getDataAsString(CODE_REMISE);
    }

    public Regle getRegle() {
        try {
            // An unknown or missing rule makes valueOf throw, and the rule then falls back to
            // taux.
            return Regle.valueOf(getDataAsString(REGLE));
        } catch (Exception e) {
            return Regle.taux;
        }
    }

    public BigDecimal getPlafond() {
        // The ceiling defaults to 100 when no value is stored.
        return getDataAsBigDecimal(PLAFOND, new BigDecimal(100));
    }

    public Remise.RegleApplication getRegleApplication() {
        try {
            // The stored value is upper-cased to match the enum names, e.g. cascade becomes
            // CASCADE. A null value throws in toUpperCase and, like an unknown name, yields
            // CASCADE.
            return Remise.RegleApplication.valueOf(getDataAsString(REGLE_APPLICATION).toUpperCase());
        } catch (Exception e) {
            return Remise.RegleApplication.CASCADE;
        }
    }

    /**
     * Valeurs proposées au vendeur, enregistrées comme un tableau JSON ou une liste "5,10,15".
     */
    public List<BigDecimal> getValues() {
        List<BigDecimal> values = new ArrayList<>();
        String raw = getDataAsString(VALEURS);
        if (raw == null || raw.trim().isEmpty()) {
            return values;
        }
        // A JSON array is used when it parses and is not empty; an entry GetterUtil cannot read as
        // a number becomes zero.
        JSONArray array = GetterUtil.getJsonArray(raw);
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                values.add(GetterUtil.getBigDecimal(array.opt(i), BigDecimal.ZERO));
            }
            return values;
        }
        // Fallback for plain text: brackets, quotes and whitespace are stripped, then the text is
        // split on commas or semicolons, e.g. "[5, 10;15]" gives 5, 10 and 15. A part that is not
        // a number makes new BigDecimal throw NumberFormatException.
        for (String part : raw.replaceAll("[\\[\\]\"\\s]", "").split("[,;]")) {
            // Empty parts left by doubled or trailing separators, as in "5,,10,", are skipped.
            if (!part.isEmpty()) {
                values.add(new BigDecimal(part));
            }
        }
        return values;
    }

    @Override
    public String toString() {
        return getCodeRemise() + " - " + getDataAsString(LIB);
    }

    /**
     * Codes actifs disponibles sur le document (globales) ou sur les lignes.
     */
    public static List<VenteCodeRemise> getAll(boolean globales) {
        // Both kinds require actif = 1. The availability column depends on the target:
        // dispo_globale for document discounts, dispo_unitaire for line discounts.
        return UIFront.getListOf(new LMBSimpleSelect(VenteCodeRemise.class, ACTIF + " = 1 AND " + (globales ? DISPO_GLOBALE : DISPO_UNITAIRE) + " = 1"));
    }

    /**
     * Codes qu'une animation appliquée désactive pour cette ligne : id du code vers id de l'AM.
     */
    public static HashMap<Long, Long> getCodesLockByAm(LMDocument doc, long idLigne) {
        HashMap<Long, Long> result = new HashMap<>();
        // A document without a marketing animation table cannot lock codes, so the map stays
        // empty.
        if (doc == null || doc.getAMTableName() == null) {
            return result;
        }
        List<AMDocLine> lines = doc.getAMLines(AMEffetType.EFFETS.DESACTIVATION_CODE_REMISE);
        if (lines == null) {
            return result;
        }
        for (AMDocLine line : lines) {
            // Only active animation lines whose validating lines include this line lock codes.
            if (line.isActif() && line.getValidatingLines().contains(idLigne)) {
                JSONArray codes = GetterUtil.getJsonArray(line.getJsonParams(), "codes_remise");
                if (codes != null) {
                    for (Long code : GetterUtil.arrayAsLongs(codes)) {
                        // When two animations lock the same code, the one iterated last is kept as
                        // the value.
                        result.put(code, line.getIdAM());
                    }
                }
            }
        }
        return result;
    }
}
