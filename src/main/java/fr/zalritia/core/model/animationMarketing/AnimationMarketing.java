package fr.zalritia.core.model.animationMarketing;

import android.content.ContentValues;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.utils.GetterUtil;

/**
 * A marketing campaign (animations_marketing): active between its dates, triggered manually or
 * automatically on some events (activation_trigger, a list such as "(article,paiement)"), applied
 * by priority (lower first) and not together with the campaigns it names in non_concurrence.
 */
public class AnimationMarketing extends LMBMetaModel {
    public static final String SQL_TABLE = "animations_marketing";
    public static final String PRIMARY = "id_am";
    public static final String LIB = "lib";
    public static final String REF_INTERNE = "ref_interne";
    public static final String PRIORITE = "priorite";
    public static final String ACTIF = "actif";
    public static final String ACTIVATION_MODE = "activation_mode";
    public static final String CUMULABLE = "cumulable";
    public static final String DATE_DEBUT = "date_debut";
    public static final String DATE_FIN = "date_fin";
    public static final String ACTIVATION_TRIGGER = "activation_trigger";
    public static final String NON_CONCURRENCE = "non_concurrence";

    /** How the campaign is started: by the seller or by itself. */
    public enum ActivationMode { manu, auto }

    /** Events that make an automatic campaign be checked. */
    public enum Declencheur { article, contact, paiement, saisie_coupon, prix, encaissement }

    public AnimationMarketing() {
        super();
    }

    public AnimationMarketing(HashMap<String, Object> datas) {
        super(datas);
    }

    protected AnimationMarketing(Parcel in) {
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
        return new String[]{PRIMARY, LIB, REF_INTERNE, PRIORITE, ACTIF, ACTIVATION_MODE, CUMULABLE, DATE_DEBUT, DATE_FIN,
                ACTIVATION_TRIGGER, NON_CONCURRENCE};
    }

    public String getLib() {
        return getDataAsString(LIB);
    }

    /** The row with its key, to replace the stored campaign. */
    public ContentValues getContentValuesWithPrimaryKey() {
        ContentValues values = getContentValues();
        if (getKeyValue() > 0) {
            values.put(PRIMARY, getKeyValue());
        }
        return values;
    }

    /**
     * Columns (of the alias am) that order campaigns of the same priority: the most recent start
     * first, then the highest id.
     */
    public static List<String> getAMOColonneOrderClause() {
        return new ArrayList<>(Arrays.asList("am." + DATE_DEBUT + " DESC", "am." + PRIMARY + " DESC"));
    }

    /**
     * Campaigns that may not be applied with the given one: those it names in non_concurrence and
     * those naming it.
     */
    public static List<Long> getAllIdAMNonConcurrente(long idAm) {
        List<Long> ids = new ArrayList<>();
        List<HashMap<String, Object>> rows = QueryExecutor.rawSelect("SELECT " + PRIMARY + ", " + NON_CONCURRENCE + " FROM " + SQL_TABLE);
        if (rows == null) {
            return ids;
        }
        for (HashMap<String, Object> row : rows) {
            long id = GetterUtil.getLong(row.get(PRIMARY));
            List<Long> list = parseIds(GetterUtil.getString(row.get(NON_CONCURRENCE)));
            if (id == idAm) {
                for (Long other : list) {
                    if (other != idAm && !ids.contains(other)) {
                        ids.add(other);
                    }
                }
            } else if (list.contains(idAm) && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** Ids of a list written "[1,2]", "(1,2)" or "1,2". */
    static List<Long> parseIds(String raw) {
        List<Long> ids = new ArrayList<>();
        if (raw == null) {
            return ids;
        }
        for (String part : raw.replaceAll("[\\[\\]()\"\\s]", "").split(",")) {
            if (!part.isEmpty()) {
                try {
                    ids.add(Long.parseLong(part));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return ids;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AnimationMarketing> CREATOR = new Creator<AnimationMarketing>() {
        @Override
        public AnimationMarketing createFromParcel(Parcel in) {
            return new AnimationMarketing(in);
        }

        @Override
        public AnimationMarketing[] newArray(int size) {
            return new AnimationMarketing[size];
        }
    };
}
