/*
 * Models a marketing-animation effect recorded against a document, with one concrete subclass per
 * table. Vente uses am_ventes keyed by id_am_vente and tied to id_vente. Commande uses
 * am_commandes keyed by id_am_commande and tied to id_commande. The flags and the params JSON live
 * in the row data. Details are an entry inside params, so every change to details or to the
 * created coupon rewrites the whole params string. A new line starts active and not applied. A
 * line rebuilt from JSON keeps only the columns of getDBModel.
 */
package fr.zalritia.core.model.animationMarketing;

import android.content.ContentValues;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Un effet d'animation marketing enregistré sur un document (am_ventes, am_commandes) : l'effet,
 * son AM, ses paramètres, le détail de son application (lignes touchées, coupons ; rangé dans les
 * paramètres sous "details") et ses états actif (rejouable) et appliqué.
 */
public abstract class AMDocLine extends LMBMetaModel {

    public static final String ID_AM_EFFET = "id_am_effet";
    public static final String ID_AM = "id_am";
    public static final String ID_AM_EFFET_TYPE = "id_am_effet_type";
    public static final String PARAMS = "params";
    public static final String DETAILS = "details";
    public static final String ACTIF = "actif";
    public static final String APPLIED = "applied";
    /**
     * Clé, dans le détail, du coupon que l'effet a fait créer par le serveur.
     */
    public static final String COUPON_CREATED = "coupon_created";

    /**
     * getDocKeyName is called here, before the subclass constructor body runs. This works because
     * both subclasses return a literal.
     */
    protected AMDocLine(long idAmEffet, long idDoc, long idAm, long idEffetType, JSONObject params) {
        setData(getDocKeyName(), idDoc);
        setData(ID_AM_EFFET, idAmEffet);
        setData(ID_AM, idAm);
        setData(ID_AM_EFFET_TYPE, idEffetType);
        // A null params is stored as the text of an empty JSON object, so later reads find "{}".
        setData(PARAMS, params == null ? new JSONObject().toString() : params.toString());
        // Flags are stored as 1 or 0 and read back through getDataAsBoolean.
        setData(ACTIF, 1);
        setData(APPLIED, 0);
    }

    /**
     * Depuis une ligne lue en base : seules les colonnes de la table sont gardées.
     */
    protected AMDocLine(JSONObject data) {
        // getDBModel depends on the subclass's getKeyName and getDocKeyName, so the kept columns
        // are those of its table. Any other keys in data are dropped.
        for (String col : getDBModel()) {
            if (data.has(col)) {
                setData(col, data.opt(col));
            }
        }
    }

    protected abstract String getDocKeyName();

    @Override
    public String[] getDBModel() {
        return new String[]{getKeyName(), getDocKeyName(), ID_AM_EFFET, ID_AM, ID_AM_EFFET_TYPE, PARAMS, ACTIF, APPLIED};
    }

    public String getSqlTableName() {
        return getSQLTable();
    }

    /**
     * Comme getContentValues, clé comprise quand la ligne en a une, pour remplacer la ligne.
     */
    public ContentValues getContentValuesWithPrimaryKeys() {
        ContentValues values = getContentValues();
        // A key of zero or less counts as not yet assigned and is left out of the values.
        if (getKeyValue() > 0) {
            values.put(getKeyName(), getKeyValue());
        }
        return values;
    }

    public long getIdAM() {
        return getDataAsLong(ID_AM, -1L);
    }

    public long getIdAMEffet() {
        return getDataAsLong(ID_AM_EFFET, -1L);
    }

