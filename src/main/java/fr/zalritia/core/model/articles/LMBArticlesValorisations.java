/*
 * Maps one row of the units table to a model and keeps an in-memory catalogue of every row.
 * Accessors read the stored values and give defaults: an empty string for a missing reference or
 * abbreviation, at least zero decimals, and a group parsed with its accents stripped. The nested
 * Liste loads all rows once, ordered by the ordre column, into a map keyed by id under a
 * class-wide lock. It serves lookups and the active subset from that map until reset clears it,
 * and the next call then reads the table again.
 */
package fr.zalritia.core.model.articles;

import android.os.Parcel;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.model.LMBMetaModel;

/**
 * Unit an article is sold by (articles_valorisations): piece, gram, kilogram, hour, metre... with
 * its group (quantity, weight, time...), abbreviation, default number of quantity decimals and
 * whether it is shown next to prices (affichage).
 */
public class LMBArticlesValorisations extends LMBMetaModel {
    public static final String SQL_TABLE = "articles_valorisations";
    public static final String PRIMARY = "id_valorisation";
    public static final String REF_VALORISATION = "ref_valorisation";
    public static final String GROUPE = "groupe";
    public static final String LIB = "lib";
    public static final String LIBS = "libs";
    public static final String ABREV = "abrev";
    public static final String DEFAUT_QTE_NB_DECIMALES = "defaut_qte_nb_decimales";
    public static final String ORDRE = "ordre";
    public static final String ACTIF = "actif";
    public static final String SYSTEME = "systeme";
    public static final String AFFICHAGE = "affichage";

    /**
     * Id of the piece unit, which Liste.getByID falls back to for unknown ids.
     */
    public static final long ID_UNITE = 1L;

    /** Kind of quantity (stored with its French label, accents included). */
    public enum Groupe {
        Quantite, Poids, Temps, Longueur, Surface, Volume, Autre;

        /**
         * Parses a stored group label. Null gives Autre. Otherwise the value is decomposed (NFD)
         * and its combining marks are removed, so "Quantité" becomes "Quantite" and matches
         * Quantite ignoring case. A label that matches no constant also gives Autre.
         */
        public static Groupe from(String value) {
            if (value == null) {
                return Autre;
            }
            String plain = Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
            for (Groupe groupe : values()) {
                if (groupe.name().equalsIgnoreCase(plain)) {
                    return groupe;
                }
            }
            return Autre;
        }
    }

    public LMBArticlesValorisations() {
        super();
    }

    public LMBArticlesValorisations(HashMap<String, Object> datas) {
        super(datas);
    }

    protected LMBArticlesValorisations(Parcel in) {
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
        return new String[]{PRIMARY, REF_VALORISATION, GROUPE, LIB, LIBS, ABREV, DEFAUT_QTE_NB_DECIMALES, ORDRE, ACTIF, SYSTEME, AFFICHAGE};
    }

    public String getRef() {
        String ref = getDataAsString(REF_VALORISATION);
        return ref == null ? "" : ref;
    }

    public Groupe getGroupe() {
        return Groupe.from(getDataAsString(GROUPE));
    }

    public String getLibelle() {
        return getDataAsString(LIB);
    }

    public String getAbrev() {
        String abrev = getDataAsString(ABREV);
        return abrev == null ? "" : abrev;
    }

    public int getQteNbDecimales() {
        // Clamped so a negative stored value reads as zero decimals; e.g. -2 gives 0 and 3 stays
        // 3.
        return Math.max(0, getDataAsInt(DEFAUT_QTE_NB_DECIMALES));
    }

    /** Whether the unit is shown after prices and quantities. */
    public boolean isShown() {
        // Only the stored value 1 counts as shown; any other value gives false.
        return getDataAsInt(AFFICHAGE) == 1;
    }

    /** "/abbreviation", as put after a unit price. */
    @Override
    public String toString() {
        // With no abbreviation stored this gives just "/", because getAbrev returns an empty
        // string rather than null.
        return "/" + getAbrev();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LMBArticlesValorisations> CREATOR = new Creator<LMBArticlesValorisations>() {
        @Override
        public LMBArticlesValorisations createFromParcel(Parcel in) {
            return new LMBArticlesValorisations(in);
        }

        @Override
        public LMBArticlesValorisations[] newArray(int size) {
            return new LMBArticlesValorisations[size];
        }
    };

    /** The units, read once (reset when the back office sends them again). */
    public static final class Liste {
        /**
         * Cache of all units keyed by id, in the order the query returned them; null means not
         * loaded yet. Only load and reset touch it, both under the class lock.
         */
        private static Map<Long, LMBArticlesValorisations> byId;

        private Liste() {
        }

        /**
         * Fills the cache on first use and is synchronized with reset, so a load and a clear never
         * interleave. If the query returns null, the cache stays an empty map and is not read
         * again until reset.
         */
        private static synchronized Map<Long, LMBArticlesValorisations> load() {
            if (byId == null) {
                // LinkedHashMap keeps the ORDER BY ordre sequence, so getActives lists units in
                // that order.
                byId = new LinkedHashMap<>();
                List<LMBArticlesValorisations> list = UIFront.getListOf(LMBArticlesValorisations.class,
                        "SELECT * FROM " + SQL_TABLE + " ORDER BY " + ORDRE);
                if (list != null) {
                    for (LMBArticlesValorisations v : list) {
                        // A duplicate id replaces the earlier entry but keeps its first position.
                        byId.put(v.getKeyValue(), v);
                    }
                }
            }
            return byId;
        }

        /** The unit of an id; the piece (unit) when unknown. */
        public static LMBArticlesValorisations getByID(long id) {
            Map<Long, LMBArticlesValorisations> map = load();
            LMBArticlesValorisations v = map.get(id);
            // Fallback chain: the requested id, then the piece unit from the table, then a piece
            // unit built in memory.
            if (v == null) {
                v = map.get(ID_UNITE);
            }
            if (v == null) {
                // The built unit is neither cached nor saved, so each call made while the table
                // lacks id 1 returns a new object.
                v = new LMBArticlesValorisations();
                v.setData(PRIMARY, ID_UNITE);
                v.setData(REF_VALORISATION, "unite");
                v.setData(GROUPE, "Quantité");
                v.setData(LIB, "Unité");
                v.setData(ABREV, "pce");
                v.setData(DEFAUT_QTE_NB_DECIMALES, 0);
                v.setData(AFFICHAGE, 0);
            }
            return v;
        }

        /** Active units in their order. */
        public static List<LMBArticlesValorisations> getActives() {
            List<LMBArticlesValorisations> list = new ArrayList<>();
            for (LMBArticlesValorisations v : load().values()) {
                // Only actif equal to 1 counts; rows with any other value are skipped.
                if (v.getDataAsInt(ACTIF) == 1) {
                    list.add(v);
                }
            }
            return list;
        }

        /**
         * Clears the cache so the next getByID or getActives reads the table again.
         */
        public static synchronized void reset() {
            byId = null;
        }
    }
}
