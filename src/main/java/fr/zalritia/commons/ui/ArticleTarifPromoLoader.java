/*
 * Builds article objects from row maps and attaches each article's current tariff and any
 * promotion valid now. loadTarifAndPromo indexes the caller's maps by id_article and runs one
 * query joining tariffs to date-valid promotions for the current tariff id. It then writes an
 * ArticleTarif and an LMBPromo (or null) into each matching map under KEY_TARIF and KEY_PROMO.
 * loadArticle later turns such a map into an LMBArticle and caches it in the same map under
 * KEY_ARTICLE, so both methods share the caller's maps as state.
 */
package fr.zalritia.commons.ui;

import android.app.Activity;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.model.articles.ArticleTarif;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.LMBPromo;
import fr.zalritia.core.model.articles.LMBTaxe;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ArticleTarifPromoLoader {

    /**
     * Private key under which loadArticle caches the built article inside the caller's map.
     */
    private static final String KEY_ARTICLE = "key_article";
    public static final String KEY_TARIF = "key_tarifs";
    public static final String KEY_PROMO = "key_promos";
    /**
     * Global switch read only on a cache hit in loadArticle, making a reused article reload its
     * tariffs.
     */
    public static boolean reloadTarifsArticles = false;

    /**
     * Mutates the given map: the first call builds and stores the article, and later calls with
     * the same map return that same instance.
     */
    public static LMBArticle loadArticle(HashMap<String, Object> articleDatas){
        LMBArticle res;
        if(articleDatas.containsKey(KEY_ARTICLE)){
            res = (LMBArticle) articleDatas.get(KEY_ARTICLE);
            if(reloadTarifsArticles){
                res.loadTarifs();
            }
        }else {
            res = new LMBArticle();
            res.setDatas(articleDatas);
            // The tariff is forced only when present, while forcePromo also receives null when the
            // map has no promotion entry.
            ArticleTarif tarif = (ArticleTarif) articleDatas.get(KEY_TARIF);
            if(tarif!=null) res.forceTarif(tarif);
            res.forcePromo((LMBPromo) articleDatas.get(KEY_PROMO));
            articleDatas.put(KEY_ARTICLE,res);
        }
        return res;
    }
    public static void loadTarifAndPromo(List<HashMap<String, Object>> articleDatasList, Activity activity, ArticleLoaderListener listener){
        // Insertion order follows the input list; a later map with the same id_article replaces
        // the earlier one but keeps its position.
        LinkedHashMap<Long, HashMap<String, Object>> res = new LinkedHashMap<>();
        for (HashMap<String, Object> datas : articleDatasList) {
            res.put(GetterUtil.getLong(datas, "id_article"), datas);
        }
        // With no input there is no query, and the listener runs at once on the calling thread
        // rather than through runOnUiThread.
        if(res.keySet().isEmpty()){
            listener.run(res);
            return;
        }
        // The key set's toString gives "[12, 45]", which becomes the SQL list "(12, 45)".
        String list_ids = res.keySet().toString().replace("[", "(").replace("]", ")");
        // Current tariff of each article, joined with the promotion valid at the current date if any
        String req = "SELECT articles_tarifs.id_article";
        // The separator carries the table prefix, so each column after the first gets
        // "articles_tarifs."; the first one is prefixed inline.
        req += ", " + StringUtils.join(new String[]{"articles_tarifs.id_tarif", "qte", "pu_ht", "pu_ttc", "liste_taxes_vente"}, ", articles_tarifs.");
        req += ", " + StringUtils.join(new String[]{"articles_tarifs_promo.pu_ttc AS promo_pu_ttc", "lib_etiquette", "indice_qte", "detail_remises", "code_remise", "id_tarif_promotion"}, ", articles_tarifs_promo.");
        req += " FROM articles_tarifs";
        // The date filters sit in the ON clause, so an article with no promotion valid now still
        // returns its tariff row with null promotion columns; in WHERE they would drop that row.
        req += " LEFT JOIN articles_tarifs_promo ON articles_tarifs.id_article = articles_tarifs_promo.id_article";
        req += " AND articles_tarifs.id_tarif = articles_tarifs_promo.id_tarif";
        Date localDate = Calendar.getInstance().getTime();
        String date = LMBDateFormatters.getFormatterForRequest().format(localDate);
        req += " AND Datetime(date_debut) <= Datetime('" + date + "')";
        // An empty date_fin is treated as an open-ended promotion.
        req += " AND ( Datetime(date_fin) >= Datetime('" + date + "') OR date_fin = '' )";
        req += " WHERE articles_tarifs.id_article IN " + list_ids;
        req += " AND articles_tarifs.id_tarif = " + DocHolder.getInstance().getCurrentIdTarif();
        List<HashMap<String, Object>> resultSet = QueryExecutor.rawSelect(req);
        // An article with no tariff row gets no KEY_TARIF entry; if several promotions match, the
        // last row processed wins.
        for (HashMap<String, Object> datas : resultSet) {
            LMBPromo promo = loadPromo(datas);
            ArticleTarif articleTarif = loadTarif(datas);
            HashMap<String, Object> target = res.get(GetterUtil.getLong(datas, "id_article"));
            target.put(KEY_TARIF, articleTarif);
            target.put(KEY_PROMO, promo);
        }
        // The query and the map updates run on the caller's thread; only the listener call is
        // posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.run(res);
            }
        });
    }

    /**
     * A blank detail_remises, including the nulls a missed LEFT JOIN gives, means no promotion and
     * yields null.
     */
    private static LMBPromo loadPromo(HashMap<String, Object> datas){
        if(StringUtils.isBlank(GetterUtil.getString(datas, "detail_remises"))){
            return null;
        }else {
            try {
                LMBPromo res = new LMBPromo();
                res.setData("lib_etiquette", datas.get("lib_etiquette"));
                // Reads the promo_pu_ttc alias, since the tariff's own price also comes back as
                // pu_ttc.
                res.setData("pu_ttc", datas.get("promo_pu_ttc"));
                res.setData("indice_qte", datas.get("indice_qte"));
                res.setData("detail_remises", datas.get("detail_remises"));
                res.setData("code_remise", datas.get("code_remise"));
                res.setData("id_tarif_promotion", datas.get("id_tarif_promotion"));
                return res;
            } catch (Exception e) {
            }
        }
        return null;
    }

    private static ArticleTarif loadTarif(HashMap<String, Object> datas){
        long idTarif = GetterUtil.getLong(datas, "id_tarif");
        BigDecimal prix = GetterUtil.getBigDecimal(datas, "pu_ttc");
        BigDecimal prixHT = GetterUtil.getBigDecimal(datas, "pu_ht");
        List<LMBTaxe> taxes = LMBTaxe.fromString(GetterUtil.getString(datas, "liste_taxes_vente"));
        // Quantity falls back to 1 when the row gives none.
        int qte = GetterUtil.getInt(datas, "qte", 1);
        return new ArticleTarif(idTarif, prix, prixHT, taxes, qte);
    }

    /**
     * Receives the id-to-map index, whose maps now hold KEY_TARIF and KEY_PROMO entries.
     */
    public interface ArticleLoaderListener {
        void run(HashMap<Long, HashMap<String, Object>> res);
    }
}
