package fr.zalritia.core.model.animationMarketing;

import android.content.ContentValues;
import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import fr.zalritia.core.model.LMBMetaContent;
import fr.zalritia.core.utils.GetterUtil;

/**
 * A marketing effect applied to a document (am_ventes, am_commandes...): the effect, its campaign
 * and effect type, whether it is still active (actif) and applied, and in params the effect's
 * parameters with, under "details", what the application did (AMLineDetailObject: effect, quantity,
 * lines by uid, coupon).
 */
public abstract class AMDocLine extends LMBMetaContent {
    public static final String ID_AM_EFFET = "id_am_effet";
    public static final String ID_AM = "id_am";
    public static final String ID_AM_EFFET_TYPE = "id_am_effet_type";
    public static final String PARAMS = "params";
    public static final String ACTIF = "actif";
    public static final String APPLIED = "applied";
    /** Key of params holding the application details. */
    public static final String DETAILS = "details";
    /** Key of the details holding the coupon the effect created. */
    public static final String COUPON_CREATED = "coupon_created";

    protected AMDocLine() {
        super();
    }

    /** A line for an effect of a campaign on the document idDoc. */
    protected AMDocLine(long idAmEffet, long idDoc, long idAm, long idEffetType, JSONObject params) {
        super();
        setData(getDocKeyName(), idDoc);
        setData(ID_AM_EFFET, idAmEffet);
        setData(ID_AM, idAm);
        setData(ID_AM_EFFET_TYPE, idEffetType);
        setData(PARAMS, (params == null ? new JSONObject() : params).toString());
        setData(ACTIF, 1);
        setData(APPLIED, 0);
    }

    /** A line read from its table (a row as JSON). */
    protected AMDocLine(JSONObject row) {
        super();
        String[] cols = {getKeyName(), getDocKeyName(), ID_AM_EFFET, ID_AM, ID_AM_EFFET_TYPE, PARAMS, ACTIF, APPLIED};
        for (String col : cols) {
            if (row.has(col) && !row.isNull(col)) {
                setData(col, row.opt(col));
            }
        }
    }

    protected AMDocLine(Parcel in) {
        super(in);
    }

    /** Column of the document's id. */
    public abstract String getDocKeyName();

    @Override
    public Map<String, Object> getMapForPersistency() {
        Map<String, Object> map = new HashMap<>();
        String[] cols = {getDocKeyName(), ID_AM_EFFET, ID_AM, ID_AM_EFFET_TYPE, PARAMS, ACTIF, APPLIED};
        for (String col : cols) {
            if (datas.containsKey(col)) {
                map.put(col, datas.get(col));
            }
        }
        if (getKeyValue() > 0) {
            map.put(getKeyName(), getKeyValue());
        }
        return map;
    }

    /** The row with its key, to replace the stored one. */
    public ContentValues getContentValuesWithPrimaryKeys() {
        ContentValues values = getContentValues();
        if (getKeyValue() > 0) {
            values.put(getKeyName(), getKeyValue());
        }
        return values;
    }

    public long getIdAM() {
        return getDataAsLong(ID_AM);
    }

    public long getIdAMEffet() {
        return getDataAsLong(ID_AM_EFFET);
    }

    /** The kind of effect (from its type id, else from the details). */
    public AMEffetType.EFFETS getEffet() {
        long idType = getDataAsLong(ID_AM_EFFET_TYPE);
        AMEffetType.EFFETS effet = idType > 0 ? AMEffetType.get(idType) : null;
        if (effet == null) {
            try {
                effet = AMEffetType.EFFETS.valueOf(GetterUtil.getString(getDetails(), "effet"));
            } catch (Exception ignored) {
            }
        }
        return effet;
    }

    /** Parameters of the effect (its params, plus the details under "details"). */
    public JSONObject getJsonParams() {
        return GetterUtil.getJson(getData(PARAMS));
    }

    /** What the application of the effect did (an AMLineDetailObject as JSON). */
    public JSONObject getDetails() {
        return GetterUtil.getJson(getJsonParams(), DETAILS);
    }

