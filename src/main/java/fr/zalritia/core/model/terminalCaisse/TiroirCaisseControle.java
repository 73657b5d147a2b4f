/*
 * Holds one drawer count row and reads its JSON columns as CaisseDetails. The counted detail is
 * cached after its first read or set, while the theoretical detail is rebuilt on each call. The
 * count kind is stored by enum name and maps to the drawer move type its differences go under and
 * to a label resource. infos_supp carries the auto flag for skipped counts. Unreadable kinds and
 * dates fall back to controle and the current time.
 */
package fr.zalritia.core.model.terminalCaisse;

import android.content.Context;
import android.os.Parcel;

import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;

import fr.zalritia.core.R;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.caisseControle.CaisseDetails;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseMoveType.MOUVEMENT_TYPE;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.display.LMBDateFormatters;

/**
 * A count of the drawer (tiroir_caisses_controles) at opening, closing or any time: what was
 * counted (detail_controle) against what the drawer should hold (detail_theorique).
 */
public class TiroirCaisseControle extends LMBMetaModel {
    public static final String SQL_TABLE = "tiroir_caisses_controles";
    public static final String PRIMARY = "id_tiroir_caisse_controle";
    public static final String ID_TIROIR_CAISSE = "id_tiroir_caisse";
    public static final String ID_USER = "id_user";
    public static final String DATE_CONTROLE = "date_controle";
    public static final String COMMENTAIRE = "commentaire";
    public static final String TYPE_CONTROLE = "type_controle";
    public static final String DETAIL_THEORIQUE = "detail_theorique";
    public static final String DETAIL_CONTROLE = "detail_controle";
    public static final String INFOS_SUPP = "infos_supp";
    /** Key of INFOS_SUPP set when the count was skipped and the theoretical content taken as counted. */
    public static final String AUTO = "auto";

    /** Kind of count, with the drawer move type its differences are recorded as. */
    public enum CaisseControleType {
        /**
         * A free count records its differences as an erreur move; opening and closing use the move
         * of the same name.
         */
        ouverture(MOUVEMENT_TYPE.ouverture, R.string.move_type_controle_ouverture),
        controle(MOUVEMENT_TYPE.erreur, R.string.move_type_controle_fond),
        fermeture(MOUVEMENT_TYPE.fermeture, R.string.move_type_controle_fermeture);

        public final MOUVEMENT_TYPE mouvType;
        private final int libId;

        CaisseControleType(MOUVEMENT_TYPE mouvType, int libId) {
            this.mouvType = mouvType;
            this.libId = libId;
        }

        /**
         * Resolved through the given Context, so the label follows that context's resources.
         */
        public String getLib(Context context) {
            return context.getString(libId);
        }
    }

    /**
     * Cache of DETAIL_CONTROLE as CaisseDetails, set by setDetailControle or else filled on the
     * first getDetailsControlled. A direct setData on DETAIL_CONTROLE does not refresh it.
     */
    private CaisseDetails detailsControlled;

    public TiroirCaisseControle() {
        super();
    }

    public TiroirCaisseControle(HashMap<String, Object> datas) {
        super(datas);
    }

    protected TiroirCaisseControle(Parcel in) {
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
        return new String[]{PRIMARY, ID_TIROIR_CAISSE, ID_USER, DATE_CONTROLE, COMMENTAIRE, TYPE_CONTROLE,
                DETAIL_THEORIQUE, DETAIL_CONTROLE, INFOS_SUPP};
    }

    @Override
    public String getEvtModelName() {
        return "tiroir_caisse_controle";
    }

    /** The kind of count; controle when unknown. */
    public CaisseControleType getControleType() {
        try {
            // Missing, null or unknown names make valueOf throw, which gives controle.
            return CaisseControleType.valueOf(getDataAsString(TYPE_CONTROLE));
        } catch (Exception e) {
            return CaisseControleType.controle;
        }
    }

    public void setControleType(CaisseControleType type) {
        // Stored by name so getControleType can read it back with valueOf.
        setData(TYPE_CONTROLE, type == null ? null : type.name());
    }

    /** What was counted, by currency. */
    public CaisseDetails getDetailsControlled() {
        if (detailsControlled == null) {
            // Parsed only once; later reads return the same object, so edits to it show in later
            // reads but reach the data only through setDetailControle.
            detailsControlled = new CaisseDetails(GetterUtil.getJson(getData(DETAIL_CONTROLE)));
        }
        return detailsControlled;
    }

    public void setDetailControle(CaisseDetails details) {
        detailsControlled = details;
        // The cache and the stored JSON are set together so they stay in step; null clears both.
        setData(DETAIL_CONTROLE, details == null ? null : details.toJson());
    }

    /** What the drawer should have held, by currency. */
    public CaisseDetails getDetailsTheoriques() {
        // Builds a new object on each call, so changes made to it are not kept.
        return new CaisseDetails(GetterUtil.getJson(getData(DETAIL_THEORIQUE)));
    }

    /** Date of the count (now when it cannot be read). */
    public Date getDate() {
        try {
            // The stored date must match the request format; anything else gives the current time
            // instead of an error.
            return LMBDateFormatters.getFormatterForRequest().parse(getDataAsString(DATE_CONTROLE));
        } catch (Exception e) {
            return new Date();
        }
    }

    /** Marks the count as done automatically (the count was skipped). */
    public void switchAuto() {
        // Keys already present in infos_supp are kept, and only auto is added.
        JSONObject infos = GetterUtil.getJson(getData(INFOS_SUPP));
        try {
            infos.put(AUTO, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setData(INFOS_SUPP, infos);
    }

    public boolean isAuto() {
        // False when the auto key is absent.
        return GetterUtil.getJson(getData(INFOS_SUPP)).optBoolean(AUTO, false);
    }

    /** No amount counted. */
    public boolean isEmpty() {
        // Uses the cached counted detail, parsing it first if it has not been read yet.
        return getDetailsControlled().isEmpty();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TiroirCaisseControle> CREATOR = new Creator<TiroirCaisseControle>() {
        @Override
        public TiroirCaisseControle createFromParcel(Parcel in) {
            return new TiroirCaisseControle(in);
        }

        @Override
        public TiroirCaisseControle[] newArray(int size) {
            return new TiroirCaisseControle[size];
        }
    };
}
