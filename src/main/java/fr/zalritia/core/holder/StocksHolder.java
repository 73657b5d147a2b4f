/*
 * Keeps each article's stock rows in two static maps, filled from the database on the first
 * request for that article and then served from memory. One map holds quantities by stock and the
 * other holds quantities by serial number. Every public method is static and synchronized, so the
 * class lock guards both plain HashMaps and the private helpers, which are called only from
 * synchronized methods. setStock and setStockMin update the cached row and write it to
 * stocks_articles at once. setStockSerial changes only the cached serial row. clear and
 * purgeStocksSN drop cached rows so the next request reads the database again.
 */
package fr.zalritia.core.holder;

import android.content.ContentValues;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.document.LMBDocLineVente;
import fr.zalritia.core.model.extras.LMBExtraContent;
import fr.zalritia.core.utils.GetterUtil;

/**
 * Stock quantities of the articles, by stock (stocks_articles) and by serial number
 * (stocks_articles_sn). Rows are read from the database the first time an article is asked for
 * and kept in memory; the article writes them back when it is saved (see LMBArticle
 * getExtraUpdates). The stock of the shop is the default_stock_id setting.
 */
public final class StocksHolder {
    public static final String TABLE = "stocks_articles";
    public static final String TABLE_SN = "stocks_articles_sn";

    /**
     * Maps article id to a map of stock id to row. An article with no rows is cached as an empty
     * map, so it is not queried again until clear.
     */
    private static final Map<Long, Map<Long, LMBStockArticle>> STOCKS = new HashMap<>();
    /**
     * Maps article id to its serial rows across all stocks, filtered by stock on each lookup.
     */
    private static final Map<Long, List<LMBStockArticleSN>> STOCKS_SN = new HashMap<>();

    private StocksHolder() {
    }

    /** The stock the shop sells from. */
    public static long getIdStock() {
        Long id = RoverCashVariableInstance.DEFAULT_STOCK_ID.get();
        // When the setting is unset, stock 1 is used.
        return id == null ? 1L : id;
    }

    /** A quantity without trailing zeros, "0" for null. */
    public static String toPlainString(BigDecimal value) {
        // Checking signum makes a zero at any scale, such as 0.000, give "0".
        if (value == null || value.signum() == 0) {
            return "0";
        }
        // toPlainString avoids exponent notation after stripping: 100 strips to 1E+2 but still
        // prints "100", and 12.500 prints "12.5".
        return value.stripTrailingZeros().toPlainString();
    }

    /*
     * Quantities by stock
     */

    /** Rows of the article by stock id (read from the database once). */
    public static synchronized Map<Long, LMBStockArticle> getStocksArticle(long idArticle) {
        Map<Long, LMBStockArticle> stocks = STOCKS.get(idArticle);
        if (stocks == null) {
            stocks = new HashMap<>();
            // The LEFT JOIN keeps rows whose stock has no entry in stocks. Their lib is then null,
            // and the constructor turns it into "".
            List<HashMap<String, Object>> rows = QueryExecutor.rawSelect(
                    "SELECT sa.rowid AS row_id, sa.id_stock, sa.id_article, sa.qte, sa.qte_min, s.lib"
                            + " FROM " + TABLE + " sa LEFT JOIN stocks s ON s.id_stock = sa.id_stock"
                            + " WHERE sa.id_article = " + idArticle);
            if (rows != null) {
                for (HashMap<String, Object> row : rows) {
                    LMBStockArticle stock = new LMBStockArticle(
                            GetterUtil.getLong(row.get("row_id")),
                            GetterUtil.getLong(row.get("id_stock")),
                            idArticle,
                            GetterUtil.getBigDecimal(row.get("qte")),
                            GetterUtil.getBigDecimal(row.get("qte_min")),
                            GetterUtil.getString(row.get("lib")));
                    // Rows are keyed by stock id, so if two rows share a stock, the one read last
                    // replaces the other.
                    stocks.put(stock.idStock, stock);
                }
            }
            // The map is cached even when the query gave no rows (null or empty).
            STOCKS.put(idArticle, stocks);
        }
        return stocks;
    }

