/*
 * Lists the effect types by name; each name() is matched against the effet_type column of the
 * articles_effets table. The static helpers look up the params stored for a given effect type and
 * article, counting both effects linked to that article and effects flagged apply_for_all.
 */
package fr.zalritia.core.process.effetArticle;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.utils.GetterUtil;

import java.util.List;

import org.json.JSONObject;

public enum RefArticleEffet {
    client_identifie,
    condition_vente,
    default_quantity,
    required_permissions,
    remboursement_avoir,
    saisie_ngp_obligatoire,
    personnalisation_obligatoire,
    permission_edit_perso_option,
    permission_change_condition_vente,
    impression_ticket_supp,
    impression_ticket_duplicata,
    coffret_smartbox,
    pp_edition_specifique,
    update_vente_tva,
    remboursement_porte_monnaie,
    menu_application_tva
    ;

    /**
     * Returns one raw params string per matching effect: the join accepts rows linked to this
     * article or any row with apply_for_all = 1, then GROUP BY folds the duplicate rows per
     * effect.
     */
    public static List<String> getAllParams(RefArticleEffet refArticleEffet, Long ID_ARTICLE) {

        String rawQuery = "SELECT ae.params FROM articles_effets ae ";
        rawQuery += "JOIN articles_effets_associes aes ON ( ae.id_article_effet = aes.id_article_effet AND aes.id_article = "+ ID_ARTICLE+") OR " +
                "ae.apply_for_all = 1";
        rawQuery += " WHERE ae.effet_type = '" + refArticleEffet.name() + "'";
        rawQuery += " GROUP BY ae.id_article_effet";

        List<String> result = QueryExecutor.rawSelectValues(rawQuery);
        // The log message is only built when debug logging is on.
        if(Log_Dev.effetArticle.d()){
            Log_Dev.effetArticle.d(RefArticleEffet.class, "getAllParams", result.size() + " resultats");
        }
        return result;
    }

    public static JSONObject getParamsFor(RefArticleEffet refArticleEffet, LMBArticle article) {
        return getParamsFor(refArticleEffet, article.getKeyValue());
    }

    /**
     * Unlike getAllParams there is no grouping, only limit 1, so when several effects of the type
     * match, the params of just one row are returned.
     */
    public static JSONObject getParamsFor(RefArticleEffet refArticleEffet, long articleKeyValue) {

        String rawQuery = "SELECT ae.params FROM articles_effets ae ";
        rawQuery += "JOIN articles_effets_associes aes ON ( ae.id_article_effet = aes.id_article_effet AND aes.id_article = "+ articleKeyValue+") OR " +
                "ae.apply_for_all = 1";
        rawQuery += " WHERE ae.effet_type = '" + refArticleEffet.name() + "'";
        rawQuery += " limit 1";

        String result = QueryExecutor.rawSelectValue(rawQuery);
        if(Log_Dev.effetArticle.d()){
            Log_Dev.effetArticle.d(RefArticleEffet.class, "getParamsFor", "Result for " + refArticleEffet.name()+ " article "+articleKeyValue+": " + result);
        }
        // Null means no row matched; any other value is parsed as JSON.
        return result != null ? GetterUtil.getJson(result) : null;
    }

    /**
     * True whenever getParamsFor returns a non-null object for this type and article.
     */
    public static boolean hasEffect(RefArticleEffet refArticleEffet, long ID_ARTICLE){
        return RefArticleEffet.getParamsFor(refArticleEffet, ID_ARTICLE) != null;
    }

}
