/*
 * Runs as an AsyncTask. The listener is told on start, then doInBackground picks one loader by
 * search type. Each loader builds a SELECT on the document's table with the shared period,
 * reference and seller filter from whereDocs and maps the rows into HistoLine, and loadResume then
 * adds the totals. Document and payment rows also feed sumByDay, which getSumTTCOfDay reads
 * afterwards. onPostExecute hands the rows, and then the summary, to the listener.
 */
package fr.zalritia.commons.activities.historique;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Pair;

import fr.zalritia.commons.R;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the history rows of a period for one kind of document (sales, orders, delivery notes):
 * the documents themselves, the articles sold, the payments or the tax per day, filtered by
 * reference and seller; then a summary of amounts (total, total per payment mode).
 */
public class HistoQueryManager extends AsyncTask<Void, Integer, List<HistoLine>> {

    /**
     * Each type holds the string resource of its label; getName resolves it with the given
     * context.
     */
    public enum SearchType {
        TICKETS(R.string.histo_tickets), ARTICLES(R.string.histo_articles), REGLEMENTS(R.string.histo_reglements), TVA(R.string.histo_tva), COMMANDES(R.string.histo_commandes);

        private final int libResId;

        SearchType(int libResId) {
            this.libResId = libResId;
        }

        public String getName(android.content.Context context) {
            return context.getString(libResId);
        }
    }

    public interface OnQueryManagerListener {
        void onPreExecute();

        void onListLoaded(List<HistoLine> lines);

        void onResumeLoaded(List<Pair<String, BigDecimal>> resume);

        void onProgress(int value, int max);
    }

    private final Activity activity;
    private final SearchType searchType;
    private final LMDocument document;
    private final Date from;
    private final Date to;
    private final String refDoc;
    /**
     * Seller id; zero or less means no seller filter.
     */
    private final long vendeur;
    private final OnQueryManagerListener listener;
    /**
     * Running total per day, keyed by the date formatter's text of each dated row, filled during
     * loading.
     */
    private final Map<String, BigDecimal> sumByDay = new HashMap<>();
    /**
     * Summary pairs, replaced by loadResume and handed to onResumeLoaded.
     */
    private List<Pair<String, BigDecimal>> resume = new ArrayList<>();

    public HistoQueryManager(Activity activity, SearchType searchType, LMDocument document, Date from, Date to, String refDoc, long vendeur, OnQueryManagerListener listener) {
        this.activity = activity;
        // A null type falls back to TICKETS, which loads documents.
        this.searchType = searchType == null ? SearchType.TICKETS : searchType;
        this.document = document;
        this.from = from;
        this.to = to;
        // A null reference becomes empty, which whereDocs reads as no reference filter;
        // surrounding spaces are dropped.
        this.refDoc = refDoc == null ? "" : refDoc.trim();
        this.vendeur = vendeur;
        this.listener = listener;
    }

    /** Total of the rows of the day of the date. */
    public BigDecimal getSumTTCOfDay(Date date) {
        if (date == null) {
            return BigDecimal.ZERO;
        }
        // Uses the same formatter as addToDay's key, so any time within a day maps to that day's
        // total; a day with no rows gives zero.
        BigDecimal sum = sumByDay.get(LMBDateFormatters.getDateFormatter().format(date));
        return sum == null ? BigDecimal.ZERO : sum;
    }

    private String table() {
        return document.getSQLTable();
    }

    private String refColumn() {
        // Any table other than sales or orders is read as delivery notes.
        switch (table()) {
            case "ventes":
                return "ref_ticket";
            case "commandes":
                return "ref_commande";
            default:
                return "ref_blc";
        }
    }

    /** Orders are dated by their entry: they are validated only when handed over. */
    private String dateColumn() {
        return searchType == SearchType.COMMANDES ? "date_saisie" : "date_validation";
    }

    /** The documents of the period, their reference and seller as asked; args gets their values. */
    private String whereDocs(String alias, List<String> args) {
        SimpleDateFormat request = LMBDateFormatters.getFormatterForRequest();
        // Dates are bound as parameters formatted by the request formatter; BETWEEN includes both
        // bounds.
        String where = " WHERE " + alias + dateColumn() + " BETWEEN ? AND ?";
        args.add(request.format(from));
        args.add(request.format(to));
        if (!refDoc.isEmpty()) {
            where += " AND " + alias + refColumn() + " LIKE ?";
            // Wildcards on both sides: a search for 12 matches any reference containing 12.
            args.add("%" + refDoc + "%");
        }
        if (vendeur > 0) {
            where += " AND " + alias + "id_vendeur = ?";
            // The id is bound as text, since args holds only Strings.
            args.add(String.valueOf(vendeur));
        }
        return where;
    }