    /** Row of the article in a stock; created at zero when the article has none there. */
    private static LMBStockArticle getOrCreate(long idArticle, long idStock) {
        Map<Long, LMBStockArticle> stocks = getStocksArticle(idArticle);
        LMBStockArticle stock = stocks.get(idStock);
        if (stock == null) {
            String lib = QueryExecutor.rawSelectValue("SELECT lib FROM stocks WHERE id_stock = " + idStock);
            // A rowId of -1 marks a row not yet in the table. write then falls back to matching on
            // article and stock, or to an insert.
            stock = new LMBStockArticle(-1L, idStock, idArticle, BigDecimal.ZERO, BigDecimal.ZERO, lib);
            // The new row goes into the cached map, so getStock and getStockTotal see it
            // afterwards.
            stocks.put(idStock, stock);
        }
        return stock;
    }

    /** Row of the article in the shop's stock (zero when none). */
    public static synchronized LMBStockArticle getStockArticle(long idArticle) {
        LMBStockArticle stock = getStocksArticle(idArticle).get(getIdStock());
        if (stock == null) {
            // Unlike getOrCreate, this zero row is not put in the map. Each call returns a fresh
            // object, and changing it leaves the cache untouched.
            stock = new LMBStockArticle(-1L, getIdStock(), idArticle, BigDecimal.ZERO, BigDecimal.ZERO, "");
        }
        return stock;
    }

    public static synchronized BigDecimal getStock(long idArticle, long idStock) {
        LMBStockArticle stock = getStocksArticle(idArticle).get(idStock);
        // A stock the article has no row in gives zero, never null.
        return stock == null ? BigDecimal.ZERO : stock.qte;
    }

    /** Sum over all the stocks of the article. */
    public static synchronized BigDecimal getStockTotal(long idArticle) {
        BigDecimal total = BigDecimal.ZERO;
        for (LMBStockArticle stock : getStocksArticle(idArticle).values()) {
            // Adding without null checks works because the constructor, setStock and setStockMin
            // never leave qte null.
            total = total.add(stock.qte);
        }
        return total;
    }

    public static synchronized BigDecimal getStockMin(long idArticle, long idStock) {
        LMBStockArticle stock = getStocksArticle(idArticle).get(idStock);
        return stock == null ? BigDecimal.ZERO : stock.qteMin;
    }

    /** Sets the quantity of the article in a stock, in memory and in stocks_articles. */
    public static synchronized void setStock(long idArticle, long idStock, BigDecimal qte) {
        LMBStockArticle stock = getOrCreate(idArticle, idStock);
        stock.qte = qte == null ? BigDecimal.ZERO : qte;
        // The cached value is set before writing. write only prints a failure, so after a failed
        // write the memory keeps the new quantity.
        write(stock);
    }

    public static synchronized void setStockMin(long idArticle, long idStock, BigDecimal qteMin) {
        LMBStockArticle stock = getOrCreate(idArticle, idStock);
        stock.qteMin = qteMin == null ? BigDecimal.ZERO : qteMin;
        write(stock);
    }

