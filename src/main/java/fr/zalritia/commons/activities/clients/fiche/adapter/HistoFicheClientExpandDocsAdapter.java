/*
 * Extends the document rows with an unfoldable list of their articles. Each parent row is wrapped
 * in a vertical layout with a hidden container below it. The first long press fills that container
 * with one "quantity x label" text per standard line of the document. Every long press, the first
 * included, toggles the container. The title defaults to the tickets label.
 */
package fr.zalritia.commons.activities.clients.fiche.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMDocument;

/**
 * A client's documents whose rows also unfold the articles of the document (sales, orders).
 */
public abstract class HistoFicheClientExpandDocsAdapter<T extends LMDocument> extends HistoFicheClientDocumentsAdapter<T> {

    public HistoFicheClientExpandDocsAdapter(Activity activity, Client client, OnDataRefresh onDataRefresh) {
        super(activity, client, onDataRefresh);
    }

    public HistoFicheClientExpandDocsAdapter(Activity activity, Client client, OnDataRefresh onDataRefresh, OnListLoadedListener onListLoadedListener) {
        super(activity, client, onDataRefresh, onListLoadedListener);
    }

    /** Sales tickets are the default list of the family; other document lists name themselves. */
    @Override
    public String getTitle() {
        return activity.getString(R.string.histo_client_tickets);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        // The parent's row is built with the wrapper as its parent; convertView is passed on
        // although the parent never reuses it.
        row.addView(super.getView(position, convertView, row));
        final LinearLayout lines = new LinearLayout(activity);
        lines.setOrientation(LinearLayout.VERTICAL);
        lines.setVisibility(View.GONE);
        row.addView(lines);
        final T doc = models.get(position);
        // A long press is used because the parent's short tap already toggles the action line.
        row.getChildAt(0).setOnLongClickListener(v -> {
            // The lines are built only once per row view; later long presses just toggle them. A
            // document with no standard line leaves the container empty.
            if (lines.getChildCount() == 0) {
                for (Object o : doc.getContentList()) {
                    if (o instanceof LMBDocLineStandard) {
                        LMBDocLineStandard line = (LMBDocLineStandard) o;
                        TextView text = new TextView(activity);
                        // stripTrailingZeros with toPlainString shows 2.000 as "2", 1.50 as "1.5",
                        // and 10.0 as "10" instead of "1E+1".
                        text.setText(line.getQuantity().stripTrailingZeros().toPlainString() + " x " + line.getArticle().getLibelle());
                        lines.addView(text);
                    }
                }
            }
            lines.setVisibility(lines.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            // Returning true consumes the long press, so no click follows it.
            return true;
        });
        return row;
    }
}
