/*
 * Adapter for the home tiles of back-office articles matching the entered value. The asynchronous
 * base adapter asks for pages as the list needs them, and each request goes to RechercheExterne,
 * whose result is fed back through onResult. Every loaded page is also passed to the caller's
 * result, and each tile is drawn by an ArticleAccueilVignetteHolder.
 */
package fr.zalritia.rovercash.tablet.ui.activity.accueil;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.commons.ui.adapter.UnlimitedAsyncBaseAdapter;
import fr.zalritia.commons.ui.adapter.UnlimitedBaseAdapter;
import fr.zalritia.core.model.articles.ArticleExterne;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.process.RechercheExterne;
import fr.zalritia.rovercash.R;

import java.util.List;

/**
 * Home tiles of the articles found in the back office for the entered value, loaded page by page;
 * each page found is handed to the result.
 */
public class AccueilArticlesExternesAdapter extends UnlimitedAsyncBaseAdapter<ArticleExterne> {

    /**
     * Given to the base adapter as the page size for each load.
     */
    private static final int NB_ITEMS_PER_LOADING = 30;

    private final Activity activity;
    private final OnDataRefresh listener;
    private final LMDocument.SourceAddArticle source;

    public AccueilArticlesExternesAdapter(Activity activity, AbsListView listView, View noResult, View loadingView, LMDocument.SourceAddArticle source, OnDataRefresh listener, final RechercheExterne.Result result) {
        super(listView, noResult, loadingView, NB_ITEMS_PER_LOADING);
        this.activity = activity;
        this.listener = listener;
        this.source = source;
        // The listener is registered before the first request so the first page also reaches
        // result.
        setOnListLoadedListener(new UnlimitedBaseAdapter.onListLoadedListener() {
            @Override
            public void onListLoaded(int nb, List listLoaded) {
                result.run(listLoaded);
            }
        });
        // The first page is requested last, after every field is set, because the rows that come
        // back need activity, source and listener.
        getNextPage();
    }

    @Override
    protected void getNextPage(int pageIndex) {
        // The adapter counts pages from 0 and the search from 1. For example, pageIndex 0 asks for
        // search page 1 with the inherited pageSize. The source goes through
        // SourceAddArticle.nonNull before its entered value is read.
        RechercheExterne.getArticleExterne(LMDocument.SourceAddArticle.nonNull(source).getValeurSaisie(), pageIndex + 1, pageSize, this::onResult, null);
    }

    @Override
    public View generateLine(ArticleExterne article, int position, View view, ViewGroup parent) {
        ArticleAccueilVignetteHolder holder;
        // A recycled row keeps its holder in the view tag; only a new row is inflated and given a
        // holder.
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.object_catalogue_navigation_barre_categ, parent, false);
            holder = new ArticleAccueilVignetteHolder(view, listener);
            view.setTag(holder);
        } else {
            holder = (ArticleAccueilVignetteHolder) view.getTag();
        }
        // The id and the data are set on every call, because a recycled holder still carries the
        // previous article.
        holder.idArticle = article.getKeyValue();
        holder.loadDatasFor(activity, source, article, position);
        return view;
    }
}
