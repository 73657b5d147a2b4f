/*
 * Replaces the whole stored list of favourite articles with the set carried by an incoming
 * message. update reads the article_favoris array and builds one favoris record per entry. It then
 * empties the articles_favoris table and bulk-inserts the new records. Finally it resets the
 * cached favoris holder and notifies article listeners so article views can reload.
 */
package fr.zalritia.core.connecteurs.esb2.factory.catalogue;

import fr.zalritia.core.SystemRefreshManager;
import fr.zalritia.core.connecteurs.esb2.LMBMessageResult;
import fr.zalritia.core.connecteurs.esb2.factory.LMBFactory;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.holder.ListFavorisHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBFavoris;
import fr.zalritia.core.model.articles.LMBArticle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LMBArticleFavorisFactory implements LMBFactory<LMBArticle> {

    @Override
    public LMBMessageResult update(JSONObject data) {
        try {
            JSONArray articles = data.getJSONArray("article_favoris");
            List<LMBMessageResult> messageResults = new ArrayList<>(articles.length());
            for (int i = 0; i < articles.length(); i++) {
                JSONObject artJson = articles.getJSONObject(i);
                LMBFavoris favoris = new LMBFavoris();
                favoris.setData("id_article", artJson.getString("id_article"));
                favoris.setData("ordre", artJson.getLong("ordre"));
                messageResults.add(new LMBMessageResult(LMBMessageResult.MessageResultType.INSERT_OR_UPDATE, favoris));
            }
            // The table is cleared only after every entry has parsed: a JSONException inside the
            // loop jumps to the catch before this delete, so the old favourites stay in place.
            QueryExecutor.rawQuery("DELETE FROM articles_favoris");
            QueryExecutor.bulkInsert(messageResults);
            ListFavorisHolder.resetInstance();
            SystemRefreshManager.getInstance().notifyArticles();
        } catch (JSONException e) {
            Log_Dev.general.w(getClass(), "upsert", "Error while handling new set of favoris");
        }
        // Null is returned on both the success and the error path, because the records are written
        // directly above rather than handed back in a result.
        return null;
    }

}
