/*
 * Base of the per-document-type history lists of a client. The SQL table is found by instantiating
 * getDocClass reflectively. The where clause joins a date filter on date_saisie to the client's
 * id. selectModels loads the matching documents by entry date, newest first. Each row shows the
 * validation date, reference and amount including tax, and a tap toggles the row's action line,
 * binding its listeners each time it opens.
 */
package fr.zalritia.commons.activities.clients.fiche.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.clients.fiche.util.HistoActionsLines;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.query.DateFilter;

/**
 * A client's documents of one kind (getDocClass) in the period, read from the database: one row
 * each (date, reference, amount); a tap on a row shows what can be done with the document.
 */
public abstract class HistoFicheClientDocumentsAdapter<T extends LMDocument> extends HistoClientDatedAdapter<T> {

    public HistoFicheClientDocumentsAdapter(Activity activity, Client client, OnDataRefresh onDataRefresh) {
        super(activity, client, onDataRefresh);
    }

    public HistoFicheClientDocumentsAdapter(Activity activity, Client client, OnDataRefresh onDataRefresh, OnListLoadedListener onListLoadedListener) {
        super(activity, client, onDataRefresh, onListLoadedListener);
    }

    protected abstract Class<T> getDocClass();

    protected String getTable() {
        try {
            // getDocClass must have an accessible no-argument constructor. A reflection failure is
            // rethrown unchecked, so loading the list fails instead of showing it empty.
            return getDocClass().newInstance().getSQLTable();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The client's documents entered in the period. */
    protected String getWhereClause() {
        String table = getTable();
        // The filter covers from..to on the table's date_saisie column. The client key is appended
        // as a literal: with table t and key 12 the clause ends in "AND t.id_client = 12".
        return new DateFilter(table, "date_saisie", from, to, true).generateSqlitePart()
                + " AND " + table + ".id_client = " + client.getKeyValue();
    }

    @Override
    protected boolean selectModels(IModel<T> iModel) {
        // The sort column is left unqualified, while the where clause prefixes it with the table.
        iModel.onModel(UIFront.getListOf(new LMBSimpleSelect<>(getDocClass(), getWhereClause(), "date_saisie DESC")));
        return false;
    }

    @Override
    public String getHeaderType() {
        return getTitle();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(activity).inflate(R.layout.histo_line, parent, false);
        final T doc = models.get(position);
        ((TextView) view.findViewById(R.id.col_start)).setText(doc.getValidationDate() != null ? LMBDateFormatters.getDateFormatter().format(doc.getValidationDate()) : "");
        ((TextView) view.findViewById(R.id.col_left)).setText(doc.getReference());
        // This row type fills neither the middle-left nor the middle column.
        view.findViewById(R.id.col_mid_left).setVisibility(View.GONE);
        view.findViewById(R.id.col_mid).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.col_right)).setText(LMBPriceDisplay.getDisplayablePriceWithDevise(doc.getMontantTTC()));
        // The action line is part of the histo_line layout and stays hidden until the row is
        // tapped.
        final View actions = view.findViewById(R.id.histo_action_line);
        view.setOnClickListener(v -> {
            // A visible line is hidden, any other state opens it.
            boolean show = actions.getVisibility() != View.VISIBLE;
            actions.setVisibility(show ? View.VISIBLE : View.GONE);
            if (show) {
                // Listeners are bound only on opening, so they always act on this row's doc and
                // refresh the list through onDataRefresh.
                HistoActionsLines.initLineListeners(activity, actions, doc, onDataRefresh, -1);
            }
        });
        return view;
    }
}
