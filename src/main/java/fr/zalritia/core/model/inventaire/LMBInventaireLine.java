/*
 * Maps one inv_lines row into its superclass's data map and keeps its article and serials as
 * caches loaded on first use. A line starts with the current stock as qte_before and becomes
 * counted when setQteInventaire stamps date_maj_qte and the user. Serials live in inv_lines_sn, a
 * table this class creates on demand. Each insert or update of the line rewrites all of its serial
 * rows, and deleting the line removes them. The JSON constructor reads the same shape that
 * getSubMapForEDI produces, with the serials under "serials".
 */
package fr.zalritia.core.model.inventaire;

import android.content.ContentValues;
import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.StocksHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.model.LMBMetaContent;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.utils.SerialNumberUtils;
import fr.zalritia.core.utils.GetterUtil;

/**
 * An article counted in an inventory (inv_lines), in one zone (-1 without zones): the quantity the
 * stock held when it was added (qte_before) and the counted one (qte_inventaire, dated by
 * date_maj_qte; no date means not counted yet). Articles with serial numbers also count each
 * serial (inv_lines_sn).
 */
public class LMBInventaireLine extends LMBMetaContent {
    public static final String SQL_TABLE = "inv_lines";
    public static final String PRIMARY = "id_inv_line";
    public static final String ID_INVENTAIRE = "id_inventaire";
    public static final String ID_ARTICLE = "id_article";
    public static final String QTE_BEFORE = "qte_before";
    public static final String QTE_INVENTAIRE = "qte_inventaire";
    public static final String EMPLACEMENT = "emplacement";
    public static final String DATE_AJOUT = "date_ajout";
    public static final String DATE_MAJ_QTE = "date_maj_qte";
    public static final String CODE_BARRE = "code_barre";
    public static final String ID_USER = "id_user";
    public static final String ID_ZONE = "id_zone";
    /** Key of the serials in the line's message. */
    public static final String SERIALS = "serials";

    /**
     * Columns copied from JSON and written by getMapForPersistency; a new column must be listed
     * here or it is neither read nor saved. SERIALS is not a column.
     */
    private static final String[] COLUMNS = {PRIMARY, ID_INVENTAIRE, ID_ARTICLE, QTE_BEFORE, QTE_INVENTAIRE, EMPLACEMENT,
            DATE_AJOUT, DATE_MAJ_QTE, CODE_BARRE, ID_USER, ID_ZONE};

    /**
     * Set by the full constructor or filled by getArticle on first use.
     */
    private LMBArticle article;
    /**
     * Null means not loaded yet; saveSerials writes nothing while it is null.
     */
    private List<LMBInventaireLineSN> serials;

    public LMBInventaireLine() {
        super();
    }

    public LMBInventaireLine(HashMap<String, Object> datas) {
        super(datas);
    }

    /** A line read from the database or from a message (serials under "serials"). */
    public LMBInventaireLine(JSONObject json) {
        super();
        // Missing or null columns stay absent instead of being stored as null, so
        // getMapForPersistency leaves them out.
        for (String col : COLUMNS) {
            if (json.has(col) && !json.isNull(col)) {
                setData(col, json.opt(col));
            }
        }
        // Serials are set only when the array is present; otherwise the field stays null and
        // getSerials loads them from the database.
        JSONArray sns = json.optJSONArray(SERIALS);
        if (sns != null) {
            serials = new ArrayList<>();
            for (int i = 0; i < sns.length(); i++) {
                JSONObject sn = sns.optJSONObject(i);
                if (sn != null) {
                    serials.add(new LMBInventaireLineSN(sn));
                }
            }
        }
    }

    public LMBInventaireLine(long idInventaire, LMBArticle article, BigDecimal qteBefore, BigDecimal qteInventaire, String emplacement,
                             String dateAjout, String dateMajQte, long idZone, long idUser) {
        super();
        this.article = article;
        setData(ID_INVENTAIRE, idInventaire);
        // Without an article the id is -1, and getArticle then builds a placeholder.
        setData(ID_ARTICLE, article == null ? -1L : article.getKeyValue());
        // A null quantity before becomes "0". toPlainString keeps exponents out of storage:
        // BigDecimal("1E+1") is stored as "10".
        setData(QTE_BEFORE, (qteBefore == null ? BigDecimal.ZERO : qteBefore).toPlainString());
        // A null count stays null, meaning nothing counted yet.
        setData(QTE_INVENTAIRE, qteInventaire == null ? null : qteInventaire.toPlainString());
        setData(EMPLACEMENT, emplacement);
        setData(DATE_AJOUT, dateAjout);
        // An empty date becomes null, so isCounted answers false.
        setData(DATE_MAJ_QTE, dateMajQte == null || dateMajQte.isEmpty() ? null : dateMajQte);
        setData(ID_ZONE, idZone);
        setData(ID_USER, idUser);
    }

