/*
 * Database row of a terminal opening mode, with the payment modes it allows. getListe reads the
 * liste_reglements_modes text leniently into a JSON object. getListModesReglements passes each
 * direction's value to addModes, which takes the modes ReglementMode.get returns for that
 * direction and keeps them all or only those whose ids are listed. DEFAUT_MODE_OUVERTURE is one
 * shared instance, filled in by the static block, that allows ALL in both directions.
 * getAvailables loads the active modes in key order.
 */
package fr.zalritia.core.model.caisseControle;

import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.ReglementType;

/**
 * A way of opening the terminal (caisses_terminaux_modes_ouverture) and the payment modes it
 * allows. liste_reglements_modes is {"entrants": "ALL" | [ids], "sortants": "ALL" | [ids]}
 * (braces may be missing); a direction absent allows none of its modes.
 */
public class LMBTerminalModeOuverture extends LMBMetaModel {
    public static final String SQL_TABLE = "caisses_terminaux_modes_ouverture";
    public static final String PRIMARY = "id_terminal_caisse_mode_ouverture";
    public static final String LIB = "lib";
    public static final String ABREV = "abrev";
    public static final String DESCRIPTION = "description";
    public static final String ACTIF = "actif";
    public static final String LISTE_REGLEMENTS_MODES = "liste_reglements_modes";
    public static final String ENTRANTS = "entrants";
    public static final String SORTANTS = "sortants";
    public static final String ALL = "ALL";

    /** Mode used when none is configured: every payment mode. */
    public static final LMBTerminalModeOuverture DEFAUT_MODE_OUVERTURE = new LMBTerminalModeOuverture();

    static {
        // The default gets key -1, an empty label, active status, and ALL for both directions.
        DEFAUT_MODE_OUVERTURE.setData(PRIMARY, -1L);
        DEFAUT_MODE_OUVERTURE.setData(LIB, "");
        DEFAUT_MODE_OUVERTURE.setData(ACTIF, 1);
        DEFAUT_MODE_OUVERTURE.setData(LISTE_REGLEMENTS_MODES, "{\"" + ENTRANTS + "\":\"" + ALL + "\",\"" + SORTANTS + "\":\"" + ALL + "\"}");
    }

    public LMBTerminalModeOuverture() {
        super();
    }

    public LMBTerminalModeOuverture(HashMap<String, Object> datas) {
        super(datas);
    }

    protected LMBTerminalModeOuverture(Parcel in) {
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
        return new String[]{PRIMARY, LIB, ABREV, DESCRIPTION, ACTIF, LISTE_REGLEMENTS_MODES};
    }

    /** Active opening modes. */
    public static List<LMBTerminalModeOuverture> getAvailables() {
        // Only rows with actif = 1, ordered by key; a null result becomes an empty list.
        List<LMBTerminalModeOuverture> list = UIFront.getListOf(LMBTerminalModeOuverture.class,
                "SELECT * FROM " + SQL_TABLE + " WHERE " + ACTIF + " = 1 ORDER BY " + PRIMARY);
        return list == null ? new ArrayList<>() : list;
    }

    public String getLib() {
        return getDataAsString(LIB);
    }

    private JSONObject getListe() {
        String raw = getDataAsString(LISTE_REGLEMENTS_MODES);
        // Null or blank text gives an empty object, which allows no mode in either direction.
        if (raw == null || raw.trim().isEmpty()) {
            return new JSONObject();
        }
        raw = raw.trim();
        // Text without braces is wrapped: "entrants":"ALL" becomes {"entrants":"ALL"}.
        if (!raw.startsWith("{")) {
            raw = "{" + raw + "}";
        }
        try {
            return new JSONObject(raw);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static void addModes(List<ReglementMode> result, Object value, ReglementType.Direction direction) {
        if (value == null) {
            return;
        }
        // The value is compared as text and case-sensitively, so "all" is not treated as ALL.
        if (ALL.equals(String.valueOf(value))) {
            result.addAll(ReglementMode.get(direction));
            return;
        }
        Set<Long> ids = new HashSet<>();
        // The value may be a parsed JSON array or a string holding one, such as "[3,7]". Text that
        // is not an array adds nothing for the direction.
        JSONArray array = value instanceof JSONArray ? (JSONArray) value : null;
        if (array == null) {
            try {
                array = new JSONArray(String.valueOf(value));
            } catch (Exception e) {
                return;
            }
        }
        for (int i = 0; i < array.length(); i++) {
            // Entries that are not numbers become -1. Ids listed twice count once.
            ids.add(array.optLong(i, -1L));
        }
        // The result follows the order of ReglementMode.get, not the order of the ids. Listed ids
        // with no matching mode are ignored.
        for (ReglementMode mode : ReglementMode.get(direction)) {
            if (ids.contains(mode.getKeyValue())) {
                result.add(mode);
            }
        }
    }

    /** The payment modes this opening mode allows, incoming then outgoing. */
    public List<ReglementMode> getListModesReglements() {
        List<ReglementMode> result = new ArrayList<>();
        JSONObject liste = getListe();
        // Incoming modes are added first, then outgoing ones.
        addModes(result, liste.opt(ENTRANTS), ReglementType.Direction.entrant);
        addModes(result, liste.opt(SORTANTS), ReglementType.Direction.sortant);
        return result;
    }

    @Override
    public String toString() {
        // Anything that prints the object, such as a list of choices, shows its label.
        return getLib();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LMBTerminalModeOuverture> CREATOR = new Creator<LMBTerminalModeOuverture>() {
        @Override
        public LMBTerminalModeOuverture createFromParcel(Parcel in) {
            return new LMBTerminalModeOuverture(in);
        }

        @Override
        public LMBTerminalModeOuverture[] newArray(int size) {
            return new LMBTerminalModeOuverture[size];
        }
    };
}
