/*
 * Base for an article effect that needs an identified client before a line goes through. It turns
 * its JSON parameters into a list of required field names and sends both the add-to-cart trigger
 * and the payment trigger to one abstract effet method. Each trigger calls serializeParams first,
 * so params is filled before effet runs. On the add-to-cart path, the Boolean answer becomes
 * validate or refuse on the element. On the payment path, the caller's callback is passed straight
 * through.
 */
package fr.zalritia.core.process.effetArticle.effects;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import fr.zalritia.core.GetResponse;
import fr.zalritia.core.R;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articlesEffets.LMBArticleEffetAssocie;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.process.effetArticle.ArticleEffet;
import fr.zalritia.core.process.effetArticle.RefArticleEffet;

public abstract class ClientIdentifie extends ArticleEffet implements EffectDatas.OnAjoutPanier, EffectDatas.OnEncaissement {

    protected Params params;

    public static class Params {
        @SerializedName("required_fields")
        public String[] requiredFields;

        protected Params(){}
    }

    /**
     * Fields a subclass may demand; each constant holds a string resource id that getFieldName
     * resolves to a localized label through the given Context.
     */
    public enum RequiredFields {
        address(R.string.address),
        email   (R.string.mail),
        telephone   (R.string.phone);

        public int resField;

        RequiredFields(int res){
            resField = res;
        }

        public String getFieldName(Context context) {
            return context.getString(resField);
        }
    }


    @Override
    protected void doSerializeParams() {
        // Gson returns null for a null or empty jsonParam, and a JSON object without
        // required_fields leaves the array null; both fallbacks below make requiredFields at least
        // an empty array, so subclasses can iterate it without a null check.
        params = new Gson().fromJson(jsonParam, ClientIdentifie.Params.class);
        if(params == null){
            Log_Dev.effetArticle.w(getClass(), "doSerializeParams", "Params nulls");
            params = new Params();
            params.requiredFields = new String[]{};
        }
        if(params.requiredFields == null){
            params.requiredFields = new String[]{};
        }
    }

    @Override
    public RefArticleEffet getRefEffet() {
        return RefArticleEffet.client_identifie;
    }


    @Override
    protected boolean availableSCO() {
        return false;
    }

    @Override
    public void onAjoutPanier(final EffectDatas.AjoutPanierDatas element) {
        serializeParams();
        effet(element.activity, element.doc, element.article, LMBArticleEffetAssocie.Declenchement.ajout_panier, new GetResponse<Boolean>() {
            @Override
            public void onResponse(Boolean isSuccess) {
                // The subclass must answer with a non-null Boolean, which is unboxed here: true
                // validates the line and false refuses it.
                if(isSuccess){
                    element.validate();
                } else {
                    element.refuse();
                }
            }
        });
    }

    @Override
    public void onEncaissement(EffectDatas.EffectLineData data, GetResponse<Boolean> response) {
        serializeParams();
        effet(data.activity, data.doc, data.line.getArticle(), LMBArticleEffetAssocie.Declenchement.encaissement, response);
    }

    protected abstract void effet(Activity activity, final LMDocument doc, LMBArticle article, LMBArticleEffetAssocie.Declenchement declenchement, GetResponse<Boolean> response);
}
