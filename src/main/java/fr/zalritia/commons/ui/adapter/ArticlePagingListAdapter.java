/*
 * Extends a paging list adapter for article rows. Each page of results gets its tariffs and
 * promotions loaded in the background before it goes to the parent adapter. When BETTER_PERFS is
 * on, the page's article ids are then queued on a CataloguePhotoLoader. The loader calls back with
 * photo file names, which are stored in articleAndFichier and trigger a redraw if a visible row is
 * concerned; tryRefresh later moves a name into its article.
 */
package fr.zalritia.commons.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;

import fr.zalritia.commons.ui.ArticleTarifPromoLoader;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class ArticlePagingListAdapter extends PagingListAdapter implements CataloguePhotoLoader.LoaderListener {

    protected HashMap<Long, String> articleAndFichier = new HashMap<>();
    private CataloguePhotoLoader cataloguePhotoLoader;
    /**
     * Static, so one switch shared by every instance; when false no photos are queued.
     */
    public static boolean BETTER_PERFS;

    protected Activity activity;

    /**
     * Creates no photo loader, so instances built with this constructor do no photo work.
     */
    public ArticlePagingListAdapter(Activity activity, AbsListView absListView, View noResult, String currentFilter, int pageSize, HashMap<String, Object> tarifPromo) {
        super(absListView, currentFilter, noResult, pageSize, tarifPromo);
        this.activity = activity;
    }

    public ArticlePagingListAdapter(Activity activity, AbsListView absListView, View noResult, String currentFilter, int pageSize) {
        super(absListView, currentFilter, noResult, pageSize);
        this.activity = activity;
        cataloguePhotoLoader = new CataloguePhotoLoader(this);
    }

    @Override
    protected void reset() {
        super.reset();
        if(cataloguePhotoLoader != null){
            cataloguePhotoLoader.clearQueue();
        }
    }


    /**
     * Runs on the adapter pool. The parent gets the page only once the tariff and promo loader
     * calls back, and it gets the values of that loader's id-keyed map.
     */
    @Override
    protected void onResult(final List<HashMap<String, Object>> result) {
        new AsyncLoader(new Runnable() {
            @Override
            public void run() {
                ArticleTarifPromoLoader.loadTarifAndPromo(result, activity, new ArticleTarifPromoLoader.ArticleLoaderListener() {
                    @Override
                    public void run(HashMap<Long, HashMap<String, Object>> map) {
                        ArticlePagingListAdapter.super.onResult(new ArrayList<HashMap<String, Object>>(map.values()));

                        if(BETTER_PERFS && cataloguePhotoLoader != null) {
                            List<Long> articles = new ArrayList<>();
                            articles.addAll(map.keySet());

                            cataloguePhotoLoader.queue(articles);
                        }
                    }
                });
            }
        }).executeOnExecutor(ADAPTER_POOL);
    }


    /**
     * Called from the loader's worker thread, so the redraw is posted to the UI thread. The scan
     * stops at the first visible row whose id is in this batch, giving at most one redraw per
     * batch.
     */
    @Override
    public void onFichierLoaded(HashMap<Long, String> articleAndFichier) {
        this.articleAndFichier.putAll(articleAndFichier);

        int first = absListView.getFirstVisiblePosition();
        int last = absListView.getLastVisiblePosition();
        for (int i = first; i <= last; i++) {
            HashMap<String, Object> dataMap = getItem(i);
            Long idArticle = GetterUtil.getLong(dataMap, "id_article");
            if(articleAndFichier.containsKey(idArticle)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
                break;
            }
        }
    }

    @Override
    public List<Long> getDisplayedArticles() {
        List<Long> displayed = new ArrayList<>();
        int first = absListView.getFirstVisiblePosition();
        int last = absListView.getLastVisiblePosition();
        for (int i = first; i <= last; i++) {
            HashMap<String, Object> dataMap = getItem(i);
            Long idArticle = GetterUtil.getLong(dataMap, "id_article");
            displayed.add(idArticle);
        }
        return displayed;
    }

    /**
     * Moves a pending file name into the article's "fichier" data and drops it from the map, so
     * each loaded name is applied once; returns false when none is pending.
     */
    protected boolean tryRefresh(LMBArticle article) {
        long idArticle = article.getKeyValue();
        if(articleAndFichier != null
            && articleAndFichier.containsKey(idArticle)){
            article.setData("fichier", articleAndFichier.get(idArticle));
            articleAndFichier.remove(idArticle);
            return true;
        }
        return false;
    }
}
