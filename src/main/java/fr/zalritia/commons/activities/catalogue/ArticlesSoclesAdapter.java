/*
 * Serves an in-memory list of ArticleSocle items page by page to an endless-scroll adapter. The
 * constructor hides the empty view, forwards each loaded page to the given result callback, and
 * starts loading at the end of construction. getNextPage cuts pages out of the list and caches
 * each slice by index, so asking for the same page again returns the same list.
 */
package fr.zalritia.commons.activities.catalogue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import fr.zalritia.commons.ui.adapter.UnlimitedAsyncBaseAdapter;
import fr.zalritia.commons.ui.adapter.UnlimitedBaseAdapter;
import fr.zalritia.core.model.articles.ArticleSocle;
import fr.zalritia.core.process.RechercheExterne;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ArticlesSoclesAdapter extends UnlimitedAsyncBaseAdapter<ArticleSocle> {

    private List<ArticleSocle> articles = new ArrayList<>();
    /**
     * Cache of the pages already cut, keyed by page index; it is never invalidated, so later
     * changes to articles are not reflected in cached pages.
     */
    private Map<Integer, List<ArticleSocle>> map = new HashMap<>();


    public ArticlesSoclesAdapter(AbsListView selfGridViewVariante, View emptyViewVariante,
                                 View progressContainerVariante, int nbParPage, List<ArticleSocle> articles,
                                 final RechercheExterne.Result resultInterface) {
        super(selfGridViewVariante, emptyViewVariante, progressContainerVariante, nbParPage);
        this.articles = articles;
        emptyViewVariante.setVisibility(View.GONE);
        setOnListLoadedListener(new UnlimitedBaseAdapter.onListLoadedListener() {
            @Override
            public void onListLoaded(int nb, List listLoaded) {
                resultInterface.run(listLoaded);
            }
        });
        // Loading starts only after articles and the listener are set, so the first page can be
        // cut and reported.
        getNextPage();
    }

    @Override
    abstract public View generateLine(ArticleSocle socleArticle, int position, View convertView, ViewGroup parent);

    @Override
    protected void getNextPage(int pageIndex) {
        if (!map.containsKey(pageIndex)) {
            List<ArticleSocle> liste = new ArrayList<>();
            // The slice covers pageSize items from pageSize * pageIndex. With pageSize 10,
            // pageIndex 2 and 25 articles, indices 20 to 29 are scanned and only 20 to 24 are
            // added. A page past the end yields an empty list.
            for (int i = pageSize * pageIndex; i < pageSize + pageSize * pageIndex; i++) {
                if (i < articles.size()) {
                    liste.add(articles.get(i));
                }
            }
            map.put(pageIndex, liste);
        }
        onResult(map.get(pageIndex));
    }
}