    private static void write(LMBStockArticle stock) {
        try {
            ContentValues values = LMBStockArticle.getContentValues(stock);
            int n = 0;
            // The update by rowid runs only when the rowid is known from a read or an earlier
            // insert.
            if (stock.rowId > 0) {
                n = DatabaseMaster.getInstance().update(TABLE, values, "rowid = " + stock.rowId);
            }
            if (n <= 0) {
                // This update covers rows created in memory with rowId -1, and any rowid that
                // matched nothing.
                n = DatabaseMaster.getInstance().update(TABLE, values,
                        "id_article = " + stock.idArticle + " AND id_stock = " + stock.idStock);
            }
            if (n <= 0) {
                // Storing the insert's result makes the next write use the rowid branch.
                // CONFLICT_REPLACE replaces a row that would clash with a constraint instead of
                // failing.
                stock.rowId = DatabaseMaster.getInstance().insert(TABLE, null, values,
                        android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Quantities by serial number
     */

    /** Serial rows of the article, all stocks (read from the database once). */
    public static synchronized List<LMBStockArticleSN> getStocksArticleSN(LMBArticle article) {
        long idArticle = article.getKeyValue();
        List<LMBStockArticleSN> list = STOCKS_SN.get(idArticle);
        if (list == null) {
            list = new ArrayList<>();
            // The article's gestionSN is read once and copied onto each serial row of this load.
            int gestionSN = article.getGestionSN();
            List<HashMap<String, Object>> rows = QueryExecutor.rawSelect(
                    "SELECT rowid AS row_id, id_stock, qte, numero_serie FROM " + TABLE_SN
                            + " WHERE id_article = " + idArticle);
            if (rows != null) {
                for (HashMap<String, Object> row : rows) {
                    list.add(new LMBStockArticleSN(
                            GetterUtil.getLong(row.get("row_id")),
                            GetterUtil.getLong(row.get("id_stock")),
                            idArticle,
                            GetterUtil.getBigDecimal(row.get("qte")),
                            GetterUtil.getString(row.get("numero_serie")),
                            gestionSN));
                }
            }
            // The list is cached even when empty, and setStockSerial adds to this same list
            // object.
            STOCKS_SN.put(idArticle, list);
        }
        return list;
    }

    /** Serial rows of the article in the shop's stock. */
    public static synchronized List<LMBStockArticleSN> getStocksArticleSNForCurrentStock(LMBArticle article) {
        // The returned list is new, but its elements are the cached rows, so changing their qte
        // changes the cache.
        List<LMBStockArticleSN> result = new ArrayList<>();
        long idStock = getIdStock();
        for (LMBStockArticleSN sn : getStocksArticleSN(article)) {
            if (sn.idStock == idStock) {
                result.add(sn);
            }
        }
        return result;
    }

    private static LMBStockArticleSN findSerial(LMBArticle article, String serial, long idStock) {
        for (LMBStockArticleSN sn : getStocksArticleSN(article)) {
            // A match needs the same stock and the exact serial text. A row with a null serial
            // never matches.
            if (sn.idStock == idStock && sn.serial != null && sn.serial.equals(serial)) {
                return sn;
            }
        }
        return null;
    }

    public static synchronized BigDecimal getStockSerial(LMBArticle article, String serial, long idStock) {
        LMBStockArticleSN sn = findSerial(article, serial, idStock);
        return sn == null ? BigDecimal.ZERO : sn.qte;
    }

    /** Sets the quantity of a serial in a stock, in memory; the article writes it when saved. */
    public static synchronized void setStockSerial(LMBArticle article, String serial, long idStock, BigDecimal qte) {
        LMBStockArticleSN sn = findSerial(article, serial, idStock);
        if (sn == null) {
            // A missing serial gets a row with key -1 and is added to the cached list, so later
            // lookups find it. Calling purgeStocksSN before the article is saved drops these
            // in-memory quantities.
            sn = new LMBStockArticleSN(-1L, idStock, article.getKeyValue(), BigDecimal.ZERO, serial, article.getGestionSN());
            getStocksArticleSN(article).add(sn);
        }
        sn.qte = qte == null ? BigDecimal.ZERO : qte;
    }

    /** Forgets the serial rows kept for the article; they are read again from the database. */
    public static synchronized void purgeStocksSN(LMBArticle article) {
        // Only serial rows are dropped. Quantities by stock stay cached until clear.
        STOCKS_SN.remove(article.getKeyValue());
    }

    /** Forgets every row kept in memory. */
    public static synchronized void clear() {
        STOCKS.clear();
        STOCKS_SN.clear();
    }

    /** Quantity of an article in one stock (a row of stocks_articles). */
    public static class LMBStockArticle implements LMBExtraContent {
        /**
         * This is the rowid in stocks_articles, or -1 for a row built in memory.
         */
        public long rowId;
        public long idStock;
        public long idArticle;
        public BigDecimal qte;
        /**
         * The minimum quantity is held here and written as qte_min.
         */
        public BigDecimal qteMin;
        public String lib;

        public LMBStockArticle(long rowId, long idStock, long idArticle, BigDecimal qte, BigDecimal qteMin, String lib) {
            this.rowId = rowId;
            this.idStock = idStock;
            this.idArticle = idArticle;
            this.qte = qte == null ? BigDecimal.ZERO : qte;
            this.qteMin = qteMin == null ? BigDecimal.ZERO : qteMin;
            this.lib = lib == null ? "" : lib;
        }

        public String getLib() {
            return lib;
        }

        public BigDecimal getQte() {
            return qte;
        }

        public static ContentValues getContentValues(LMBStockArticle stock) {
            ContentValues values = new ContentValues();
            values.put("id_stock", stock.idStock);
            values.put("id_article", stock.idArticle);
            // Quantities are stored as plain text, so 1E+2 is written as "100". rowid and lib are
            // not put in the values.
            values.put("qte", stock.qte.toPlainString());
            values.put("qte_min", stock.qteMin.toPlainString());
            return values;
        }

        /**
         * The key of this row is exposed as SQLite's rowid and kept in rowId.
         */
        @Override
        public String getKeyName() {
            return "rowid";
        }

        @Override
        public void setKeyValue(long keyValue) {
            rowId = keyValue;
        }

        @Override
        public long getKeyValue() {
            return rowId;
        }
    }

    /** Quantity of one serial number of an article in one stock (a row of stocks_articles_sn). */
    public static class LMBStockArticleSN implements LMBExtraContent {
        /**
         * Holds the row_id read from stocks_articles_sn, and -1 for a serial created in memory.
         */
        public long idStockArticle;
        public long idStock;
        public long idArticle;
        public BigDecimal qte;
        public String serial;
        /**
         * This value is copied from the article when the row is built and is not part of
         * getContentValues.
         */
        public int gestionSN;

        public LMBStockArticleSN(long idStockArticle, long idStock, long idArticle, BigDecimal qte, String serial, int gestionSN) {
            this.idStockArticle = idStockArticle;
            this.idStock = idStock;
            this.idArticle = idArticle;
            this.qte = qte == null ? BigDecimal.ZERO : qte;
            this.serial = serial;
            this.gestionSN = gestionSN;
        }

        /** Same article, stock and serial as a serial of a sale line. */
        public boolean sameAs(LMBDocLineVente.VentesContenuSN sn, long idArticle) {
            // The article id is compared with the argument, not taken from the sale-line serial.
            // The stock and serial text must both match, and a null serial on this row never
            // matches.
            return sn != null && this.idArticle == idArticle && this.idStock == sn.idStock
                    && serial != null && serial.equals(sn.serial);
        }

        public static ContentValues getContentValues(LMBStockArticleSN sn) {
            ContentValues values = new ContentValues();
            // The values leave out rowid and gestionSN. qte is plain text, as in LMBStockArticle.
            values.put("qte", sn.qte.toPlainString());
            values.put("id_stock", sn.idStock);
            values.put("id_article", sn.idArticle);
            values.put("numero_serie", sn.serial);
            return values;
        }

        @Override
        public String getKeyName() {
            return "rowid";
        }

        @Override
        public void setKeyValue(long keyValue) {
            idStockArticle = keyValue;
        }

        @Override
        public long getKeyValue() {
            return idStockArticle;
        }
    }
}
