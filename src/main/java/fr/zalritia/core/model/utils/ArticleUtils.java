package fr.zalritia.core.model.utils;

import fr.zalritia.core.model.articles.LMBArticle;

/** Helpers on articles. */
public final class ArticleUtils {
    private ArticleUtils() {
    }

    /**
     * Where clause (on the articles table) of the articles linked to this one (articles_liaisons,
     * both directions); empty for an article not saved yet.
     */
    public static String getAssociatedArticleWhereClauseFor(LMBArticle article) {
        if (article == null || article.getKeyValue() <= 0) {
            return "";
        }
        long id = article.getKeyValue();
        String table = LMBArticle.LiaisonsArticles.LIAISONS_TABLE;
        return LMBArticle.SQL_TABLE + "." + LMBArticle.PRIMARY + " IN (SELECT " + LMBArticle.LiaisonsArticles.ID_ARTICLE2 + " FROM " + table
                + " WHERE " + LMBArticle.LiaisonsArticles.ID_ARTICLE + " = " + id + " UNION SELECT " + LMBArticle.LiaisonsArticles.ID_ARTICLE
                + " FROM " + table + " WHERE " + LMBArticle.LiaisonsArticles.ID_ARTICLE2 + " = " + id + ") AND " + LMBArticle.SQL_TABLE + "." + LMBArticle.PRIMARY + " != " + id;
    }
}
