package fr.zalritia.core.holder;

import java.util.ArrayList;
import java.util.List;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.model.articles.LMBArticle;

/**
 * The favourite articles (articles_favoris), ids in their order, read once; reset when the
 * favourites change.
 */
public final class ListFavorisHolder {
    private static ListFavorisHolder instance;

    private final List<Long> ids;

    private ListFavorisHolder() {
        List<Long> read = QueryExecutor.rawSelectLongs("SELECT id_article FROM articles_favoris ORDER BY ordre");
        ids = read == null ? new ArrayList<>() : new ArrayList<>(read);
    }

    public static synchronized ListFavorisHolder getInstance() {
        if (instance == null) {
            instance = new ListFavorisHolder();
        }
        return instance;
    }

    /** Forgets the list; it is read again on next use. */
    public static synchronized void resetInstance() {
        instance = null;
    }

    /** Ids of the favourite articles in their order. */
    public List<Long> getList() {
        return ids;
    }

    public boolean isFavoris(LMBArticle article) {
        return article != null && ids.contains(article.getKeyValue());
    }
}
