/*
 * Shows the catalogue: every article sorted by label, in a RecyclerView whose lines come from
 * ArticleCatalogueLineHolder, with a basket summary above it. getContentLayout builds the views
 * and an adapter that reads the shared articles list. onResume reloads that list from the
 * database, refreshes the adapter and rewrites the summary, so the screen reflects stock and
 * basket changes each time it comes back. onResume relies on getContentLayout having set list and
 * resumePanier first.
 */
package fr.zalritia.rovercash.tablet.ui.activity.catalogue;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.RCDocHolder;
import fr.zalritia.rovercash.tablet.ui.activity.LMBTabletActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The catalogue on tablet: the articles by label, one line each with its prices and stock, and
 * the button that adds it to the basket; the basket's summary stays at the top.
 */
public class CatalogueActivity extends LMBTabletActivity {

    /**
     * Backing list of the adapter; it is cleared and refilled in place so the adapter keeps
     * pointing at the same list.
     */
    private final List<LMBArticle> articles = new ArrayList<>();
    private RecyclerView list;
    private TextView resumePanier;

    @Override
    public String getPageTitle() {
        return getString(R.string.catalog);
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        View layout = inflater.inflate(R.layout.rc_catalogue_activity, container, false);
        resumePanier = layout.findViewById(R.id.catalogue_txt_articles_panier);
        list = layout.findViewById(R.id.catalogue_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // Anonymous adapter over articles: its count is the list's size, and each line is bound to
        // the article at its position.
        list.setAdapter(new RecyclerView.Adapter<ArticleCatalogueLineHolder>() {
            @NonNull
            @Override
            public ArticleCatalogueLineHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new ArticleCatalogueLineHolder(getLayoutInflater().inflate(R.layout.rc_catalogue_line, parent, false));
            }

            @Override
            public void onBindViewHolder(@NonNull ArticleCatalogueLineHolder holder, int position) {
                // The position is passed along with the article and the activity, so the line can
                // act on this screen.
                holder.loadDatasFor(CatalogueActivity.this, articles.get(position), position);
            }

            @Override
            public int getItemCount() {
                return articles.size();
            }
        });
        return layout;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before reloading so that a resume does not duplicate the articles; with no
        // article in the database the list simply stays empty.
        articles.clear();
        // No filter (null condition) and an order of "lib ASC", so every article is loaded, sorted
        // by label.
        articles.addAll(UIFront.getListOf(new LMBSimpleSelect(LMBArticle.class, (String) null, "lib ASC")));
        list.getAdapter().notifyDataSetChanged();
        // The summary comes from the shared document holder, so it shows the current basket and
        // not only what was added from this screen.
        resumePanier.setText(RCDocHolder.getInstance().getResumePanier(this));
    }
}
