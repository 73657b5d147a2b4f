/*
 * Maps one row of the promotional price table and looks up the promotion running now for an
 * article and a price list. The lookup builds a SQL condition that compares the start and end
 * dates with the current time, formatted in the stored pattern, and asks for the most recently
 * created match. Accessors return the unit price in the current calculation mode and the total
 * discount summed from the detail_remises JSON array. They also return the dates, with the epoch
 * standing in for a missing start or creation date.
 */
package fr.zalritia.core.model.articles;

import android.os.Parcel;

import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.JsonUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Promotional price of an article for a price list over a period (articles_tarifs_promo): its
 * price, label and the discount it makes on the standard price (detail_remises).
 */
public class LMBPromo extends LMBMetaModel {

    public static final String SQL_TABLE = "articles_tarifs_promo";
    public static final String PRIMARY = "id_article_promo";
    public static final String ID_ARTICLE = "id_article";
    public static final String ID_TARIF = "id_tarif";
    public static final String INDICE_QTE = "indice_qte";
    public static final String PU_TTC = "pu_ttc";
    public static final String PU_HT = "pu_ht";
    public static final String DATE_DEBUT = "date_debut";
    public static final String DATE_FIN = "date_fin";
    public static final String DATE_CREATION = "date_creation";
    public static final String LIB_ETIQUETTE = "lib_etiquette";
    public static final String DETAIL_REMISES = "detail_remises";
    public static final String CODE_REMISE = "code_remise";
    public static final String ID_TARIF_PROMOTION = "id_tarif_promotion";

    public LMBPromo() {
        super();
    }

    public LMBPromo(HashMap<String, Object> datas) {
        super(datas);
    }

    protected LMBPromo(Parcel in) {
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
        return new String[]{PRIMARY, ID_ARTICLE, ID_TARIF, INDICE_QTE, PU_TTC, PU_HT, DATE_DEBUT, DATE_FIN, DATE_CREATION, LIB_ETIQUETTE, DETAIL_REMISES, CODE_REMISE, ID_TARIF_PROMOTION};
    }

    /** Format of the promotion dates. */
    public static SimpleDateFormat getDateFormatter() {
        // Builds a new formatter on each call, because SimpleDateFormat keeps parsing state and is
        // not thread-safe to share.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE);
    }

    public static LMBPromo fromJson(JSONObject json) {
        // Column names come from the JSON keys as JsonUtils.jsonToMap converts them.
        return new LMBPromo(JsonUtils.jsonToMap(json));
    }

    private static String whereCurrent(long idArticle, long idTarif) {
        // The current time as text in the stored pattern, so that SQLite's Datetime can compare it
        // with the date columns.
        String now = getDateFormatter().format(new Date());
        // A promotion is running when it started at or before now and either has no end (null or
        // empty) or ends at or after now. A promotion with no end date therefore matches for as
        // long as it has started.
        return ID_ARTICLE + " = " + idArticle + " AND " + ID_TARIF + " = " + idTarif
                + " AND Datetime(" + DATE_DEBUT + ") <= Datetime('" + now + "')"
                + " AND (" + DATE_FIN + " IS NULL OR " + DATE_FIN + " = '' OR Datetime(" + DATE_FIN + ") >= Datetime('" + now + "'))";
    }

    /** The promotion of the article running now for the price list (the latest created); null when none. */
    public static LMBPromo selectPromoFor(long idArticle, long idTarif) {
        // Ordering by date_creation descending makes the latest created promotion win when several
        // overlap.
        return UIFront.get(new LMBSimpleSelect<LMBPromo>(LMBPromo.class, whereCurrent(idArticle, idTarif), DATE_CREATION + " DESC"), false);
    }

    public static boolean hasPromoFor(long idArticle, long idTarif) {
        return selectPromoFor(idArticle, idTarif) != null;
    }

    public long getIdTarif() {
        return getDataAsLong(ID_TARIF);
    }

    public BigDecimal getPuTTC() {
        return getDataAsBigDecimal(PU_TTC);
    }

    public BigDecimal getPuHT() {
        return getDataAsBigDecimal(PU_HT);
    }

    /** The promotional price in the calculation mode in force. */
    public BigDecimal getAmt() {
        // Uses the HT price only when the current mode is HT and the row has a pu_ht value.
        // Otherwise, including HT mode without pu_ht, it uses the TTC price.
        return LMDocument.MODE_CALCUL.getCurrent() == LMDocument.MODE_CALCUL.HT && hasData(PU_HT) ? getPuHT() : getPuTTC();
    }

    public String getLibEtiquette() {
        return getDataAsString(LIB_ETIQUETTE);
    }

    /** The promotion (tarif de promotion) the price belongs to; -1 when none. */
    public long getIdTarifPromo() {
        // Checks for null first, so a missing column gives -1 instead of being read as a number.
        return getData(ID_TARIF_PROMOTION) == null ? -1L : getDataAsLong(ID_TARIF_PROMOTION);
    }

    public String getCodeRemise() {
        return getDataAsString(CODE_REMISE);
    }

    /** Discount on the standard price, TTC, from detail_remises. */
    public BigDecimal getMontantRemiseTTC() {
        // Adds the montant_ttc of each entry; e.g. entries of 1.50 and 0.50 give 2.00, and an
        // empty array gives zero.
        BigDecimal total = BigDecimal.ZERO;
        JSONArray remises = GetterUtil.getJsonArray(getData(DETAIL_REMISES));
        for (int i = 0; i < remises.length(); i++) {
            total = total.add(GetterUtil.getBigDecimal(remises.optJSONObject(i), "montant_ttc"));
        }
        return total;
    }

    private Date date(String col) {
        return GetterUtil.getDate(getData(col));
    }

    public Date getDateDebut() {
        Date d = date(DATE_DEBUT);
        // A null parsed start date becomes the epoch (new Date(0)), so callers always get a
        // non-null date.
        return d != null ? d : new Date(0);
    }

    public Date getDateFin() {
        // Unlike the start and creation dates, a missing end date stays null, matching the
        // open-ended case in whereCurrent.
        return date(DATE_FIN);
    }

    public Date getDateCreation() {
        Date d = date(DATE_CREATION);
        return d != null ? d : new Date(0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LMBPromo> CREATOR = new Creator<LMBPromo>() {
        @Override
        public LMBPromo createFromParcel(Parcel in) {
            return new LMBPromo(in);
        }

        @Override
        public LMBPromo[] newArray(int size) {
            return new LMBPromo[size];
        }
    };
}
