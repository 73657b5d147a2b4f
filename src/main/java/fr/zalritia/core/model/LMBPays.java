/*
 * Country model over the pays table: the column constants feed both getDBModel and the static SQL
 * lookups, the instance getters read the stored row, and the static helpers query the table
 * through QueryExecutor or load a flag drawable by resource name. The display name prefers the
 * platform's locale data over the stored label, and both flag methods end in the static one, which
 * builds the drawable name from the lowercased code.
 */
package fr.zalritia.core.model;

import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.utils.GetterUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * A country (pays): its label, its ISO 3166 code (code_iso2) and its flag.
 */
public class LMBPays extends LMBMetaModel {

    public static final String SQL_TABLE = "pays";
    public static final String PRIMARY = "id_pays";
    public static final String LIB = "lib";
    public static final String CODE_ISO2 = "code_iso2";

    /** France and its overseas territories, under the French rules. */
    private static final List<String> FRANCE_DOM_TOM = Arrays.asList("FR", "GP", "MQ", "GF", "RE", "YT", "PM", "BL", "MF", "WF", "PF", "NC", "TF", "MC");

    public LMBPays() {
        super();
    }

    public LMBPays(HashMap<String, Object> datas) {
        super(datas);
    }

    protected LMBPays(Parcel in) {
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
        return new String[]{PRIMARY, LIB, CODE_ISO2};
    }

    public String getLib() {
        return getDataAsString(LIB);
    }

    /** The country's name in the device's language; the stored label when unknown. */
    public String getLib(Context context) {
        String iso = getCodeIso2();
        // An empty code skips the locale lookup; a name equal to the code, case ignored, is what
        // the platform returns for a region it cannot name, so the stored label is used instead.
        if (!iso.isEmpty()) {
            String name = new Locale("", iso).getDisplayCountry();
            if (!name.isEmpty() && !name.equalsIgnoreCase(iso)) {
                return name;
            }
        }
        return getLib();
    }

    public String getCodeIso2() {
        // Upper-cased with the root locale so the France list and locale lookups match whatever
        // case is stored, and no language-specific case rule can alter the letters.
        return getDataAsString(CODE_ISO2).toUpperCase(Locale.ROOT);
    }

    public Bitmap getFlag(Context context) {
        return getFlag(context, getCodeIso2());
    }

    /** The flag of the country of the code (drawable flag_xx); null when there is none. */
    public static Bitmap getFlag(Context context, String iso2) {
        if (iso2 == null) {
            return null;
        }
        // The code is lowercased to form the drawable name, e.g. "FR" looks up flag_fr; an id of 0
        // is treated as no drawable and gives null.
        int id = CommonsCore.getResourceDrawable(context, "flag_" + iso2.toLowerCase(Locale.ROOT));
        return id == 0 ? null : BitmapFactory.decodeResource(context.getResources(), id);
    }

    public static boolean isFranceOuDomTom(long idPays) {
        // The stored code is upper-cased before the check, so a row holding "gp" still counts
        // under the French rules.
        String iso = GetterUtil.getString(QueryExecutor.rawSelectValue("SELECT " + CODE_ISO2 + " FROM " + SQL_TABLE + " WHERE " + PRIMARY + " = " + idPays));
        return FRANCE_DOM_TOM.contains(iso.toUpperCase(Locale.ROOT));
    }

    /** The ISO code of the country of the label; "" when unknown. */
    public static String getIso2FromLib(String lib) {
        if (lib == null) {
            return "";
        }
        // The label is escaped with sqlEscapeString and compared with COLLATE NOCASE, so "france"
        // and "FRANCE" find the same row.
        return GetterUtil.getString(QueryExecutor.rawSelectValue("SELECT " + CODE_ISO2 + " FROM " + SQL_TABLE + " WHERE " + LIB + " = " + DatabaseUtils.sqlEscapeString(lib) + " COLLATE NOCASE"));
    }

    @Override
    public String toString() {
        return getLib();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilding goes through the Parcel constructor, which only calls the parent; this class
     * keeps no fields of its own.
     */
    public static final Creator<LMBPays> CREATOR = new Creator<LMBPays>() {
        @Override
        public LMBPays createFromParcel(Parcel in) {
            return new LMBPays(in);
        }

        @Override
        public LMBPays[] newArray(int size) {
            return new LMBPays[size];
        }
    };
}
