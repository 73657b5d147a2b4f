/*
 * Keeps an inventory header in the inventaires table and manages its lines, which are loaded from
 * inv_lines on first use and cached in invLines for the object's lifetime. Lines are added,
 * counted and removed through this class, and each of those methods updates the database and the
 * cached list together, so lines should not be changed behind its back. The counted stock and the
 * zones come from the JSON stored in the params column. Validation reads every cached line, writes
 * stock levels through StocksHolder, then marks the header validated, saves it and sends it as a
 * custom event.
 */
package fr.zalritia.core.model.inventaire;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.holder.StocksHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBMetaModelWithContent;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.utils.GetterUtil;

/**
 * A stock count (inventaires) of the shop's stock, by article and, when the inventory has zones
 * (params "zones"), by zone. Validating it sets the stock of each counted article (and of its
 * serials) to the count, summed over the zones, and sends the inventory to the back office.
 */
public class LMBInventaire extends LMBMetaModelWithContent<LMBInventaireLine> {
    public static final String SQL_TABLE = "inventaires";
    public static final String PRIMARY = "id_inventaire";
    public static final String LIB = "lib";
    public static final String DATE_CREATION = "date_creation";
    public static final String DATE_CLOTURE = "date_cloture";
    public static final String DATE_VALIDATION = "date_validation";
    public static final String STATUT = "statut";
    public static final String ID_USER = "id_user";
    public static final String PARAMS = "params";
    /**
     * Holds a JSON array of zone objects; a non-empty array makes the inventory multi-zone.
     */
    public static final String PARAM_ZONES = "zones";
    public static final String PARAM_ID_STOCK = "id_stock";
    /** Inventory made by the application to set one article's stock. */
    public static final String PARAM_AUTO = "auto";
    public static final String CONTENU = "contenu";

    public static final String STATUT_EN_COURS = "en_cours";
    public static final String STATUT_VALIDE = "valide";
    public static final String STATUT_ANNULE = "annule";

    /**
     * Filled by getInvLines on first use and replaced by setInvLines.
     */
    private List<LMBInventaireLine> invLines;
    /**
     * Parsed from params once by getZones and not re-read if params change later.
     */
    private List<LMBZone> zones;

    public LMBInventaire() {
        super();
    }

    public LMBInventaire(HashMap<String, Object> datas) {
        super(datas);
    }

    protected LMBInventaire(Parcel in) {
        super(in);
    }

    /** A new inventory of the shop's stock, in progress, not saved. */
    public static LMBInventaire create(String lib) {
        LMBInventaire inventaire = new LMBInventaire();
        inventaire.setData(LIB, lib);
        inventaire.setData(DATE_CREATION, LMBInventaireLine.now());
        inventaire.setData(ID_USER, VendeurHolder.getCurrentId());
        // Params store the current stock id, so getIdStock keeps answering that stock even if the
        // shop's stock changes afterwards.
        inventaire.setInProgress();
        JSONObject params = new JSONObject();
        // If the put fails, params stay empty and getIdStock falls back to the shop's stock.
        try {
            params.put(PARAM_ID_STOCK, StocksHolder.getIdStock());
        } catch (Exception ignored) {
        }
        inventaire.setData(PARAMS, params.toString());
        return inventaire;
    }

    /**
     * Inventory used to set one article's stock by hand: a new one, or with forceNew false the
     * last such inventory still in progress.
     */
    public static LMBInventaire createFromArticle(boolean forceNew) {
        // Finds auto inventories by matching the text "auto":true inside params, newest key first.
        // This relies on the compact form JSONObject.toString writes. Without a match, a fresh
        // unsaved inventory is returned.
        if (!forceNew) {
            List<LMBInventaire> drafts = UIFront.getListOf(LMBInventaire.class, "SELECT * FROM " + SQL_TABLE + " WHERE " + STATUT + " = '"
                    + STATUT_EN_COURS + "' AND " + PARAMS + " LIKE '%\"" + PARAM_AUTO + "\":true%' ORDER BY " + PRIMARY + " DESC LIMIT 1");
            if (drafts != null && !drafts.isEmpty()) {
                return drafts.get(0);
            }
        }
        LMBInventaire inventaire = create("Mise à jour du stock");
        // Reads back the params written by create, so the stock id is kept alongside the auto
        // flag.
        JSONObject params = inventaire.getParamsJson();
        try {
            params.put(PARAM_AUTO, true);
        } catch (Exception ignored) {
        }
        inventaire.setData(PARAMS, params.toString());
        return inventaire;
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
        return new String[]{PRIMARY, LIB, DATE_CREATION, DATE_CLOTURE, STATUT, ID_USER, PARAMS, DATE_VALIDATION};
    }

