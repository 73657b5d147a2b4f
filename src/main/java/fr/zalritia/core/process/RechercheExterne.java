/*
 * Runs article searches against LMB's search-article web service and answers through
 * OnArticlesFound; isUsed decides whether such an external search applies. Both search methods
 * wrap their criteria, a search pattern or an article id, in a SearchEngineParam JSON body and
 * POST it asynchronously. Each entry of the response's articles array then becomes an
 * ArticleExterne, filtered on its activated category. The caller never receives an error: a failed
 * request yields an empty list, and a parse error yields the articles collected before it.
 */
package fr.zalritia.core.process;

import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.connecteurs.esb2.factory.FactoryUtils;
import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.LMBHttpRequestNew;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.core.internet.utils.SearchEngineParam;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_Kpi;
import fr.zalritia.core.model.articles.ArticleExterne;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RechercheExterne {

    /**
     * Defaults to the first page with five results.
     */
    public static void getArticleExterne(String motif_recherche, OnArticlesFound listener, Log_Kpi.KpiMetrics KpiLogger){
        getArticleExterne(motif_recherche, 1, 5, listener, KpiLogger);
    }

    /**
     * Effectue une recherche d'article sur LMB.
     * Le listener recoit une liste de {@link ArticleExterne} non persistents (vide en cas d'echec).
     */
    public static void getArticleExterne(String motif_recherche, int page_index, int page_size, final OnArticlesFound listener, Log_Kpi.KpiMetrics KpiLogger){

        // A null metric falls back to RECHERCHE_ARTICLE_EXTERNE_ACCUEIL, so a timing is always
        // recorded.
        if (KpiLogger == null) KpiLogger = Log_Kpi.KpiMetrics.RECHERCHE_ARTICLE_EXTERNE_ACCUEIL;

        JSONObject object = new JSONObject();
        try {
            object.put("motif_recherche", motif_recherche);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // page_index and page_size are forwarded unchanged; the resulting JSON string is the POST
        // body.
        String params = new SearchEngineParam(object, page_index, page_size).toJSON().toString();

        // The KPI timing covers only the network round trip, since both callbacks end it before
        // any parsing.
        final Log_Kpi logKpi = new Log_Kpi(KpiLogger);
        httpResponseListenerNew httpListener = new httpResponseListenerNew() {
            @Override
            public void onFailed(int code, String message) {
                logKpi.end();
                Log_Dev.request.w(getClass(), "getArticleExterne.onFailed", "Erreur Code " + code + ", Message " + message);
                // A failure arrives as an empty list, the same as a search with no hits.
                listener.onArticlesFound(new ArrayList<ArticleExterne>());
            }

            @Override
            public void onSuccess(HttpResponseNew response) {
                logKpi.end();
                List<ArticleExterne> articlesFound = new ArrayList<>();
                JSONObject body = response.body;
                try {
                    JSONArray articles = GetterUtil.getJsonArray(body, "articles");
                    Log_Dev.request.d(getClass(), "getArticleExterne.onSuccess", "body : " + articles.toString());

                    // A JSONException on any entry stops the loop, so only the articles added
                    // before it are returned.
                    for (int i=0; i< articles.length(); i++){
                        HashMap<String, Object> data = FactoryUtils.jsonToMap(articles.getJSONObject(i));
                        ArticleExterne articleExterne = new ArticleExterne(data);
                        // Outside GL applications every article is kept; in GL, only articles
                        // whose category is activated on the terminal are kept.
                        if (!ApplicationTemplate.isGL() || articleExterne.hasCategActivated()){
                            articlesFound.add(articleExterne);
                        } else {
                            Log_Dev.article.i(this.getClass(), "getArticleExterne", "Article "+articleExterne.getLibelle()+" non ajouté car categ "+articleExterne.getLibCateg()+" non active sur le terminal");
                        }
                    }
                } catch (JSONException e) {
                    Log_Dev.request.w(getClass(), "getArticleExterne.onSuccess", "Erreur lors du parsage du body : " + body);
                }
                // Reached after a parse error too, with the partial list.
                listener.onArticlesFound(articlesFound);
            }
        };

        LMBHttpRequestNew request = new LMBHttpRequestNew(ApiUtil.PrefixApi.WS, ApiUtil.APIs.SEARCH_ARTICLE.toString(), httpListener);
        request.executePost(params, false);
    }

    /**
     * Returns true only when all four checks pass: the barcode is not blank, the internal search
     * found nothing (null or empty list), the active profile is LMB, and CATALOGUE_SEARCH_LMB is
     * on. They run in this order, and the first one that fails logs its reason and returns false.
     * For example, a barcode with two internal hits stops at the second check.
     */
    public static boolean isUsed(List articles, String codeBarre) {

        if (StringUtils.isBlank(codeBarre)) {
            Log_Dev.general.i(RechercheExterne.class, "isUsed", "Pas de recherche externe : code barre vide");
            return false;
        }
        if (articles != null && !articles.isEmpty()) {
            Log_Dev.general.i(RechercheExterne.class, "isUsed", "Pas de recherche externe : des articles ont été trouvé en interne");
            return false;
        }

        if (!ProfileHolder.isActiveProfileLMB()) {
            Log_Dev.general.i(RechercheExterne.class, "isUsed", "Pas de recherche externe : RC n'est pas connecté à LMB");
            return false;
        }

        if (!RoverCashVariableInstance.CATALOGUE_SEARCH_LMB.get()) {
            Log_Dev.general.i(RechercheExterne.class, "isUsed", "Pas de recherche externe : variable de configuration ws_article_acces_from_rc = " + String.valueOf(RoverCashVariableInstance.CATALOGUE_SEARCH_LMB.get()));
            return false;
        }

        return true;
    }

    /**
     * Same request and parsing as the pattern search, but keyed by article id. It asks for page 0
     * with size 1, records no KPI timing, and applies the activated-category filter in every
     * application type.
     */
    public static void getArticleExterneById(Long idArticle, final OnArticlesFound listener){
        JSONObject object = new JSONObject();
        try {
            object.put("id_article", idArticle);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Page index 0 here, while the default pattern search uses 1; both are passed through as
        // given.
        String params = new SearchEngineParam(object, 0, 1).toJSON().toString();

        httpResponseListenerNew httpListener = new httpResponseListenerNew() {
            @Override
            public void onFailed(int code, String message) {
                Log_Dev.request.w(getClass(), "getArticleExterne.onFailed", "Erreur Code " + code + ", Message " + message);
                listener.onArticlesFound(new ArrayList<ArticleExterne>());
            }

            @Override
            public void onSuccess(HttpResponseNew response) {
                List<ArticleExterne> articlesFound = new ArrayList<>();
                JSONObject body = response.body;
                try {
                    JSONArray articles = GetterUtil.getJsonArray(body, "articles");
                    Log_Dev.request.d(getClass(), "getArticleExterne.onSuccess", "body : " + articles.toString());

                    for (int i=0; i< articles.length(); i++){
                        HashMap<String, Object> data = FactoryUtils.jsonToMap(articles.getJSONObject(i));
                        ArticleExterne articleExterne = new ArticleExterne(data);
                        if (articleExterne.hasCategActivated()){
                            articlesFound.add(articleExterne);
                        } else {
                            Log_Dev.article.i(this.getClass(), "getArticleExterne", "Article "+articleExterne.getLibelle()+" non ajouté car categ "+articleExterne.getLibCateg()+" non active sur le terminal");
                        }
                    }
                } catch (JSONException e) {
                    Log_Dev.request.w(getClass(), "getArticleExterne.onSuccess", "Erreur lors du parsage du body : " + body);
                }
                listener.onArticlesFound(articlesFound);
            }
        };

        LMBHttpRequestNew request = new LMBHttpRequestNew(ApiUtil.PrefixApi.WS, ApiUtil.APIs.SEARCH_ARTICLE.toString(), httpListener);
        request.executePost(params, false);

    }


    public interface Result{
        void run(List<ArticleExterne> resultat);
    }

    /**
     * Every path in this class hands a non-null list, possibly empty.
     */
    public interface OnArticlesFound{
        void onArticlesFound(List<ArticleExterne> resultat);
    }
}
