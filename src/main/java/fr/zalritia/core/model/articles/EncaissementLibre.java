/*
 * Provides the article used for free-amount sales. getEncaissementLibre first loads the system
 * article with that label from the local database and, when that lookup throws, returns an article
 * built once in a static block with zero purchase prices, empty tax and component lists, editing
 * settings and a single zero-price default tariff. The fallback is a single shared instance, so
 * any change made to the returned object is seen by every later caller that gets the fallback.
 */
package fr.zalritia.core.model.articles;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.logger.Log_Dev;

import java.math.BigDecimal;
import java.util.ArrayList;

public class EncaissementLibre {
    public static final String ENCAISSEMENT_LIBRE_KEY = "encaissement_libre";

    /**
     * Built once when the class is loaded, with its key value set to 0 and its label and
     * description taken from the same string resource.
     */
    private static final LMBArticle ENCAISSEMENT_LIBRE;

    static {
        ENCAISSEMENT_LIBRE = new LMBArticle();
        ENCAISSEMENT_LIBRE.setKeyValue(0L);
        ENCAISSEMENT_LIBRE.setData("lib",
                CommonsCore.getResourceString(R.string.encaissement_libre_vente));
        ENCAISSEMENT_LIBRE.setData("description",
                CommonsCore.getResourceString(R.string.encaissement_libre_vente));
        ENCAISSEMENT_LIBRE.setData("pa_fournisseur_ht", "0.00");
        ENCAISSEMENT_LIBRE.setData("pa_fournisseur_ttc", "0.00");
        ENCAISSEMENT_LIBRE.setData("liste_taxes_achat", "[]");
        ENCAISSEMENT_LIBRE.setData("qte_nb_decimales", 10);
        ENCAISSEMENT_LIBRE.setData("liste_composants", "[]");
        ENCAISSEMENT_LIBRE.setData("date_debut_dispo", "1970-01-01");
        ENCAISSEMENT_LIBRE.setData("ve_edit_lib", 2);
        ENCAISSEMENT_LIBRE.setData("ve_edit_description", 2);
        ENCAISSEMENT_LIBRE.setData("ve_edit_prix", 2);
        ENCAISSEMENT_LIBRE.setData("ve_edit_tva", 2);
        ENCAISSEMENT_LIBRE.setData("ve_edit_qte", 2);
        ENCAISSEMENT_LIBRE.setData("ve_allow_retours", 1);
        ENCAISSEMENT_LIBRE.setData("ordre_preparation", 0);
        ENCAISSEMENT_LIBRE.setData(ENCAISSEMENT_LIBRE_KEY, true);
        ENCAISSEMENT_LIBRE.setData("qte_nb_decimales", 0);
        ENCAISSEMENT_LIBRE.setData("price_nb_decimales", 2);
        // A zero-price tariff with the default tariff id and no taxes; it is added under article
        // id 0, which loadArticleTarifs would never query the database for.
        ArticleTarif tarif = new ArticleTarif(LMBTarifs.getDefautId(),
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                new ArrayList<>());
        ENCAISSEMENT_LIBRE.getTarifsManager().put(0L, tarif);
    }

    /**
     * Any exception from the query or from building the article leads to a logged warning and the
     * static fallback instead of an error.
     */
    public static LMBArticle getEncaissementLibre() {
        LMBArticle article;
        try {
            article = new LMBArticle(QueryExecutor.rawSelectById("SELECT * FROM articles WHERE systeme = 1 AND lib = 'Encaissement libre' "));
        } catch (Exception e) {
            Log_Dev.article.w(EncaissementLibre.class, "getEncaissementLibre", "Une erreur est survenu lors de la récupération de l'article encaissement libre depuis la BDD de l'app -> utilisation de l'article Static");
            article = ENCAISSEMENT_LIBRE;
        }
        return article;
    }
}
