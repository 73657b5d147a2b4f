/*
 * Feeds the home screen's article grid from a paged article query that loads 50 rows at a time,
 * and turns each row into a tile bound through a reusable holder. The sale source and refresh
 * listener are kept here and handed to every tile, so a tile's clicks can add the article to the
 * cart and notify the screen.
 */
package fr.zalritia.rovercash.tablet.ui.activity.accueil;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.commons.ui.ArticleTarifPromoLoader;
import fr.zalritia.commons.ui.adapter.ArticlePagingListAdapter;
import fr.zalritia.core.logger.Log_Kpi;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.rovercash.R;

import java.util.HashMap;

public class AccueilVignettesAdapter extends ArticlePagingListAdapter {

    private static final int NB_ITEMS_PER_LOADING = 50;
    private LMDocument.SourceAddArticle source;
    private OnDataRefresh listener;

    public AccueilVignettesAdapter(Activity activity, GridView gridView, View txtEmpty, LMDocument.SourceAddArticle source, String filterSearchArts, OnDataRefresh listener) {
        super(activity, gridView, txtEmpty, filterSearchArts, NB_ITEMS_PER_LOADING);
        this.listener = listener;
        this.source = source;
        // Called last, so that the source and the listener are already set when the first rows are
        // bound.
        getNextPage();
    }

    /**
     * Restarts the paged query with the new filter, then replaces the source that tiles bound from
     * now on pass to the cart.
     */
    public void refreshRequest(LMDocument.SourceAddArticle source, String filterSearchArts) {
        super.refreshRequest(filterSearchArts);
        this.source = source;
    }



    @Override
    public View generateLine(HashMap<String, Object> datas, int position, View convertView, ViewGroup parent) {
        ArticleAccueilVignetteHolder holder;
        // A tile and its holder are inflated only when the grid offers no recycled view; a
        // recycled view carries its holder in its tag.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.object_catalogue_navigation_barre_categ, parent, false);
            holder = new ArticleAccueilVignetteHolder(convertView, listener);
            convertView.setTag(holder);
        } else {
            holder = (ArticleAccueilVignetteHolder) convertView.getTag();
        }

        LMBArticle mArticle = ArticleTarifPromoLoader.loadArticle(datas);

        tryRefresh(mArticle);

        // The holder is rebound on every call because recycled tiles keep the data of the article
        // they showed before.
        holder.loadDatasFor(activity, source, mArticle, position);

        return convertView;
    }


    @Override
    protected Log_Kpi.KpiMetrics getKpiMetrics() {
        return Log_Kpi.KpiMetrics.RECHERCHE_ARTICLE_ACCUEIL;
    }
}
