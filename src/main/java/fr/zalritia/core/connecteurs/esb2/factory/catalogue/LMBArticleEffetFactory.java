/*
 * Turns article-effect messages into results. An update wraps the payload in an effect object for
 * insert or update. A delete first removes the effect's association rows at once, then returns the
 * same payload wrapped as a deleted effect.
 */
package fr.zalritia.core.connecteurs.esb2.factory.catalogue;

import fr.zalritia.core.connecteurs.esb2.LMBMessageResult;
import fr.zalritia.core.connecteurs.esb2.factory.LMBFactory;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articlesEffets.LMBArticleEffet;
import fr.zalritia.core.utils.GetterUtil;

import org.json.JSONObject;

public class LMBArticleEffetFactory implements LMBFactory<LMBArticle> {

    @Override
    public LMBMessageResult update(JSONObject params) {
        LMBArticleEffet effet = new LMBArticleEffet(params);
        return new LMBMessageResult(LMBMessageResult.MessageResultType.INSERT_OR_UPDATE, check(effet));
    }

    @Override
    public LMBMessageResult delete(JSONObject params) {
        Log_Dev.effetArticle.i(LMBArticleEffetFactory.class, "delete", ""+params);
        // A missing id defaults to -1, so the query then targets rows whose id_article_effet
        // equals -1.
        QueryExecutor.rawQuery("DELETE FROM articles_effets_associes WHERE id_article_effet = " + GetterUtil.getLong(params, "id_article_effet", -1L));
        LMBArticleEffet effet = new LMBArticleEffet(params);
        return new LMBMessageResult(LMBMessageResult.MessageResultType.DELETED, effet);
    }

    /**
     * Returns the effect it is given unchanged.
     */
    private LMBArticleEffet check(LMBArticleEffet effet) {
        return effet;
    }
}
