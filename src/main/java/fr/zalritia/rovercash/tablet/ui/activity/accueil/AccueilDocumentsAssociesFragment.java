/*
 * Lists the documents linked to the basket's current document in a scrolling column. Each line
 * shows the reference, status and total with currency, and a touch opens that document's ticket in
 * the print popup. The close button sends 213 so the host returns to the basket.
 */
package fr.zalritia.rovercash.tablet.ui.activity.accueil;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import fr.zalritia.commons.graphics.LMBRefreshData;
import fr.zalritia.commons.graphics.LMBRefreshFragments;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.commons.popup.print.PrintTicketPopupActivity;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.model.document.LMBAbstractDocument;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.rovercash.R;

/**
 * The documents linked to the basket's document (a quote's sales and orders...): one line each
 * with its reference, status and total; touching a line shows its ticket.
 */
public class AccueilDocumentsAssociesFragment extends LMBRefreshFragments {

    public AccueilDocumentsAssociesFragment(Activity activity, ViewGroup container, OnDataRefresh onDataRefresh) {
        super(activity, container, 1, onDataRefresh);
    }

    @Override
    public Integer getIdFragment() {
        return DOCUMENTS_ASSOCIES_FRAGMENT_ID;
    }

    @Override
    public View initView() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(activity);
        title.setText(R.string.documents_associes);
        layout.addView(title);
        // If there is no current document, or it is not an LMBAbstractDocument, only the title and
        // the close button are shown.
        LMDocument doc = DocHolder.getInstance().getCurrentDoc();
        if (doc instanceof LMBAbstractDocument) {
            for (Object o : ((LMBAbstractDocument<?>) doc).getAllRelatedDocs()) {
                // Only related entries that are LMDocument get a line; any other entry is skipped.
                if (!(o instanceof LMDocument)) continue;
                // Kept final so each line's click lambda captures its own document.
                final LMDocument related = (LMDocument) o;
                TextView line = new TextView(activity);
                // Parts are separated by two spaces, for example reference, status, then total
                // with currency.
                line.setText(related.getNiceId() + "  " + related.getDisplayableStatut(activity) + "  " + LMBPriceDisplay.getDisplayablePriceWithDevise(related.getMontantTTC()));
                line.setOnClickListener(v -> PrintTicketPopupActivity.open(activity, related));
                layout.addView(line);
            }
        }
        Button fermer = new Button(activity);
        fermer.setText(R.string.fermer);
        fermer.setOnClickListener(v -> onDataRefresh.onDataRefresh(new LMBRefreshData(213)));
        layout.addView(fermer);
        // A ScrollView holds a single child, so every line sits in the inner layout and any number
        // of linked documents can scroll.
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(layout);
        return scroll;
    }
}
