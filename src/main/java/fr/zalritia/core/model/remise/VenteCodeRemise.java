package fr.zalritia.core.model.remise;

import android.database.DatabaseUtils;
import android.os.Parcel;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.animationMarketing.AMDocLine;
import fr.zalritia.core.model.animationMarketing.AMEffetType;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.remises.Remise;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * A discount code the seller can apply (ventes_codes_remises): a rate or an amount, capped, on a
 * line (dispo_unitaire) or on the whole document (dispo_globale).
 */
public class VenteCodeRemise extends LMBMetaModel {

    public static final String SQL_TABLE = "ventes_codes_remises";
    public static final String PRIMARY = "id_code_remise";
    public static final String CODE_REMISE = "code_remise";
    public static final String LIB = "lib";
    public static final String REGLE = "regle";
    public static final String VALEUR = "valeur";
    public static final String PLAFOND = "plafond";
    public static final String REGLE_APPLICATION = "regle_application";
    public static final String DISPO_GLOBALE = "dispo_globale";
    public static final String DISPO_UNITAIRE = "dispo_unitaire";
    public static final String ACTIF = "actif";

    /** Whether the discount is a rate (percent) or an amount. */
    public enum Regle {
        taux, montant
    }

    /** Where a code applies by default: to the lines or to the whole document. */
    public enum TypeDefaut {
        unitaires, globales
    }

    public VenteCodeRemise() {
        super();
    }

    public VenteCodeRemise(HashMap<String, Object> datas) {
        super(datas);
    }

    protected VenteCodeRemise(Parcel in) {
        super(in);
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
        return new String[]{PRIMARY, CODE_REMISE, LIB, REGLE, VALEUR, PLAFOND, REGLE_APPLICATION, DISPO_GLOBALE, DISPO_UNITAIRE, ACTIF};
    }

    /** The active codes offered on the whole document (globale) or on lines. */
    public static List<VenteCodeRemise> getAll(boolean globale) {
        return UIFront.getListOf(new LMBSimpleSelect<VenteCodeRemise>(VenteCodeRemise.class,
                (globale ? DISPO_GLOBALE : DISPO_UNITAIRE) + " = 1 AND " + ACTIF + " = 1", LIB + " ASC"));
    }

    /**
     * Codes that a marketing animation activated for the line, with the animation: the seller can
     * not take them off.
     */
    public static HashMap<Long, Long> getCodesLockByAm(LMDocument doc, long idLine) {
        HashMap<Long, Long> locked = new HashMap<>();
        if (doc == null) {
            return locked;
        }
        List<AMDocLine> lines = doc.getAMLines(AMEffetType.EFFETS.ACTIVATION_CODE_REMISE);
        for (AMDocLine line : lines) {
            if (!line.getValidatingLines().contains(idLine)) {
                continue;
            }
            JSONArray codes = GetterUtil.getJsonArray(line.getJsonParams(), "codes_remise");
            for (int i = 0; i < codes.length(); i++) {
                String code = codes.optString(i).trim();
                long id = QueryExecutor.rawSelectLong("SELECT " + PRIMARY + " FROM " + SQL_TABLE + " WHERE " + CODE_REMISE + " = " + DatabaseUtils.sqlEscapeString(code));
                if (id > 0) {
                    locked.put(id, line.getIdAM());
                }
            }
        }
        return locked;
    }

    public String getCodeRemise() {
        return getDataAsString(CODE_REMISE);
    }

    public String getLib() {
        return getDataAsString(LIB);
    }

    public Regle getRegle() {
        try {
            return Regle.valueOf(getDataAsString(REGLE));
        } catch (Exception e) {
            return Regle.taux;
        }
    }

    public BigDecimal getValeur() {
        return getDataAsBigDecimal(VALEUR);
    }

    /** Cap of the discount (100 by default). */
    public BigDecimal getPlafond() {
        return getDataAsBigDecimal(PLAFOND, new BigDecimal(100));
    }

    public Remise.RegleApplication getRegleApplication() {
        try {
            return Remise.RegleApplication.valueOf(getDataAsString(REGLE_APPLICATION));
        } catch (Exception e) {
            return Remise.RegleApplication.CASCADE;
        }
    }

    @Override
    public String toString() {
        return getLib();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VenteCodeRemise> CREATOR = new Creator<VenteCodeRemise>() {
        @Override
        public VenteCodeRemise createFromParcel(Parcel in) {
            return new VenteCodeRemise(in);
        }

        @Override
        public VenteCodeRemise[] newArray(int size) {
            return new VenteCodeRemise[size];
        }
    };
}