    @Override
    protected void onPreExecute() {
        listener.onPreExecute();
    }

    @Override
    protected List<HistoLine> doInBackground(Void... voids) {
        List<HistoLine> lines;
        // TICKETS and COMMANDES both go to loadDocuments; COMMANDES differs only in its date
        // column and the paid amount shown.
        switch (searchType) {
            case ARTICLES:
                lines = loadArticles();
                break;
            case REGLEMENTS:
                lines = loadReglements();
                break;
            case TVA:
                lines = loadTva();
                break;
            default:
                lines = loadDocuments();
                break;
        }
        // The summary is built on the same background thread after the rows, whatever the search
        // type.
        loadResume();
        return lines;
    }

    private List<HistoLine> loadDocuments() {
        List<String> args = new ArrayList<>();
        // The LEFT JOIN keeps documents with no matching seller row; rows come newest first.
        String sql = "SELECT d." + document.getKeyName() + " AS id_doc, d." + refColumn() + " AS ref, d." + dateColumn() + " AS date_doc, d.nom_client, d.montant_ttc, d.montant_reglements, v.nom_complet AS vendeur FROM " + table() + " d"
                + " LEFT JOIN vendeurs v ON v.id_vendeur = d.id_vendeur" + whereDocs("d.", args) + " ORDER BY date_doc DESC";
        List<HistoLine> lines = new ArrayList<>();
        List<HashMap<String, Object>> rows = QueryExecutor.rawSelect(sql, args.toArray(new String[0]));
        for (int i = 0; i < rows.size(); i++) {
            HashMap<String, Object> row = rows.get(i);
            // dated parses the date into date, day and time; an unreadable date leaves date null.
            HistoLine line = dated(GetterUtil.getString(row.get("date_doc")));
            line.idDoc = GetterUtil.getLong(row.get("id_doc"));
            if (searchType == SearchType.COMMANDES) { // what the customer has paid on the order
                line.mid = price(GetterUtil.getBigDecimal(row.get("montant_reglements")));
            }
            line.doc = document;
            // The time is put before the reference here; the adapter strips it again because it
            // shows the time in its own column.
            line.leftTxt = line.time + " " + GetterUtil.getString(row.get("ref"));
            line.midLeftTxt = GetterUtil.getString(row.get("nom_client"));
            line.midRightTxt = GetterUtil.getString(row.get("vendeur"));
            line.montant = GetterUtil.getBigDecimal(row.get("montant_ttc"));
            line.rightTxt = price(line.montant);
            // Only dated rows count toward the day totals.
            addToDay(line);
            lines.add(line);
            // Reports rows done out of the total, for example 3 of 10 after the third row.
            publishProgress(i + 1, rows.size());
        }
        return lines;
    }

    private List<HistoLine> loadArticles() {
        List<String> args = new ArrayList<>();
        String contenu = table() + "_contenu";
        // Groups the contents of matching documents by article, summing quantity and amount,
        // largest amount first.
        String sql = "SELECT c.lib, c.ref_lmb_article, SUM(c.qte) AS qte, SUM(c.montant_ttc) AS montant FROM " + contenu + " c JOIN " + table() + " d ON d." + document.getKeyName() + " = c." + document.getKeyName()
                + whereDocs("d.", args) + " GROUP BY c.id_article, c.lib ORDER BY montant DESC";
        List<HistoLine> lines = new ArrayList<>();
        for (HashMap<String, Object> row : QueryExecutor.rawSelect(sql, args.toArray(new String[0]))) {
            HistoLine line = new HistoLine();
            line.leftTxt = GetterUtil.getString(row.get("lib"));
            line.midLeftTxt = GetterUtil.getString(row.get("ref_lmb_article"));
            // Quantities show without trailing zeros: 2.500 becomes 2.5, and 3.000 becomes 3.
            line.midRightTxt = GetterUtil.getBigDecimal(row.get("qte")).stripTrailingZeros().toPlainString();
            line.montant = GetterUtil.getBigDecimal(row.get("montant"));
            line.rightTxt = price(line.montant);
            lines.add(line);
        }
        return lines;
    }

    private List<HistoLine> loadReglements() {
        List<String> args = new ArrayList<>();
        // One row per payment of the matching documents, newest payment first; the filter applies
        // to the document's date, not the payment's.
        String sql = "SELECT r.date_reglement, r.lib, r.montant, d." + document.getKeyName() + " AS id_doc, d." + refColumn() + " AS ref FROM reglements r JOIN " + table() + " d ON d." + document.getKeyName() + " = r.id_doc"
                + whereDocs("d.", args) + " ORDER BY r.date_reglement DESC";
        List<HistoLine> lines = new ArrayList<>();
        for (HashMap<String, Object> row : QueryExecutor.rawSelect(sql, args.toArray(new String[0]))) {
            HistoLine line = dated(GetterUtil.getString(row.get("date_reglement")));
            line.idDoc = GetterUtil.getLong(row.get("id_doc"));
            line.doc = document;
            line.leftTxt = line.time;
            line.midLeftTxt = GetterUtil.getString(row.get("ref"));
            line.midRightTxt = GetterUtil.getString(row.get("lib"));
            line.montant = GetterUtil.getBigDecimal(row.get("montant"));
            line.rightTxt = price(line.montant);
            addToDay(line);
            lines.add(line);
        }
        return lines;
    }

