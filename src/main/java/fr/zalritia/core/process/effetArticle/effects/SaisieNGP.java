/*
 * Forces NGP characteristics to be filled for articles priced above a threshold, driven by the
 * parameters id_caracs, pu_min_ht_ttc and pu_min_montant. On cart add, when the price is strictly
 * above the threshold, each listed characteristic is marked mandatory on the article, and any the
 * article lacks is loaded and added with no value. The add is then validated in every case. The
 * static check methods re-read the parameters for an article and return the listed characteristics
 * whose value is still empty, with a toast. verifParams fills defaults in both paths.
 */
package fr.zalritia.core.process.effetArticle.effects;

import android.app.Activity;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import fr.zalritia.core.CrashlyticsUtils;
import fr.zalritia.core.R;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.caracteristique.ArticleCarac;
import fr.zalritia.core.model.caracteristique.LMBCaracteristique;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.process.effetArticle.ArticleEffet;
import fr.zalritia.core.process.effetArticle.RefArticleEffet;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class SaisieNGP extends ArticleEffet implements EffectDatas.OnAjoutPanier {

    private Params params;

    @Override
    public RefArticleEffet getRefEffet() {
        return RefArticleEffet.saisie_ngp_obligatoire;
    }

    @Override
    protected void doSerializeParams() {
        // A null parse gives empty ids, a blank mode and a zero threshold; verifParams then turns
        // the blank mode into ttc.
        params = new Gson().fromJson(jsonParam, Params.class);
        if(params == null){
            Log_Dev.effetArticle.w(getClass(), "doSerializeParams", "Params nulls");
            params = new Params();
            params.idCaracs = new Long[0];
            params.puMinHtTtc = "";
            params.puMinMontant = BigDecimal.ZERO;
        }
        verifParams(params);
    }

    /**
     * Normalises in place: a blank mode becomes ttc and a null threshold becomes zero, while a
     * missing id list is only logged and may stay null.
     */
    private static void verifParams(Params params) {
        if (StringUtils.isBlank(params.puMinHtTtc)) {
            Log_Dev.effetArticle.w(SaisieNGP.class, "verifParams", "Mauvais paramètre de l'effet NGP : puMinHtTtc");
            params.puMinHtTtc = "ttc";
        }
        if (params.puMinMontant == null) {
            Log_Dev.effetArticle.w(SaisieNGP.class, "verifParams", "Mauvais paramètre de l'effet NGP : puMinMontant");
            params.puMinMontant = BigDecimal.ZERO;
        }
        if (params.idCaracs == null || params.idCaracs.length <= 0) {
            Log_Dev.effetArticle.w(SaisieNGP.class, "verifParams", "Mauvais paramètre de l'effet NGP : idCaracs");
        }
    }

    /**
     * Méthode statique permettant de vérifier si des caractéristiques vides doivent être remplies
     *
     * @param activity       : activité nécessaire pour afficher un toast.
     * @param mapCaracteristiques  : map de toutes les caractéristiques disponibles et leurs valeurs.
     * @param article   : article qu'on veut vérifier.
     * @return une liste de caractéristiques à remplir, vide si on peut valider tel quel.
     */
    public static List<LMBCaracteristique> check(Activity activity, Map<LMBCaracteristique, Object> mapCaracteristiques, LMBArticle article) {
        // Compares against the article's catalogue prices.
        return check(activity, mapCaracteristiques, article.getPuHT(), article.getPuTTC(), article.getKeyValue());
    }

    /**
     * Méthode statique permettant de vérifier si des caractéristiques vides doivent être remplies
     *
     * @param activity       : activité nécessaire pour afficher un toast.
     * @param mapCaracteristiques  : map de toutes les caractéristiques disponibles et leurs valeurs.
     * @param article   : ligne de document qu'on veut vérifier.
     * @return une liste de caractéristiques à remplir, vide si on peut valider tel quel.
     */
    public static List<LMBCaracteristique> check(Activity activity, Map<LMBCaracteristique, Object> mapCaracteristiques, LMBDocLineStandard article) {
        // Compares against the line's own unit prices, so a price changed on the line is what gets
        // tested.
        return check(activity, mapCaracteristiques, article.getPuHt(), article.getPuTtc(), article.getArticle().getKeyValue());
    }

    private static List<LMBCaracteristique> check(Activity activity, Map<LMBCaracteristique, Object> mapCaracteristiques, BigDecimal puHt, BigDecimal puTtc, long article) {
        // An article without this effect's parameters requires nothing.
        JSONObject paramsJson = RefArticleEffet.getParamsFor(RefArticleEffet.saisie_ngp_obligatoire, article);
        if (paramsJson == null) {
            return new ArrayList<>();
        }
        Params params = new Gson().fromJson(paramsJson.toString(), Params.class);
        verifParams(params);
        List<LMBCaracteristique> emptyCaracs = new ArrayList<>();
        try {
            boolean isValid = true;
            // Any mode other than ht uses the TTC price, and the test is strict. Example:
            // threshold 100 in ht mode, a puHt of 100.00 is not checked while 100.01 is.
            if(("ht".equals(params.puMinHtTtc) && puHt.compareTo(params.puMinMontant) > 0) ||
                    (!"ht".equals(params.puMinHtTtc) && puTtc.compareTo(params.puMinMontant) > 0)){
                for (Map.Entry<LMBCaracteristique, Object> currentData : mapCaracteristiques.entrySet()) {
                    // With no ids nothing is required; an empty map reaches the empty return below
                    // with the same result.
                    if(null == params.idCaracs || params.idCaracs.length <= 0){
                        return new ArrayList<>();
                    }
                    LMBCaracteristique currentC = currentData.getKey();
                    for (Long paramsC : params.idCaracs) {
                        // A characteristic listed twice in the ids is added twice to the result.
                        if(paramsC == currentC.getKeyValue()){
                            if(LMBCaracteristique.isValueEmpty(currentData.getValue())) {
                                Log_Dev.effetArticle.d(SaisieNGP.class, "run", String.format("Valeur de NGP non remplie, id carac = %s", paramsC));
                                emptyCaracs.add(currentC);
                                isValid = false;
                            }
                        }
                    }
                }
                if (!isValid) {
                    Toast.makeText(activity, activity.getString(R.string.champ_option_obligatoire_pas_saisie), Toast.LENGTH_SHORT).show();
                    return emptyCaracs;
                }
            }
            return new ArrayList<>();
        } catch (Exception e) {
            if(null != activity) {
                Toast.makeText(activity, R.string.erreur_survenue, Toast.LENGTH_SHORT).show();
            }
            Log_Dev.effetArticle.w(SaisieNGP.class, "effetPersonnalisation", e.getMessage());
            CrashlyticsUtils.recordException(e);
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    @Override
    public void onAjoutPanier(EffectDatas.AjoutPanierDatas data) {
        serializeParams();
        BigDecimal puHt = data.article.getPuHT();
        BigDecimal puTTc = data.article.getPuTTC();
        // Without ids the effect only validates the add.
        if(null != params.idCaracs && params.idCaracs.length > 0) {
            // The mode cannot be null here because verifParams has replaced a blank one.
            if(params.puMinHtTtc.equals("ht") ? puHt.compareTo(params.puMinMontant) > 0 : puTTc.compareTo(params.puMinMontant) > 0){
                for (Long paramsC : params.idCaracs) {
                    boolean exists = false;
                    for (ArticleCarac currentC : data.article.getListOfCaracs()){
                        // Stops at the first matching characteristic already on the article.
                        if(currentC.getCarac().getKeyValue() == paramsC){
                            exists = true;
                            currentC.getCarac().setObligatoire(true);
                            break;
                        }
                    }
                    if(!exists){
                        // A missing characteristic is loaded by id and added with a null value, so
                        // it shows as empty to a later check.
                        LMBCaracteristique carac = UIFront.getById(LMBCaracteristique.class, paramsC);
                        carac.setObligatoire(true);
                        data.article.addCarac(carac, null);
                    }
                }
            }
        }
        // The add always goes through; missing values are caught by the check methods.
        data.validate();
    }

    @Override
    protected boolean availableSCO() {
        return false;
    }

    private static class Params{
        @SerializedName("id_caracs")
        Long[] idCaracs;
        @SerializedName("pu_min_ht_ttc")
        String puMinHtTtc;
        @SerializedName("pu_min_montant")
        BigDecimal puMinMontant;
    }
}
