/*
 * Loads photo file names for queued article ids in the background and hands them to a
 * LoaderListener. queue adds ids and starts a LoadingProcess unless one is active. That task takes
 * batches under the object's lock, preferring ids the listener reports as visible, queries the
 * database outside the lock and then drops the batch from the queue. Ids with no photo of their
 * own are retried through their declinaison group, ten at a time.
 */
package fr.zalritia.commons.ui.adapter;

import android.os.AsyncTask;

import fr.zalritia.core.ThreadPoolsManager;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public class CataloguePhotoLoader {

    protected static final ThreadPoolExecutor PHOTOS_LOADER_POOL = new ThreadPoolsManager.RCThreadPoolExecutor("PHOTOS_LOADER_POOL", 1, 10, 10);

    private static final int PAGINATION = 10;

    private boolean loading = false;
    private List<Long> queue = new ArrayList<>();
    private LoaderListener listener;

    public CataloguePhotoLoader(LoaderListener listener) {
        this.listener = listener;
    }

    /**
     * Also drops the pending tasks of the pool, which all loaders share.
     */
    public synchronized void clearQueue() {
        queue = new ArrayList<>();
        PHOTOS_LOADER_POOL.getQueue().clear();
    }

    public synchronized void queue(List<Long> list) {
        queue.addAll(list);
        start();
    }

    /**
     * Called only with the lock held; the flag keeps a second task from starting while one is
     * active.
     */
    private void start() {
        if (!loading) {
            loading = true;
            new LoadingProcess().executeOnExecutor(PHOTOS_LOADER_POOL);
        }
    }

    /**
     * Caller holds the lock. With queue [1, 2, 3, 4], visible [3, 5] gives [3] and visible [5]
     * gives the whole queue. A non-empty queue thus never yields an empty batch.
     */
    private List<Long> selectArticlesToLoad() {
        List<Long> displayedArticles = listener.getDisplayedArticles();

        List<Long> toLoad = new ArrayList<>();
        for (Long idArticle : displayedArticles) {
            if (!queue.contains(idArticle))
                continue;
            toLoad.add(idArticle);
        }
        if (toLoad.isEmpty()) {
            toLoad = new ArrayList<>();
            toLoad.addAll(queue);
        }

        return toLoad;
    }

    private void loadArticlesPhotos(List<Long> toLoad) {
        // List.toString turns [1, 2, 3] into "(1, 2, 3)" for the IN clause.
        String idsListString = toLoad.toString().replace("[", "(").replace("]", ")");
        String sql = "SELECT a.id_article, ap.fichier"
                + " FROM articles a"
                + " JOIN articles_photos ap ON a.id_article = ap.id_article"
                + " WHERE a.id_article IN " + idsListString;

        List<HashMap<String, Object>> dbRet = QueryExecutor.rawSelect(sql);
        HashMap<Long, String> articleAndFichier = new HashMap<>();
        for (HashMap<String, Object> line : dbRet) {
            long idArticle = GetterUtil.getLong(line, "id_article");
            // The long is boxed, so this removes by value, not by index; the ids left afterwards
            // have no photo row of their own.
            toLoad.remove(idArticle);
            articleAndFichier.put(idArticle, GetterUtil.getString(line, "fichier"));
        }

        listener.onFichierLoaded(articleAndFichier);

        if (!toLoad.isEmpty()) {
            loadChildrenPhotos(toLoad);
        }
    }

    private void loadChildrenPhotos(List<Long> toLoad) {
        int offset = 0;
        boolean thereIsMore = true;
        while (thereIsMore) {

            HashMap<Long, String> articleAndFichier = new HashMap<>();
            // Slices of PAGINATION ids: with 23 ids the slices are 0-10, 10-20 and 20-23, and the
            // loop stops once to reaches the size.
            int from = offset * PAGINATION;
            offset++;
            int to = offset * PAGINATION;
            if (to >= toLoad.size()) {
                to = toLoad.size();
                thereIsMore = false;
            }
            List<Long> children = toLoad.subList(from, to);
            String idsListString = children.toString().replace("[", "(").replace("]", ")");

            // Yields one row per declinaison group, using a photo of a group member whose
            // statut_declinaison is 1, keyed by the requested id.
            String sql = "SELECT ap.fichier, a.id_article"
                    + " FROM articles a"
                    + " JOIN articles a2 ON a.id_declinaison_groupe = a2.id_declinaison_groupe"
                    + " AND a2.statut_declinaison = 1"
                    + " JOIN articles_photos ap ON a2.id_article = ap.id_article"
                    + " WHERE a.id_article IN " + idsListString
                    + " GROUP BY a.id_declinaison_groupe";
            List<HashMap<String, Object>> dbRet = QueryExecutor.rawSelect(sql);
            for (HashMap<String, Object> line : dbRet) {
                long idArticle = GetterUtil.getLong(line, "id_article");
                articleAndFichier.put(idArticle, GetterUtil.getString(line, "fichier"));
            }

            listener.onFichierLoaded(articleAndFichier);
        }
    }


    private class LoadingProcess extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            while (true) {
                List<Long> toLoad;
                // The lock is held only to read the queue, so queue and clearQueue can run during
                // the database work.
                synchronized (CataloguePhotoLoader.this) {
                    if (queue.isEmpty())
                        break;
                    toLoad = selectArticlesToLoad();
                }
                // A copy is passed because loadArticlesPhotos removes ids from its list, while the
                // original batch is still needed to empty the queue.
                loadArticlesPhotos(new ArrayList<>(toLoad));
                synchronized (CataloguePhotoLoader.this) {
                    queue.removeAll(toLoad);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            synchronized (CataloguePhotoLoader.this) {
                loading = false;
                if (!queue.isEmpty())
                    start();
            }
        }
    }

    /**
     * Both methods are called from the loader's worker thread.
     */
    public interface LoaderListener {

        List<Long> getDisplayedArticles();

        void onFichierLoaded(HashMap<Long, String> articleAndFichier);
    }

}
