package fr.zalritia.core.model.articles.liaisons;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * The articles linked to an article (articles_liaisons: id_article, id_article2, type, params),
 * offered when it is added to a document.
 */
public class ArticleLinkedObject {

    public static final String SQL_TABLE = "articles_liaisons";

    /** One linked article, its kind of link and its settings. */
    public static class Liaison {
        public final long idArticleLie;
        public final long idType;
        public final JSONObject params;

        Liaison(long idArticleLie, long idType, JSONObject params) {
            this.idArticleLie = idArticleLie;
            this.idType = idType;
            this.params = params;
        }

        public LMBArticle getArticle() {
            return UIFront.getById(LMBArticle.class, idArticleLie);
        }
    }

    private final long idArticle;
    private final List<Liaison> liaisons = new ArrayList<>();

    private ArticleLinkedObject(long idArticle) {
        this.idArticle = idArticle;
    }

    /** The links of the article (none when it has none). */
    public static ArticleLinkedObject get(long idArticle) {
        ArticleLinkedObject object = new ArticleLinkedObject(idArticle);
        for (HashMap<String, Object> row : QueryExecutor.rawSelect("SELECT * FROM " + SQL_TABLE + " WHERE id_article = " + idArticle)) {
            object.liaisons.add(new Liaison(GetterUtil.getLong(row, "id_article2"), GetterUtil.getLong(row, "id_article_liaison_type"), GetterUtil.getJson(row, "params")));
        }
        return object;
    }

    public long getIdArticle() {
        return idArticle;
    }

    public List<Liaison> getLiaisons() {
        return liaisons;
    }

    public boolean isEmpty() {
        return liaisons.isEmpty();
    }
}
