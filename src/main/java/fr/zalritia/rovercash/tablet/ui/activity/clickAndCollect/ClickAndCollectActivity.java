/*
 * Lists the customer orders (LMBCommande) as tiles, three per row, with a "no document" message
 * laid over the grid. The grid and the message are stacked in a FrameLayout. DocVignetteAdapter is
 * given both views and loads and shows the orders.
 */
package fr.zalritia.rovercash.tablet.ui.activity.clickAndCollect;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.LMBTabletActivity;
import fr.zalritia.rovercash.tablet.ui.activity.clickAndCollect.adapter.DocVignetteAdapter;

/**
 * The documents before sale (customer orders) as tiles to manage, print or resend.
 */
public class ClickAndCollectActivity extends LMBTabletActivity {

    @Override
    public String getPageTitle() {
        return String.valueOf(R.string.menu_histo_commandes);
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        FrameLayout layout = new FrameLayout(this);
        GridView grid = new GridView(this);
        // Three tiles per row.
        grid.setNumColumns(3);
        TextView empty = new TextView(this);
        empty.setText(R.string.aucun_document);
        // Hidden at first; the adapter receives this view so it can show the message when there is
        // nothing to list.
        empty.setVisibility(View.GONE);
        layout.addView(grid);
        layout.addView(empty);
        // The adapter gets the grid, the document class to list and the empty view; the null
        // argument passes no further value.
        grid.setAdapter(new DocVignetteAdapter(this, grid, LMBCommande.class, null, empty));
        return layout;
    }
}
