/*
 * Outer callback for universal search results. It matches InternListener but adds onDoneRefresh
 * and drops onArticleToAdd and getSourceAddArticle.
 */
package fr.zalritia.core.config.variable.datas;

import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.clients.Client;

import java.util.List;

public interface UniversalSearchListener {
    void onDone();
    void onDoneRefresh();
    void onNothingFound();
    void afficheMessage(int resID, Object... param);

    void onArticlesFound(UniversalSearchFunction.Search search, List<? extends LMBArticle> articles);
    /**
     * Receives the whole Search rather than the raw term that InternListener's version takes.
     */
    void executeClassicSearch(UniversalSearchFunction.Search search, UniversalSearchFunction.InternListener internListener);

    void onArticleAdded(long idArticle);

    void onClientToAdd(Client client);
    void onClientAdded(Client client);

    void onCouponApplied();
}
