/*
 * Article effect that lets an article into the cart only when one characteristic of the current
 * sale document holds a required value. The characteristic id, the expected value and the error
 * text come from the effect's JSON. On refusal, the error text is shown as a toast on the UI
 * thread before the element is refused.
 */
package fr.zalritia.core.process.effetArticle.effects;

import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.process.effetArticle.ArticleEffet;
import fr.zalritia.core.process.effetArticle.RefArticleEffet;

import org.apache.commons.lang3.StringUtils;

public class ConditionVente extends ArticleEffet implements EffectDatas.OnAjoutPanier {

    private static class Params{
        @SerializedName("id_carac")
        Long idCarac;

        @SerializedName("value")
        String value;

        @SerializedName("error_message")
        String errorMessage;
    }

    private Params params;

    @Override
    public RefArticleEffet getRefEffet() {
        return RefArticleEffet.condition_vente;
    }

    @Override
    protected boolean availableSCO() {
        return true;
    }

    @Override
    protected void doSerializeParams() {
        // When Gson yields nothing, the defaults are carac id -1 and empty strings; a key missing
        // from otherwise valid JSON still leaves its field null.
        params = new Gson().fromJson(jsonParam, ConditionVente.Params.class);

        if(params == null){
            Log_Dev.effetArticle.w(getClass(), "doSerializeParams", "Params nulls");
            params = new ConditionVente.Params();
            params.idCarac = -1L;
            params.value = "";
            params.errorMessage = "";
        }
    }

    @Override
    public void onAjoutPanier(final EffectDatas.AjoutPanierDatas element) {
        serializeParams();

        Runnable showError = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(element.activity, params.errorMessage, Toast.LENGTH_SHORT).show();
            }
        };

        if(element.doc instanceof LMBVente) {
            ((LMBVente) element.doc).loadCaracs();
            String docCaracValue = ((LMBVente) element.doc).getDocCaracValue(params.idCarac);

            // StringUtils.equals treats two nulls as equal and null as different from any string,
            // so with the fallback empty required value a missing characteristic does not match.
            if(StringUtils.equals(docCaracValue, params.value)){
                element.validate();
            } else {
                Log_Dev.effetArticle.d(getClass(), "ConditionVente#effetPanier", String.format("Condition non remplie pour la carac %s, requis->[%s], obtenu->[%s]", params.idCarac, params.value, docCaracValue));
                element.postOnMain(showError);
                element.refuse();
            }
        } else {
            // Documents that are not sales are always refused, with the same error toast.
            element.postOnMain(showError);
            element.refuse();
        }
    }

}
