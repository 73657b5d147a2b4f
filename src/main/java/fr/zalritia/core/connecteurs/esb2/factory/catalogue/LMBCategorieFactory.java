/*
 * Converts category messages into results for the caller to apply. Each result carries a callback
 * that calls notifyCategs(false) to refresh category views. update wraps the message fields in an
 * insert-or-update result. delete first removes, right away, every article linked to the category
 * and the category's link rows, then returns a deleted result keyed by id_catalogue_categorie.
 */
package fr.zalritia.core.connecteurs.esb2.factory.catalogue;

import fr.zalritia.core.SystemRefreshManager;
import fr.zalritia.core.connecteurs.esb2.LMBMessageResult;
import fr.zalritia.core.connecteurs.esb2.factory.FactoryUtils;
import fr.zalritia.core.connecteurs.esb2.factory.LMBFactory;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.utils.GetterUtil;

import java.util.List;

import org.json.JSONObject;

public class LMBCategorieFactory implements LMBFactory<LMBArticle> {

    @Override
    public LMBMessageResult update(JSONObject data) {
        LMBCategArticle categorie = new LMBCategArticle();
        categorie.setDatas(FactoryUtils.jsonToMap(data));
        LMBMessageResult res = new LMBMessageResult(LMBMessageResult.MessageResultType.INSERT_OR_UPDATE, categorie);
        res.setMessageTraited(new Runnable() {
            @Override
            public void run() {
                SystemRefreshManager.getInstance().notifyCategs(false);
            }
        });
        return res;
    }

    @Override
    public LMBMessageResult delete(JSONObject data) {
        LMBCategArticle categorie = new LMBCategArticle();
        Long i = GetterUtil.getLong(data, "id_catalogue_categorie");
        categorie.setKeyValue(i);
        // Collects the ids of articles joined to this category through articles_categories.
        List<Long> articleAssocies = QueryExecutor.rawSelectLongs("SELECT a.id_article" +
                " FROM articles as a  JOIN articles_categories as c ON c." +
                "id_article = a.id_article AND c.id_catalogue_categorie" +
                " = " + i);
        if (articleAssocies != null) {
            // List.toString gives [3, 7]; swapping the brackets for parentheses yields (3, 7), the
            // form an SQL IN clause expects.
            String articleAssociesString = articleAssocies.toString();
            articleAssociesString = articleAssociesString.replace("[", "(");
            articleAssociesString = articleAssociesString.replace("]", ")");
            Log_Dev.general.d(LMBCategorieFactory.class, "delete", "Suppression des articles " + articleAssociesString + " suite à la suppression de la catégorie : " + (i));
            DatabaseMaster.getInstance().execSQL("DELETE FROM articles WHERE id_article IN " + articleAssociesString);
            DatabaseMaster.getInstance().execSQL("DELETE FROM articles_categories WHERE id_catalogue_categorie = " + i);
        }
        // The category model carries only the key value set above, not the category's other
        // fields.
        LMBMessageResult res = new LMBMessageResult(LMBMessageResult.MessageResultType.DELETED, categorie);
        res.setMessageTraited(new Runnable() {
            @Override
            public void run() {
                SystemRefreshManager.getInstance().notifyCategs(false);
            }
        });
        return res;
    }

}