    @Override
    public String getContentTableName() {
        return LMBInventaireLine.SQL_TABLE;
    }

    @Override
    public LMBInventaireLine fromJsonObject(JSONObject json) {
        return new LMBInventaireLine(json);
    }

    @Override
    public String getEvtModelName() {
        return "inventaire";
    }

    private JSONObject getParamsJson() {
        return GetterUtil.getJson(getData(PARAMS));
    }

    public void setInProgress() {
        setData(STATUT, STATUT_EN_COURS);
    }

    public boolean isInProgress() {
        return STATUT_EN_COURS.equals(getDataAsString(STATUT));
    }

    /** Stock counted: the one of the inventory's params, else the shop's. */
    public int getIdStock() {
        JSONObject params = getParamsJson();
        // Example: params {"id_stock":3} gives 3; params without id_stock, or with a value that is
        // not a number, give the shop's stock through the optInt default.
        return params.has(PARAM_ID_STOCK) ? params.optInt(PARAM_ID_STOCK, (int) StocksHolder.getIdStock()) : (int) StocksHolder.getIdStock();
    }

    /*
     * Zones
     */

    public List<LMBZone> getZones() {
        // Entries of the array that are not objects are skipped.
        if (zones == null) {
            zones = new ArrayList<>();
            JSONArray array = getParamsJson().optJSONArray(PARAM_ZONES);
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject zone = array.optJSONObject(i);
                    if (zone != null) {
                        zones.add(new LMBZone(zone));
                    }
                }
            }
        }
        return zones;
    }

    public boolean isMultiZone() {
        return !getZones().isEmpty();
    }

    /*
     * Lines
     */

    /** Lines of the inventory (read from inv_lines once). */
    public List<LMBInventaireLine> getInvLines() {
        if (invLines == null) {
            invLines = new ArrayList<>();
            // An unsaved inventory (key 0 or less) has no stored lines, so the cache starts empty
            // and holds only lines added through this object.
            if (getKeyValue() > 0) {
                List<HashMap<String, Object>> rows = QueryExecutor.rawSelect("SELECT * FROM " + LMBInventaireLine.SQL_TABLE
                        + " WHERE " + LMBInventaireLine.ID_INVENTAIRE + " = " + getKeyValue() + " ORDER BY " + LMBInventaireLine.PRIMARY);
                if (rows != null) {
                    for (HashMap<String, Object> row : rows) {
                        invLines.add(new LMBInventaireLine(new JSONObject(row)));
                    }
                }
            }
        }
        return invLines;
    }

    public void setInvLines(List<LMBInventaireLine> lines) {
        // The list is copied so later changes to the caller's list leave the cache alone, and the
        // same copy is handed to the superclass content.
        invLines = lines == null ? new ArrayList<>() : new ArrayList<>(lines);
        setContentList(invLines);
    }

    public List<Long> getArticlesID() {
        List<Long> ids = new ArrayList<>();
        // Each article id is listed once, in the order of its first line.
        for (LMBInventaireLine line : getInvLines()) {
            long id = line.getArticle().getKeyValue();
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    public boolean contains(long idArticle, long idZone) {
        return findLine(idArticle, idZone) != null;
    }

    public boolean contains(LMBArticle article, long idZone) {
        return article != null && contains(article.getKeyValue(), idZone);
    }

    private LMBInventaireLine findLine(long idArticle, long idZone) {
        for (LMBInventaireLine line : getInvLines()) {
            // Returns the first line that matches both article and zone. Lines added with a
            // quantity are matched under zone -1.
            if (line.getDataAsLong(LMBInventaireLine.ID_ARTICLE) == idArticle && line.getIdZone() == idZone) {
                return line;
            }
        }
        return null;
    }

    /** Adds the article in a zone (not counted yet) and saves the line. */
    public LMBInventaireLine addInventaireLine(LMBArticle article, long idZone) {
        // The line records the inventory's current key, so the inventory is expected to be saved
        // before lines are added. The line is written before it is cached.
        LMBInventaireLine line = LMBInventaireLine.create(this, article, idZone);
        line.doSaveOrUpdate();
        getInvLines().add(line);
        return line;
    }

    public LMBInventaireLine addInventaireLine(long idArticle, long idZone) {
        LMBArticle article = UIFront.getById(LMBArticle.class, idArticle);
        // An unknown article id adds nothing and returns null.
        if (article == null) {
            return null;
        }
        return addInventaireLine(article, idZone);
    }

    /** Adds the article already counted (no zone); the line is saved by the caller. */
    public LMBInventaireLine addInventaireLine(LMBArticle article, BigDecimal qte) {
        LMBInventaireLine line = LMBInventaireLine.create(this, article, -1L);
        // setQteInventaire stamps the count date, so the line counts as counted at once, although
        // it reaches the database only when the caller saves it.
        line.setQteInventaire(qte);
        getInvLines().add(line);
        return line;
    }

    public void removeInventaireLine(LMBArticle article, long idZone) {
        // The article must not be null. If no line matches, nothing happens.
        LMBInventaireLine line = findLine(article.getKeyValue(), idZone);
        if (line != null) {
            line.deleteRowInDatabase();
            getInvLines().remove(line);
        }
    }

    /** Removes lines from the inventory and the database. */
    public void removeLines(List<LMBInventaireLine> lines) {
        // Iterates a copy, so a caller may pass getInvLines() itself without a
        // ConcurrentModificationException.
        for (LMBInventaireLine line : new ArrayList<>(lines)) {
            line.deleteRowInDatabase();
            getInvLines().remove(line);
        }
    }

    /** Sets the counted quantity of a line and saves it. */
    public void setQteInventaireLine(LMBInventaireLine line, BigDecimal qte) {
        // Written to the database at once. The count date and user are stamped by
        // setQteInventaire.
        line.setQteInventaire(qte);
        line.updateRowInDatabase();
    }

    /** Counted quantity of an article over all the zones. */
    public BigDecimal getQteInventaireSyntheseZone(LMBArticle article) {
        BigDecimal total = BigDecimal.ZERO;
        for (LMBInventaireLine line : getInvLines()) {
            // Uncounted lines are skipped. Example: zone A counted 3, zone B counted 2, zone C not
            // counted gives 5.
            if (line.getDataAsLong(LMBInventaireLine.ID_ARTICLE) == article.getKeyValue() && line.isCounted()) {
                total = total.add(line.getQteInventaire());
            }
        }
        return total;
    }

    /*
     * Validation
     */

    /**
     * Validates when every line was counted; otherwise answers the lines not counted (and the
     * counted ones) and leaves the choice to the caller.
     */
    public InventaireValidationResult tryValidate(OnUpdateEndedListener listener) {
        // Lines are split by isCounted (a count date is present), not by quantity, so a line
        // counted at zero is a counted line.
        List<LMBInventaireLine> counted = new ArrayList<>();
        List<LMBInventaireLine> empty = new ArrayList<>();
        for (LMBInventaireLine line : getInvLines()) {
            if (line.isCounted()) {
                counted.add(line);
            } else {
                empty.add(line);
            }
        }
        InventaireValidationResult result = new InventaireValidationResult();
        // Nothing is written while any line is uncounted. The caller can delete emptyLines through
        // removeLines, count them, or call validateAndUpdateStock directly, where they weigh zero.
        if (!empty.isEmpty()) {
            result.error = new InventaireValidationResult.MissingInvLineError(counted, empty);
            return result;
        }
        // Runs on the calling thread; error stays null.
        validateAndUpdateStock(listener);
        return result;
    }

    public void validateAndUpdateStock() {
        validateAndUpdateStock(null);
    }

    /**
     * Sets the stock of each article to its count summed over the zones (serials likewise), marks
     * the inventory validated, saves and sends it, then tells the listener (on the main thread).
     */
    public void validateAndUpdateStock(final OnUpdateEndedListener listener) {
        // The stock id is read once, so every article is written to the same stock.
        int idStock = getIdStock();
        // LinkedHashMap applies the stock updates in the order of each article's first line.
        Map<Long, BigDecimal> totals = new LinkedHashMap<>();
        Map<Long, LMBArticle> articles = new HashMap<>();
        Map<Long, Map<String, BigDecimal>> serials = new HashMap<>();
        for (LMBInventaireLine line : getInvLines()) {
            LMBArticle article = line.getArticle();
            long id = article.getKeyValue();
            articles.put(id, article);
            // An uncounted line adds zero. Example: article 12 counted 3 in zone A and not counted
            // in zone B gets stock 3; if it has no counted line at all, its stock becomes 0.
            BigDecimal qte = line.isCounted() ? line.getQteInventaire() : BigDecimal.ZERO;
            totals.put(id, (totals.containsKey(id) ? totals.get(id) : BigDecimal.ZERO).add(qte));
            // Serial quantities are summed per article and then per serial across zones: serial X
            // counted 1 in zone A and 1 in zone B gives 2. getSerials may read the database.
            for (LMBInventaireLine.LMBInventaireLineSN sn : line.getSerials()) {
                Map<String, BigDecimal> bySerial = serials.get(id);
                if (bySerial == null) {
                    bySerial = new HashMap<>();
                    serials.put(id, bySerial);
                }
                BigDecimal previous = bySerial.containsKey(sn.getSN()) ? bySerial.get(sn.getSN()) : BigDecimal.ZERO;
                bySerial.put(sn.getSN(), previous.add(sn.getQteInventaire()));
            }
        }
        for (Map.Entry<Long, BigDecimal> entry : totals.entrySet()) {
            LMBArticle article = articles.get(entry.getKey());
            StocksHolder.setStock(entry.getKey(), idStock, entry.getValue());
            Map<String, BigDecimal> bySerial = serials.get(entry.getKey());
            // The article is saved only when it has serials, after their stocks are set.
            if (bySerial != null) {
                for (Map.Entry<String, BigDecimal> sn : bySerial.entrySet()) {
                    StocksHolder.setStockSerial(article, sn.getKey(), idStock, sn.getValue());
                }
                try {
                    article.save();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // One timestamp serves as both the closing date and the validation date.
        String now = LMBInventaireLine.now();
        setData(STATUT, STATUT_VALIDE);
        setData(DATE_CLOTURE, now);
        setData(DATE_VALIDATION, now);
        // Status and dates are set before save and send, so both carry the validated state.
        save();
        send(LMBEvent.Type.CUSTOM);
        if (listener != null) {
            // Posted to the main looper, so the listener may touch the UI even when validation ran
            // on a worker thread; it runs after this method has returned.
            new Handler(Looper.getMainLooper()).post(listener::onUpdateEnded);
        }
    }

    /** Stops the inventory without touching the stock. */
    public void cancel() {
        // Lines and stock levels are left untouched.
        setData(STATUT, STATUT_ANNULE);
        setData(DATE_CLOTURE, LMBInventaireLine.now());
        save();
    }

    /** The inventory with its lines, as sent to the back office. */
    @Override
    public Map<String, Object> getMapForEDI() {
        // Header fields come from getParams, plus contenu: one JSON object per cached line,
        // serials included.
        Map<String, Object> map = getParams();
        JSONArray contenu = new JSONArray();
        for (LMBInventaireLine line : getInvLines()) {
            contenu.put(new JSONObject(line.getSubMapForEDI()));
        }
        map.put(CONTENU, contenu);
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable factory that rebuilds through the Parcel constructor.
     */
    public static final Creator<LMBInventaire> CREATOR = new Creator<LMBInventaire>() {
        @Override
        public LMBInventaire createFromParcel(Parcel in) {
            return new LMBInventaire(in);
        }

        @Override
        public LMBInventaire[] newArray(int size) {
            return new LMBInventaire[size];
        }
    };

    /** Called once the stock has been updated from the inventory. */
    public interface OnUpdateEndedListener {
        void onUpdateEnded();
    }

    /** Outcome of tryValidate: no error when the inventory was validated. */
    public static class InventaireValidationResult {
        /**
         * Null after a successful validation; set only when some lines are uncounted.
         */
        public ValidationError error;

        public abstract static class ValidationError {
        }

        /** Some lines were not counted: lines holds the counted ones, emptyLines the others. */
        public static class MissingInvLineError extends ValidationError {
            /**
             * Both lists hold the inventory's own line objects, so passing emptyLines to
             * removeLines removes them from the inventory.
             */
            public final List<LMBInventaireLine> lines;
            public final List<LMBInventaireLine> emptyLines;

            public MissingInvLineError(List<LMBInventaireLine> lines, List<LMBInventaireLine> emptyLines) {
                this.lines = lines;
                this.emptyLines = emptyLines;
            }
        }
    }
}
