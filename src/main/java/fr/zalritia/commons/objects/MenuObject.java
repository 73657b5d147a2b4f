package fr.zalritia.commons.objects;

import java.util.List;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.core.utils.GetterUtil;

/** Reading of a menu (a composed article) in the database. */
public class MenuObject {

    /**
     * The composition of a menu whose composition id is not loaded: read from the article, or else
     * from the compositions that compose it; 0 when it has none.
     */
    public static long fixCompositionNull(LMBArticle composition) {
        long id = composition.loadIdArticleComposition();
        if (id > 0) {
            return id;
        }
        return GetterUtil.getLong(QueryExecutor.rawSelectValue("SELECT id_article_composition FROM articles_compositions WHERE id_article_compose = "
                + composition.getKeyValue() + " LIMIT 1"));
    }

    /** The ids of the articles of a category. */
    public static List<Long> getArticlesForCateg(LMBCategArticle categ) {
        return QueryExecutor.rawSelectLongs("SELECT id_article FROM articles_categories WHERE id_catalogue_categorie = " + categ.getKeyValue());
    }
}
