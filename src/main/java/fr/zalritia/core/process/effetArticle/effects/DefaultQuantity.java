/*
 * Article effect that supplies a default quantity when an article is added to the cart. It also
 * offers a static lookup that reads the default and a lock flag directly from the stored effect
 * parameters, without creating an effect instance.
 */
package fr.zalritia.core.process.effetArticle.effects;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.process.effetArticle.ArticleEffet;
import fr.zalritia.core.process.effetArticle.RefArticleEffet;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;

import org.json.JSONObject;

public class DefaultQuantity extends ArticleEffet implements EffectDatas.OnAjoutPanier {

    /**
     * Result of get: defautQte as stored, and lockQte true only when locked_quantity equals 1.
     */
    public static class DefautQteDatas {
        public BigDecimal defautQte;
        public boolean lockQte;
    }

    private static class Params{
        @SerializedName("default_quantity")
        BigDecimal defaultQuantity;

        @SerializedName("locked_quantity")
        Integer lockedQuantity;
    }

    private Params params;


    @Override
    public RefArticleEffet getRefEffet() {
        return RefArticleEffet.default_quantity;
    }
    @Override
    protected boolean availableSCO() {
        return true;
    }



    @Override
    protected void doSerializeParams() {
        params = new Gson().fromJson(jsonParam, DefaultQuantity.Params.class);

        if(params == null){
            Log_Dev.effetArticle.w(getClass(), "doSerializeParams", "Params nulls");
            params = new DefaultQuantity.Params();
            // Fallback when no JSON parses: quantity one, not locked.
            params.defaultQuantity = BigDecimal.ONE;
            params.lockedQuantity = 0;
        }
    }

    /**
     * Returns null when getParamsFor finds no default_quantity parameters for the article, so
     * callers must check before use.
     */
    public static DefautQteDatas get(long idArticle){
        JSONObject params = RefArticleEffet.getParamsFor(RefArticleEffet.default_quantity, idArticle);

        if(params != null) {
            DefautQteDatas datas = new DefautQteDatas();
            datas.defautQte = GetterUtil.getBigDecimal(params, "default_quantity");
            datas.lockQte = GetterUtil.getInt(params, "locked_quantity") == 1;

            return datas;
        }
        return null;
    }

    @Override
    public void onAjoutPanier(EffectDatas.AjoutPanierDatas element) {
        serializeParams();
        // Always accepts and replaces the requested quantity with the configured one; if the JSON
        // omits default_quantity, the quantity passed on is null, and the lock flag is not read on
        // this path.
        element.listener.onResponse(new EffectDatas.Result(true, element.vendeur, element.article, params.defaultQuantity));
    }

}
