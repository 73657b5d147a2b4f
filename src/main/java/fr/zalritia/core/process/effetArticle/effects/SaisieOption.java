/*
 * Declares characteristics that must be personalised before an article is validated, listed by id
 * in the article's personnalisation_obligatoire parameters. needEdition tells whether an article
 * has any such characteristic. check returns those whose value is still empty and shows a toast
 * when there are some. Unlike the price-based NGP effect, no threshold applies, and there is no
 * cart-add hook here.
 */
package fr.zalritia.core.process.effetArticle.effects;

import android.app.Activity;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import fr.zalritia.core.R;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.caracteristique.LMBCaracteristique;
import fr.zalritia.core.process.effetArticle.ArticleEffet;
import fr.zalritia.core.process.effetArticle.RefArticleEffet;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SaisieOption extends ArticleEffet{

    private Params params;

    @Override
    public RefArticleEffet getRefEffet() {
        return RefArticleEffet.personnalisation_obligatoire;
    }

    @Override
    protected void doSerializeParams() {
        // A null parse leaves an empty id list, so nothing is required.
        params = new Gson().fromJson(jsonParam, Params.class);
        if(params == null){
            Log_Dev.effetArticle.w(getClass(), "doSerializeParams", "Params nulls");
            params = new Params();
            params.idCaracs = new Long[0];
        }
    }

    /**
     * True only when the article has these parameters and a non-empty id_caracs array.
     */
    public static boolean needEdition(long article){
        JSONObject obj = RefArticleEffet.getParamsFor(RefArticleEffet.personnalisation_obligatoire, article);
        if(obj == null){
            return false;
        }
        JSONArray caracs = GetterUtil.getJsonArray(obj, "id_caracs");
        return caracs.length() > 0;
    }

    /**
     * Méthode statique permettant de vérifier si des caractéristiques de personnalisation vides doivent être remplies
     * @param mapCaracteristiques : map de toutes les caractéristiques disponibles et leurs valeurs.
     * @param idArticle : id de l'article à vérifier.
     * @return une liste de caractéristiques à remplir, vide si on peut valider tel quel.
     */
    public static List<LMBCaracteristique> check(Activity activity, long idArticle, Map<LMBCaracteristique, Object> mapCaracteristiques) {
        JSONObject paramsJson = RefArticleEffet.getParamsFor(RefArticleEffet.personnalisation_obligatoire, idArticle);
        if(paramsJson == null){
            return new ArrayList<>();
        }
        Params params = new Gson().fromJson(paramsJson.toString(), Params.class);
        List<LMBCaracteristique> emptyCaracs = new ArrayList<>();
        boolean isValid = true;
        for (Map.Entry<LMBCaracteristique, Object> currentData : mapCaracteristiques.entrySet()) {
            LMBCaracteristique currentC = currentData.getKey();
            // A missing or empty id list makes every entry pass, so the result is empty.
            if(null != params.idCaracs && params.idCaracs.length > 0) {
                for (Long paramsC : params.idCaracs) {
                    // Example: ids 3 and 7 with carac 3 judged empty by isValueEmpty and carac 7
                    // filled return only carac 3; an id listed twice adds it twice.
                    if(paramsC == currentC.getKeyValue()){
                        if(LMBCaracteristique.isValueEmpty(currentData.getValue())){
                            Log_Dev.effetArticle.d(SaisieOption.class, "run", String.format("Valeur de carac de personnalisation obligatoire non remplie, id carac = %s", paramsC));
                            emptyCaracs.add(currentC);
                            isValid = false;
                        }
                    }
                }
            }
        }
        // An empty returned list means the characteristics can be validated as they are.
        if (!isValid) {
            Toast.makeText(activity, activity.getString(R.string.champ_option_obligatoire_pas_saisie), Toast.LENGTH_SHORT).show();
            return emptyCaracs;
        }
        return new ArrayList<>();
    }

    @Override
    protected boolean availableSCO() {
        return false;
    }

    private static class Params{
        @SerializedName("id_caracs")
        Long[] idCaracs;
    }
}