    public void setDetails(JSONObject details) {
        JSONObject params = getJsonParams();
        try {
            params.put(DETAILS, details == null ? new JSONObject() : details);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setData(PARAMS, params.toString());
    }

    /** Uids of the document lines the effect was applied on. */
    public List<Long> getValidatingLines() {
        List<Long> ids = new ArrayList<>();
        JSONObject lines = GetterUtil.getJson(getDetails(), AMLineDetailObject.LINES);
        Iterator<String> keys = lines.keys();
        while (keys.hasNext()) {
            try {
                ids.add(Long.parseLong(keys.next()));
            } catch (NumberFormatException ignored) {
            }
        }
        return ids;
    }

    /** Whether the effect may still be applied (not replaced by a campaign of higher priority). */
    public boolean isActif() {
        return getDataAsInt(ACTIF) == 1;
    }

    public void setActif(boolean actif) {
        setData(ACTIF, actif ? 1 : 0);
    }

    public boolean isApplied() {
        return getDataAsInt(APPLIED) == 1;
    }

    public void setApplied(boolean applied) {
        setData(APPLIED, applied ? 1 : 0);
    }

    /** The coupon the effect created, null when none. */
    public Coupon getCreatedCoupon() {
        JSONObject details = getDetails();
        if (!details.has(COUPON_CREATED)) {
            return null;
        }
        return new Coupon(GetterUtil.getJson(details, COUPON_CREATED));
    }

    /** Records the coupon the effect created. */
    public void setCreatedCoupon(Coupon coupon) {
        JSONObject details = getDetails();
        try {
            details.put(COUPON_CREATED, coupon == null ? null : coupon.toJSON());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setDetails(details);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Effect applied to a sale (am_ventes). */
    public static class Vente extends AMDocLine {
        public Vente(long idAmEffet, long idVente, long idAm, long idEffetType, JSONObject params) {
            super(idAmEffet, idVente, idAm, idEffetType, params);
        }

        public Vente(JSONObject row) {
            super(row);
        }

        protected Vente(Parcel in) {
            super(in);
        }

        @Override
        public String getSqlTableName() {
            return "am_ventes";
        }

        @Override
        public String getKeyName() {
            return "id_am_vente";
        }

        @Override
        public String getDocKeyName() {
            return "id_vente";
        }

        public static final Creator<Vente> CREATOR = new Creator<Vente>() {
            @Override
            public Vente createFromParcel(Parcel in) {
                return new Vente(in);
            }

            @Override
            public Vente[] newArray(int size) {
                return new Vente[size];
            }
        };
    }

    /** Effect applied to a customer order (am_commandes). */
    public static class Commande extends AMDocLine {
        public Commande(long idAmEffet, long idCommande, long idAm, long idEffetType, JSONObject params) {
            super(idAmEffet, idCommande, idAm, idEffetType, params);
        }

        public Commande(JSONObject row) {
            super(row);
        }

        protected Commande(Parcel in) {
            super(in);
        }

        @Override
        public String getSqlTableName() {
            return "am_commandes";
        }

        @Override
        public String getKeyName() {
            return "id_am_commande";
        }

        @Override
        public String getDocKeyName() {
            return "id_commande";
        }

        public static final Creator<Commande> CREATOR = new Creator<Commande>() {
            @Override
            public Commande createFromParcel(Parcel in) {
                return new Commande(in);
            }

            @Override
            public Commande[] newArray(int size) {
                return new Commande[size];
            }
        };
    }

    /**
     * A coupon handled by an effect: its code, and once asked to the back office its status
     * (created) or the error it answered.
     */
    public static class Coupon {
        public static final String CODE = "code";
        public static final String STATUT = "statut";
        public static final String ERROR = "error";

        public enum CouponStatut {
            created, burned, error
        }

        private final String code;
        private String statut;
        private String error;

        public Coupon(String code) {
            this.code = code;
        }

        public Coupon(JSONObject json) {
            this.code = GetterUtil.getString(json, CODE);
            this.statut = GetterUtil.getString(json, STATUT);
            this.error = GetterUtil.getString(json, ERROR);
        }

        public static Coupon created(String code) {
            Coupon coupon = new Coupon(code);
            coupon.statut = CouponStatut.created.name();
            return coupon;
        }

        public static Coupon failed(String error) {
            Coupon coupon = new Coupon("");
            coupon.statut = CouponStatut.error.name();
            coupon.error = error;
            return coupon;
        }

        public String getCode() {
            return code;
        }

        public String getStatut() {
            return statut;
        }

        public String getError() {
            return error;
        }

        public JSONObject toJSON() {
            JSONObject json = new JSONObject();
            try {
                json.put(CODE, code);
                if (statut != null) {
                    json.put(STATUT, statut);
                }
                if (error != null) {
                    json.put(ERROR, error);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }
}
