/*
 * Runs off the UI thread to turn a scanned or typed code into a line of the current inventory.
 * doInBackground looks the code up in the articles table, first in the three barcode columns and
 * then in reference1, and records in isBarCode which lookup ran. It then finds the article's line
 * in the current inventory and adds one through addInventaireLine when there is none. The listener
 * gets onPreExecute before the search and onSearchEnded afterwards, with the inventory, the line
 * (null when nothing matched or no inventory is current) and the flag.
 */
package fr.zalritia.commons.activities.inventaire;

import android.os.AsyncTask;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.holder.CurrentInventaireHolder;
import fr.zalritia.core.model.inventaire.LMBInventaire;
import fr.zalritia.core.model.inventaire.LMBInventaireLine;
import fr.zalritia.core.utils.GetterUtil;

import java.util.HashMap;
import java.util.List;

/**
 * Finds the article of a scanned code (its barcodes first, then its reference) and its line in
 * the current inventory, adding the line when the article is not counted yet.
 */
public class InventaireBarCodeQueryExecutor extends AsyncTask<Void, Void, LMBInventaireLine> {

    public interface OnBarCodeResearsh {
        void onSearchEnded(LMBInventaire inventaire, LMBInventaireLine inventaireLine, boolean isBarCode);

        void onPreExecute();
    }

    private final String reference;
    private final OnBarCodeResearsh listener;
    private LMBInventaire inventaire;
    /**
     * Becomes false as soon as the barcode query finds nothing, even when the reference lookup
     * then fails too.
     */
    private boolean isBarCode = true;

    public InventaireBarCodeQueryExecutor(String reference, OnBarCodeResearsh listener) {
        // A null code becomes the empty string and spaces are trimmed, so the queries always bind
        // a non-null value: " 123 " is searched as "123".
        this.reference = reference == null ? "" : reference.trim();
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onPreExecute();
    }

    @Override
    protected LMBInventaireLine doInBackground(Void... voids) {
        // Read on the background thread and kept in a field so that onPostExecute can hand the
        // same inventory to the listener.
        inventaire = CurrentInventaireHolder.getInstance().getCurrentInventaire();
        List<HashMap<String, Object>> rows = QueryExecutor.rawSelect("SELECT id_article FROM articles WHERE code_barre1 = ? OR code_barre2 = ? OR code_barre_lmb = ? LIMIT 1", new String[]{reference, reference, reference});
        // The lookup falls back to reference1 only when no barcode matched, so a code that is one
        // article's barcode and another's reference resolves to the barcode article. LIMIT 1 keeps
        // a single article when several share the code.
        if (rows.isEmpty()) {
            isBarCode = false;
            rows = QueryExecutor.rawSelect("SELECT id_article FROM articles WHERE reference1 = ? LIMIT 1", new String[]{reference});
        }
        // This check comes after both queries, so isBarCode is already set even when no inventory
        // is current.
        if (rows.isEmpty() || inventaire == null) {
            return null;
        }
        long idArticle = GetterUtil.getLong(rows.get(0).get("id_article"));
        LMBInventaireLine line = find(idArticle);
        if (line == null) {
            // After the add, the inventory is scanned again so that the returned line is the
            // object the inventory holds; if it still is not found, null is returned.
            inventaire.addInventaireLine(idArticle, 0L);
            line = find(idArticle);
        }
        return line;
    }

    private LMBInventaireLine find(long idArticle) {
        // Linear scan comparing article key values; lines with no article are skipped.
        for (Object o : inventaire.getInvLines()) {
            LMBInventaireLine line = (LMBInventaireLine) o;
            if (line.getArticle() != null && line.getArticle().getKeyValue() == idArticle) {
                return line;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(LMBInventaireLine line) {
        listener.onSearchEnded(inventaire, line, isBarCode);
    }
}