    /** One row per day: amount before tax and amount of tax. */
    private List<HistoLine> loadTva() {
        List<String> args = new ArrayList<>();
        // Groups by the first ten characters of date_validation as the day key, newest first.
        String sql = "SELECT substr(d.date_validation, 1, 10) AS jour, SUM(d.montant_ht) AS ht, SUM(d.montant_ttc) AS ttc FROM " + table() + " d" + whereDocs("d.", args) + " GROUP BY jour ORDER BY jour DESC";
        List<HistoLine> lines = new ArrayList<>();
        for (HashMap<String, Object> row : QueryExecutor.rawSelect(sql, args.toArray(new String[0]))) {
            HistoLine line = new HistoLine();
            BigDecimal ht = GetterUtil.getBigDecimal(row.get("ht"));
            BigDecimal ttc = GetterUtil.getBigDecimal(row.get("ttc"));
            line.leftTxt = GetterUtil.getString(row.get("jour"));
            line.midRightTxt = price(ht);
            // Tax is derived as TTC minus HT: 120 TTC and 100 HT give 20.
            line.montant = ttc.subtract(ht);
            line.rightTxt = price(line.montant);
            lines.add(line);
        }
        return lines;
    }

    private void loadResume() {
        List<String> args = new ArrayList<>();
        // An aggregate without GROUP BY returns one row even when nothing matches, so get(0) is
        // present and the sum is then null.
        HashMap<String, Object> totals = QueryExecutor.rawSelect("SELECT SUM(d.montant_ttc) AS ttc FROM " + table() + " d" + whereDocs("d.", args), args.toArray(new String[0])).get(0);
        List<Pair<String, BigDecimal>> lines = new ArrayList<>();
        lines.add(new Pair<>(activity.getString(R.string.histo_total_ttc), GetterUtil.getBigDecimal(totals.get("ttc"))));
        // Emptied because whereDocs appends its values again for the second query.
        args.clear();
        // LinkedHashMap keeps the alphabetical order of payment labels from the query.
        Map<String, BigDecimal> byMode = new LinkedHashMap<>();
        for (HashMap<String, Object> row : QueryExecutor.rawSelect("SELECT r.lib, SUM(r.montant) AS montant FROM reglements r JOIN " + table() + " d ON d." + document.getKeyName() + " = r.id_doc"
                + whereDocs("d.", args) + " GROUP BY r.lib ORDER BY r.lib", args.toArray(new String[0]))) {
            byMode.put(GetterUtil.getString(row.get("lib")), GetterUtil.getBigDecimal(row.get("montant")));
        }
        for (Map.Entry<String, BigDecimal> entry : byMode.entrySet()) {
            lines.add(new Pair<>(entry.getKey(), entry.getValue()));
        }
        resume = lines;
    }

    private HistoLine dated(String dateRequest) {
        HistoLine line = new HistoLine();
        try {
            line.date = LMBDateFormatters.getFormatterForRequest().parse(dateRequest);
            line.day = LMBDateFormatters.getDateFormatter().format(line.date);
            line.time = LMBDateFormatters.getTimeFormatter().format(line.date);
        } catch (ParseException | NullPointerException e) {
            line.date = null;
        }
        return line;
    }

    private void addToDay(HistoLine line) {
        if (line.date != null) {
            BigDecimal sum = sumByDay.get(line.day);
            // Adds the row's amount to its day, starting from zero: rows of 10 and 5 on the same
            // day give 15.
            sumByDay.put(line.day, (sum == null ? BigDecimal.ZERO : sum).add(line.montant));
        }
    }

    private static String price(BigDecimal montant) {
        // The amount is converted for showing in the current currency before it is formatted.
        return LMBPriceDisplay.getDisplayablePriceWithDevise(DeviseHolder.convertAmtForShowing(montant));
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // values[0] is rows done and values[1] the total, as published by loadDocuments only.
        listener.onProgress(values[0], values[1]);
    }

    @Override
    protected void onPostExecute(List<HistoLine> lines) {
        // Rows are delivered first, then the summary built in the background.
        listener.onListLoaded(lines);
        listener.onResumeLoaded(resume);
    }
}