    protected LMBInventaireLine(Parcel in) {
        super(in);
    }

    /** A new line for an article: its current stock as quantity before, not counted yet. */
    public static LMBInventaireLine create(LMBInventaire inventaire, LMBArticle article, long idZone) {
        String now = now();
        // qte_before is a snapshot of the article's stock in the inventory's stock at creation.
        // There is no count or date yet, and the location is empty.
        LMBInventaireLine line = new LMBInventaireLine(inventaire.getKeyValue(), article,
                StocksHolder.getStock(article.getKeyValue(), inventaire.getIdStock()), null, "", now, null, idZone,
                VendeurHolder.getCurrentId());
        // Copies the article's "code_barre" value onto the line.
        line.setData(CODE_BARRE, article.getDataAsString("code_barre"));
        return line;
    }

    static String now() {
        // Device time in the request format; used for every date the inventory classes write.
        return LMBDateFormatters.getFormatterForRequest().format(Calendar.getInstance().getTime());
    }

    @Override
    public String getSqlTableName() {
        return SQL_TABLE;
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public Map<String, Object> getMapForPersistency() {
        Map<String, Object> map = new HashMap<>();
        for (String col : COLUMNS) {
            if (col.equals(PRIMARY)) {
                // The key is written only when above zero, so an unsaved line is inserted without
                // a key and the database assigns one.
                if (getKeyValue() > 0) {
                    map.put(col, getKeyValue());
                }
            } else if (datas.containsKey(col)) {
                map.put(col, datas.get(col));
            }
        }
        return map;
    }

    /** The line as sent with its inventory, serials included. */
    @Override
    public Map<String, Object> getSubMapForEDI() {
        // The serials array is always present, empty when there are none; getSerials may query the
        // database.
        Map<String, Object> map = getMapForPersistency();
        JSONArray sns = new JSONArray();
        for (LMBInventaireLineSN sn : getSerials()) {
            sns.put(sn.toJson());
        }
        map.put(SERIALS, sns);
        return map;
    }

    public LMBArticle getArticle() {
        if (article == null) {
            long id = getDataAsLong(ID_ARTICLE);
            // When the id is 0 or less, or no article is found, an empty article carrying the id
            // is used, so callers never get null. The result is cached, so the lookup happens
            // once.
            article = id > 0 ? UIFront.getById(LMBArticle.class, id) : null;
            if (article == null) {
                article = new LMBArticle();
                article.setKeyValue(id);
            }
        }
        return article;
    }

    public String getLibelle() {
        return getArticle().getLibelle();
    }

    public LMBInventaire getInventaire() {
        long id = getDataAsLong(ID_INVENTAIRE);
        // Not cached: each call queries the database.
        return id > 0 ? UIFront.getById(LMBInventaire.class, id) : null;
    }

    public long getIdZone() {
        // A missing zone gives -1, the value used for no zone.
        return getData(ID_ZONE) == null ? -1L : getDataAsLong(ID_ZONE);
    }

    public BigDecimal getQteBefore() {
        return getDataAsBigDecimal(QTE_BEFORE);
    }

    /** Counted quantity (zero when not counted yet). */
    public BigDecimal getQteInventaire() {
        return getDataAsBigDecimal(QTE_INVENTAIRE);
    }

    /** Date of the last count, null when the line was not counted yet. */
    public String getDateMajQte() {
        String date = getDataAsString(DATE_MAJ_QTE);
        return date == null || date.isEmpty() ? null : date;
    }

    public boolean isCounted() {
        return getDateMajQte() != null;
    }

    public void setQteInventaire(BigDecimal qte) {
        // Null becomes 0. Stamping the date and user here is what marks the line counted, even at
        // zero.
        setData(QTE_INVENTAIRE, (qte == null ? BigDecimal.ZERO : qte).toPlainString());
        setData(DATE_MAJ_QTE, now());
        setData(ID_USER, VendeurHolder.getCurrentId());
    }

    /** Adds to the counted quantity (a scan adds one). */
    public void addStockInventaire(BigDecimal qte) {
        // A stored quantity is ignored until the line is counted. Example: scanning an uncounted
        // line gives 0+1 = 1; a line counted 3 then scanned gives 4.
        BigDecimal current = isCounted() ? getQteInventaire() : BigDecimal.ZERO;
        setQteInventaire(current.add(qte == null ? BigDecimal.ZERO : qte));
    }

    /** Writes the line, and its serials, to the database. */
    public void doSaveOrUpdate() {
        // Serials are written by the insert and update hooks below, not here.
        updateRowInDatabase();
    }

    @Override
    protected void onRowInsertedInDatabase() {
        // Serial rows need the line's key, so they are saved only once the insert has produced
        // one.
        saveSerials();
    }

    @Override
    protected void onRowUpdatedInDatabase() {
        saveSerials();
    }

    @Override
    protected void onRowDeletedFromDatabase() {
        // Unsaved lines have no serial rows, and an unusable table is skipped.
        if (getKeyValue() > 0 && LMBInventaireLineSN.ensureTable()) {
            DatabaseMaster.getInstance().delete(LMBInventaireLineSN.SQL_TABLE, LMBInventaireLineSN.ID_INV_LINE + " = " + getKeyValue());
        }
    }

    /*
     * Serial numbers
     */

    /** Serials of the line (read from inv_lines_sn once). */
    public List<LMBInventaireLineSN> getSerials() {
        if (serials == null) {
            serials = new ArrayList<>();
            // An unsaved line or an unusable table leaves an empty list cached, and later calls do
            // not read again.
            if (getKeyValue() > 0 && LMBInventaireLineSN.ensureTable()) {
                List<HashMap<String, Object>> rows = QueryExecutor.rawSelect("SELECT * FROM " + LMBInventaireLineSN.SQL_TABLE
                        + " WHERE " + LMBInventaireLineSN.ID_INV_LINE + " = " + getKeyValue());
                if (rows != null) {
                    for (HashMap<String, Object> row : rows) {
                        serials.add(new LMBInventaireLineSN(new JSONObject(row)));
                    }
                }
            }
        }
        return serials;
    }

    /** Removes every serial of the line. */
    public void deleteSerials() {
        // The cache is cleared first, so a later save writes no serial rows.
        getSerials().clear();
        if (getKeyValue() > 0 && LMBInventaireLineSN.ensureTable()) {
            DatabaseMaster.getInstance().delete(LMBInventaireLineSN.SQL_TABLE, LMBInventaireLineSN.ID_INV_LINE + " = " + getKeyValue());
        }
    }

    /** Whether the counted serials add up to the quantity (always true without serial management). */
    public boolean checkSerialsConsistency(BigDecimal qte) {
        // Articles without serial management always pass.
        if (!getArticle().haveGestionSN()) {
            return true;
        }
        BigDecimal total = BigDecimal.ZERO;
        for (LMBInventaireLineSN sn : getSerials()) {
            total = total.add(sn.getQteInventaire());
        }
        // compareTo ignores scale, so 2.0 equals 2.00. Example: serials counted 1 and 2 against 3
        // gives true; a null quantity is treated as 0.
        return total.compareTo(qte == null ? BigDecimal.ZERO : qte) == 0;
    }

    /**
     * Sets the counted quantity of each serial edited in the popup (adding the new ones) and saves
     * them; whether a quantity changed.
     */
    public boolean changeSerialsQuantity(List<SerialNumberUtils.EditSerialHolder> holders) {
        boolean changed = false;
        // A null list changes and saves nothing.
        if (holders == null) {
            return false;
        }
        for (SerialNumberUtils.EditSerialHolder holder : holders) {
            LMBInventaireLineSN sn = findSerial(holder.getSN());
            // A null new quantity becomes 0.
            BigDecimal qteAfter = holder.getQteAfter() == null ? BigDecimal.ZERO : holder.getQteAfter();
            if (sn == null) {
                // An unknown serial is added from the holder's data and counts as a change, even
                // at zero.
                sn = new LMBInventaireLineSN(holder.getSN(), holder.getCodecTracabilite(),
                        holder.getQteBefore() == null ? BigDecimal.ZERO : holder.getQteBefore(), qteAfter, holder.getDateMajQte());
                getSerials().add(sn);
                changed = true;
            } else if (sn.getQteInventaire().compareTo(qteAfter) != 0) {
                sn.qteInventaire = qteAfter;
                sn.dateMajQte = holder.getDateMajQte();
                changed = true;
            }
        }
        // The whole list is saved once, and only when something changed.
        if (changed) {
            saveSerials();
        }
        return changed;
    }

    private LMBInventaireLineSN findSerial(String serial) {
        for (LMBInventaireLineSN sn : getSerials()) {
            // Exact, case-sensitive match; serials with a null number are never matched.
            if (sn.getSN() != null && sn.getSN().equals(serial)) {
                return sn;
            }
        }
        return null;
    }

    private void saveSerials() {
        // Does nothing when the serials were never loaded (existing rows are kept), the line is
        // unsaved, or the table is unusable.
        if (serials == null || getKeyValue() <= 0 || !LMBInventaireLineSN.ensureTable()) {
            return;
        }
        // Delete, then insert, so the rows mirror the list exactly and serials removed from the
        // list disappear.
        DatabaseMaster.getInstance().delete(LMBInventaireLineSN.SQL_TABLE, LMBInventaireLineSN.ID_INV_LINE + " = " + getKeyValue());
        for (LMBInventaireLineSN sn : serials) {
            DatabaseMaster.getInstance().insert(LMBInventaireLineSN.SQL_TABLE, null, sn.getContentValues(getKeyValue()));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LMBInventaireLine> CREATOR = new Creator<LMBInventaireLine>() {
        @Override
        public LMBInventaireLine createFromParcel(Parcel in) {
            return new LMBInventaireLine(in);
        }

        @Override
        public LMBInventaireLine[] newArray(int size) {
            return new LMBInventaireLine[size];
        }
    };

    /** A serial number (or lot) counted on a line (inv_lines_sn). */
    public static class LMBInventaireLineSN {
        public static final String SQL_TABLE = "inv_lines_sn";
        public static final String ID_INV_LINE = "id_inv_line";
        public static final String NUMERO_SERIE = "numero_serie";
        public static final String CODEC_TRACABILITE = "codec_tracabilite";
        public static final String QTE_BEFORE = "qte_before";
        public static final String QTE_INVENTAIRE = "qte_inventaire";
        public static final String DATE_MAJ_QTE = "date_maj_qte";

        /**
         * Null until first checked; the true or false result is then kept for the life of the
         * process, and a failure is not retried.
         */
        private static Boolean tableReady;

        String sn;
        String codecTracabilite;
        BigDecimal qteBefore;
        BigDecimal qteInventaire;
        String dateMajQte;

        public LMBInventaireLineSN(String sn, String codecTracabilite, BigDecimal qteBefore, BigDecimal qteInventaire, String dateMajQte) {
            this.sn = sn;
            this.codecTracabilite = codecTracabilite;
            // Null quantities become zero, so getContentValues and toJson can call toPlainString.
            this.qteBefore = qteBefore == null ? BigDecimal.ZERO : qteBefore;
            this.qteInventaire = qteInventaire == null ? BigDecimal.ZERO : qteInventaire;
            this.dateMajQte = dateMajQte;
        }

        public LMBInventaireLineSN(JSONObject json) {
            // Reads the table's column names, so a database row and a toJson object both work.
            this(GetterUtil.getString(json, NUMERO_SERIE), GetterUtil.getString(json, CODEC_TRACABILITE),
                    GetterUtil.getBigDecimal(json, QTE_BEFORE), GetterUtil.getBigDecimal(json, QTE_INVENTAIRE),
                    GetterUtil.getString(json, DATE_MAJ_QTE));
        }

        /** Creates inv_lines_sn when the database does not have it; whether it is usable. */
        static synchronized boolean ensureTable() {
            // Synchronized, so concurrent first callers run CREATE TABLE only once.
            if (tableReady == null) {
                try {
                    // IF NOT EXISTS makes this harmless when the table is already there; the
                    // execSQL result decides whether the table is usable.
                    tableReady = DatabaseMaster.getInstance().execSQL("CREATE TABLE IF NOT EXISTS " + SQL_TABLE + " (id_inv_line_sn INTEGER PRIMARY KEY, "
                            + ID_INV_LINE + " INTEGER, " + NUMERO_SERIE + " TEXT, " + CODEC_TRACABILITE + " TEXT, " + QTE_BEFORE + " REAL, "
                            + QTE_INVENTAIRE + " REAL, " + DATE_MAJ_QTE + " TEXT)");
                } catch (Exception e) {
                    tableReady = false;
                }
            }
            return tableReady;
        }

        public String getSN() {
            return sn;
        }

        public String getCodecTracabilite() {
            return codecTracabilite;
        }

        public BigDecimal getQteBefore() {
            return qteBefore;
        }

        public BigDecimal getQteInventaire() {
            return qteInventaire;
        }

        public String getDateMajQte() {
            return dateMajQte;
        }

        /**
         * Row for the given line key; quantities are stored as plain strings in REAL columns.
         */
        ContentValues getContentValues(long idInvLine) {
            ContentValues values = new ContentValues();
            values.put(ID_INV_LINE, idInvLine);
            values.put(NUMERO_SERIE, sn);
            values.put(CODEC_TRACABILITE, codecTracabilite);
            values.put(QTE_BEFORE, qteBefore.toPlainString());
            values.put(QTE_INVENTAIRE, qteInventaire.toPlainString());
            values.put(DATE_MAJ_QTE, dateMajQte);
            return values;
        }

        public JSONObject toJson() {
            // Keys match the JSON constructor. If a put fails, the error is printed and a partial
            // object is returned.
            JSONObject json = new JSONObject();
            try {
                json.put(NUMERO_SERIE, sn);
                json.put(CODEC_TRACABILITE, codecTracabilite);
                json.put(QTE_BEFORE, qteBefore.toPlainString());
                json.put(QTE_INVENTAIRE, qteInventaire.toPlainString());
                json.put(DATE_MAJ_QTE, dateMajQte);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }
    }
}
