/*
 * Fills the shared phone history with rows from the local database. The selector chooses between
 * validated sales and payments, and both are bounded by the chosen period and sorted newest first.
 * The query runs on a worker thread, and the rows are then handed to displayResults.
 */
package fr.zalritia.rovercash.smartphone.ui.activity;

import java.text.SimpleDateFormat;
import java.util.List;

import fr.zalritia.commons.activities.phone.PHistorique;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.LMBReglements;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.tpe.utils.Utils;

/**
 * Phone history: the validated sales ("tickets") or the payments ("mouvements") of the chosen
 * period, newest first, with the barcode scan.
 */
public class RCPHistorique extends PHistorique {

    @Override
    protected boolean showScan() {
        return true;
    }

    @Override
    protected boolean showSelector() {
        return true;
    }

    @Override
    protected void initHistoView() {
        // The loading view is shown before the worker starts, so it stays visible while the query
        // runs.
        loading.setVisibility(android.view.View.VISIBLE);
        // The selector is read here, on the calling thread, so the worker keeps the choice made at
        // the moment of the call even if the selector changes meanwhile.
        final boolean tickets = selectorTicket.isSelected();
        SimpleDateFormat sql = LMBDateFormatters.getFormatterForRequest();
        // Both bounds use the request formatter and are bound to the two ? placeholders, so SQL
        // BETWEEN includes the exact start and end instants.
        final String[] args = {sql.format(from), sql.format(to)};
        Utils.ThreadUtils.createAndStart(RCPHistorique.class, "initHistoView", new Runnable() {
            @Override
            public void run() {
                List<LMBMetaModel> results = tickets
                        ? UIFront.getListOf(LMBVente.class, QueryExecutor.rawSelect("SELECT * FROM " + LMBVente.SQL_TABLE + " WHERE date_validation BETWEEN ? AND ? ORDER BY date_validation DESC", args), true)
                        : UIFront.getListOf(LMBReglements.class, QueryExecutor.rawSelect("SELECT * FROM " + LMBReglements.SQL_TABLE + " WHERE date_reglement BETWEEN ? AND ? ORDER BY date_reglement DESC", args), true);
                displayResults(results);
            }
        });
    }
}