    /**
     * L'effet de la ligne, d'après la référence de son type (am_effets_types) ; null s'il est
     * inconnu.
     */
    public AMEffetType.EFFETS getEffet() {
        // Without an effect type id, -1 is bound as the parameter.
        List<HashMap<String, Object>> rows = QueryExecutor.rawSelect("SELECT ref_am_effet_type FROM am_effets_types WHERE id_am_effet_type = ?",
                new String[]{String.valueOf(getDataAsLong(ID_AM_EFFET_TYPE, -1L))});
        try {
            // A reference naming no EFFETS constant makes valueOf throw IllegalArgumentException,
            // which is turned into null below. An empty result also gives null.
            return rows.isEmpty() ? null : AMEffetType.EFFETS.valueOf(String.valueOf(rows.get(0).get("ref_am_effet_type")));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public JSONObject getJsonParams() {
        return GetterUtil.getJson(getData(PARAMS));
    }

    /**
     * setCreatedCoupon edits the object returned here and then passes it to setDetails to store
     * it.
     */
    public JSONObject getDetails() {
        return GetterUtil.getJson(getJsonParams(), DETAILS);
    }

    /**
     * Reads the current params, replaces their details entry and stores the whole params back as a
     * string.
     */
    public void setDetails(JSONObject details) {
        JSONObject params = getJsonParams();
        try {
            params.put(DETAILS, details == null ? new JSONObject() : details);
        } catch (JSONException e) {
            // A failed put only prints the stack trace. The params are still written back, without
            // the new details.
            e.printStackTrace();
        }
        setData(PARAMS, params.toString());
    }

    public boolean isActif() {
        // A missing flag reads as false; the same holds for isApplied.
        return getDataAsBoolean(ACTIF, false);
    }

    public void setActif(boolean actif) {
        setData(ACTIF, actif ? 1 : 0);
    }

    public boolean isApplied() {
        return getDataAsBoolean(APPLIED, false);
    }

    public void setApplied(boolean applied) {
        setData(APPLIED, applied ? 1 : 0);
    }

    /**
     * Identifiants des lignes du document qui ont validé l'effet (clés de "lines" du détail).
     */
    public List<Long> getValidatingLines() {
        List<Long> ids = new ArrayList<>();
        // Only the keys of the details' AMLineDetailObject.LINES object are read. Example: keys
        // "15" and "22" give [15, 22], in the iteration order of the JSON object.
        JSONObject lines = GetterUtil.getJson(getDetails(), AMLineDetailObject.LINES);
        Iterator<String> keys = lines.keys();
        while (keys.hasNext()) {
            ids.add(GetterUtil.getLong(keys.next()));
        }
        return ids;
    }

    public Coupon getCreatedCoupon() {
        JSONObject details = getDetails();
        // Gives null when the details hold no coupon_created entry.
        return details.has(COUPON_CREATED) ? new Coupon(GetterUtil.getJson(details, COUPON_CREATED)) : null;
    }

    public void setCreatedCoupon(Coupon coupon) {
        // coupon must not be null, since its toJSON is called.
        JSONObject details = getDetails();
        try {
            details.put(COUPON_CREATED, coupon.toJSON());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Saving the details back into params replaces any earlier coupon entry.
        setDetails(details);
    }

    /**
     * Un coupon d'animation : son code, son statut auprès du serveur et l'erreur éventuelle.
     */
    public static class Coupon {

        /**
         * error is also the status that an unreadable stored statut becomes in the JSON
         * constructor.
         */
        public enum CouponStatut {
            created, burned, error, degraded
        }

        private static final String CODE = "code";
        private static final String STATUT = "statut";
        private static final String ERROR = "error";

        /**
         * The code never changes. statut and error are set only by the constructors.
         */
        private final String code;
        private CouponStatut statut;
        private String error;

        public Coupon(String code) {
            this(code, CouponStatut.created, null);
        }

        public Coupon(String code, CouponStatut statut, String error) {
            this.code = code;
            this.statut = statut;
            this.error = error;
        }

        public Coupon(JSONObject json) {
            code = GetterUtil.getString(json, CODE, null);
            error = GetterUtil.getString(json, ERROR, null);
            CouponStatut s;
            try {
                // A missing statut defaults to created, and an unknown name falls back to error.
                // Example: {"code":"A1"} reads as created, while {"statut":"lost"} reads as error.
                s = CouponStatut.valueOf(GetterUtil.getString(json, STATUT, CouponStatut.created.name()));
            } catch (IllegalArgumentException e) {
                s = CouponStatut.error;
            }
            statut = s;
        }

        public String getCode() {
            return code;
        }

        public String getError() {
            return error;
        }

        public CouponStatut getStatut() {
            return statut;
        }

        /**
         * error is written only when it is set, so reading the JSON back leaves it null.
         */
        public JSONObject toJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.put(CODE, code);
            json.put(STATUT, statut.name());
            if (error != null) {
                json.put(ERROR, error);
            }
            return json;
        }
    }

    public static class Vente extends AMDocLine {

        public Vente(long idAmEffet, long idVente, long idAm, long idEffetType, JSONObject params) {
            super(idAmEffet, idVente, idAm, idEffetType, params);
        }

        public Vente(JSONObject data) {
            super(data);
        }

        @Override
        protected String getDocKeyName() {
            return "id_vente";
        }

        @Override
        public String getSQLTable() {
            return "am_ventes";
        }

        @Override
        public String getKeyName() {
            return "id_am_vente";
        }
    }

    public static class Commande extends AMDocLine {

        public Commande(long idAmEffet, long idCommande, long idAm, long idEffetType, JSONObject params) {
            super(idAmEffet, idCommande, idAm, idEffetType, params);
        }

        public Commande(JSONObject data) {
            super(data);
        }

        @Override
        protected String getDocKeyName() {
            return "id_commande";
        }

        @Override
        public String getSQLTable() {
            return "am_commandes";
        }

        @Override
        public String getKeyName() {
            return "id_am_commande";
        }
    }
}
