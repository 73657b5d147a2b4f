/*
 * Feeds base articles into the home catalogue grid, letting the base adapter load them 30 at a
 * time. generateLine reuses each cell's view through a holder stored in its tag and hands it the
 * article, its position, the add source and the refresh listener.
 */
package fr.zalritia.rovercash.tablet.ui.activity.accueil;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import fr.zalritia.commons.activities.catalogue.ArticlesSoclesAdapter;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.core.model.articles.ArticleSocle;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.process.RechercheExterne;
import fr.zalritia.rovercash.R;

import java.util.List;

public class AccueilArticlesSoclesAdapter extends ArticlesSoclesAdapter {
    private Activity activity;
    private OnDataRefresh listener;
    private LMDocument.SourceAddArticle source;

    /**
     * The page size passed to the base adapter as its loading step.
     */
    private static final int NB_ITEMS_PER_LOADING = 30;

    public AccueilArticlesSoclesAdapter(Activity activity, GridView gridView, View footer, View header, List<ArticleSocle> datas, LMDocument.SourceAddArticle source, OnDataRefresh listener, RechercheExterne.Result resultInConnection) {
        super(gridView, footer, header, NB_ITEMS_PER_LOADING, datas, resultInConnection);
        this.activity = activity;
        this.listener = listener;
        this.source = source;
    }

    @Override
    public View generateLine(ArticleSocle articleSocle, int position, View view, ViewGroup parent) {
        // A new view is inflated only when none is recycled; otherwise its tag holds the holder.
        // idArticle and the data are rewritten on every call, so a reused cell never keeps the
        // previous article.
        ArticleAccueilVignetteHolder holder;
        if(view == null){
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.object_catalogue_navigation_barre_categ, parent, false);
            holder = new ArticleAccueilVignetteHolder(view, listener);
            view.setTag(holder);
        }else {
            holder = (ArticleAccueilVignetteHolder) view.getTag();
        }
        holder.idArticle = articleSocle.getKeyValue();
        holder.loadDatasFor(activity, source, articleSocle, position);
        return view;
    }
}
