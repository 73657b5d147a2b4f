/*
 * Context objects and callback interfaces that carry an activity, a document and an article into
 * article effects, with one interface per trigger. AjoutPanierDatas adds the seller, the quantity
 * and a Result listener. An add-to-cart effect answers through validate, refuse or the
 * two-argument validate, and updateWith copies a Result's article and quantity back into the
 * object.
 */
package fr.zalritia.core.process.effetArticle.effects;

import android.app.Activity;

import fr.zalritia.core.GetResponse;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMDocument;

import java.math.BigDecimal;

public class EffectDatas {
    public interface OnAjoutPanier{
        void onAjoutPanier(AjoutPanierDatas datas);
    }
    public interface OnEncaissement{
        void onEncaissement(EffectLineData line, GetResponse<Boolean> callBack);
    }

    public interface OnVenteValidation{
        void onVenteValidation(EffectLineData line, GetResponse<Boolean> callBack);

    }

    public interface OnVenteSolde{
        void onVenteSolde(LMDocument doc, GetResponse<Boolean> callBack);
    }

    /**
     * Outcome of an add-to-cart effect; article and qte may differ from the request when an effect
     * replaces them, as DefaultQuantity does for qte.
     */
    public static class Result{
        public boolean success;
        public LMBVendeur vendeur;
        public LMBArticle article;
        public BigDecimal qte;

        public Result(boolean success, LMBVendeur vendeur, LMBArticle article, BigDecimal qte){
            this.success = success;
            this.vendeur = vendeur;
            this.article = article;
            this.qte = qte;
        }

    }

    public Activity activity;
    public LMDocument doc;
    public LMBArticle article;

    public EffectDatas(Activity activity, LMDocument doc, LMBArticle article){
        this.activity = activity;
        this.doc = doc;
        this.article = article;
    }

    /**
     * Runs the runnable on the activity's UI thread: at once if already on that thread, otherwise
     * queued on it.
     */
    public void postOnMain(Runnable runnable){
        activity.runOnUiThread(runnable);
    }


    public static class EffectLineData extends EffectDatas{
        public LMBDocLineStandard line;

        public EffectLineData(Activity activity, LMDocument doc, LMBDocLineStandard line) {
            // The article is read from the line, so line must be non-null.
            super(activity, doc, line.getArticle());
            this.line = line;
        }
    }


    public static class AjoutPanierDatas extends EffectDatas {
        public LMBVendeur vendeur;
        public BigDecimal qte;
        /**
         * Must be set with setListener before validate, refuse or validate(a, q), each of which
         * calls it directly.
         */
        public GetResponse<Result> listener;

        public AjoutPanierDatas(Activity activity, LMDocument doc, LMBArticle article, BigDecimal qte){
            super(activity, doc, article);
            this.qte = qte;
        }

        public void setListener(GetResponse<Result> listener) {
            this.listener = listener;
        }

        public void setVendeur(LMBVendeur vendeur) {
            this.vendeur = vendeur;
        }

        public void validate(){
            listener.onResponse(
                    new EffectDatas.Result(true, vendeur, article, qte)
            );
        }
        public void validate(LMBArticle a, BigDecimal q){
            listener.onResponse(
                    new EffectDatas.Result(true, vendeur, a, q)
            );
        }
        public void refuse(){
            listener.onResponse(
                    new EffectDatas.Result(false, vendeur, article, qte)
            );
        }

        /**
         * Copies only article and qte; success and vendeur in r are not used.
         */
        public void updateWith(EffectDatas.Result r){
            article = r.article;
            qte = r.qte;
        }
    }
}
