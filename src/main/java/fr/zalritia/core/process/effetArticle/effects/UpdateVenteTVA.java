/*
 * Article effect that replaces a sale article's VAT when a chosen document characteristic holds a
 * configured value. The tax comes from id_taxe when it resolves; otherwise a new VAT is built from
 * taux_tva. update_tarif_ttc picks which unit price is kept and which is recalculated.
 * onAjoutPanier applies this to an article as it is added to the cart. The static onCaracChanged
 * re-evaluates every standard line of a document after its characteristics change, and resets
 * lines whose condition no longer holds.
 */
package fr.zalritia.core.process.effetArticle.effects;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import fr.zalritia.core.compta.Maths;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.articles.LMBTaxe;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.document.LMDocumentWithCarac;
import fr.zalritia.core.process.effetArticle.ArticleEffet;
import fr.zalritia.core.process.effetArticle.RefArticleEffet;

import java.math.BigDecimal;
import java.util.List;

public class UpdateVenteTVA extends ArticleEffet implements EffectDatas.OnAjoutPanier {

    private Params params;

    @Override
    public RefArticleEffet getRefEffet() {
        return RefArticleEffet.update_vente_tva;
    }

    @Override
    protected void doSerializeParams() {
        params = new Gson().fromJson(jsonParam, Params.class);
        if (params == null) {
            // Without JSON, these defaults stop later field reads from failing on a null params
            // object.
            Log_Dev.effetArticle.w(getClass(), "doSerializeParams", "Params nulls");
            params = new Params();
            params.idCarac = -1l;
            params.value = "";
            params.tauxTva = 0f;
            params.idTaxe = -1l;
            params.updateTtc = 0;
        }
    }

    @Override
    protected boolean availableSCO() {
        return true;
    }

    @Override
    public void onAjoutPanier(EffectDatas.AjoutPanierDatas datas) {
        serializeParams();
        // Documents without characteristics, or whose characteristic doesn't match, leave the
        // article untouched; the listener still gets a success result either way.
        if(datas.doc instanceof LMDocumentWithCarac) {
            LMDocumentWithCarac docWithCarac = (LMDocumentWithCarac) datas.doc;
            String value = docWithCarac.getDocCaracValue(params.idCarac);
            if (value != null && value.equals(params.value)) {
                LMBTaxe tva = null;
                // The stored tax is tried first; when id_taxe is null or doesn't resolve, a VAT is
                // built from the configured rate.
                if(params.idTaxe != null){
                    tva = (LMBTaxe)UIFront.getById(LMBTaxe.class, params.idTaxe);
                }
                if(tva == null) tva = LMBTaxe.newTVA(params.tauxTva);
                // With 1 the HT price is kept and TTC is recalculated from it under the new tax;
                // any other value keeps TTC and recalculates HT. Each new price is computed from
                // the old one before upsertTVA and set after it.
                if (params.updateTtc == 1) {
                    BigDecimal puTTC = Maths.getTTCOf(datas.article.getPuHT(), tva);
                    datas.article.upsertTVA(tva);
                    datas.article.setPuTTC(puTTC);
                } else {
                    BigDecimal puHT = Maths.getHTOf(datas.article.getPuTTC(), tva);
                    datas.article.upsertTVA(tva);
                    datas.article.setPuHT(puHT);
                }

                String msg = "Etat de l'article après application de la nouvelle TVA : "+datas.article.getLibelle() +
                        " puttc "+datas.article.getPuTTC() +
                        " puht "+datas.article.getPuHT() +
                        " tva "+datas.article.getTVA().getLibelle()
                ;
                Log_Dev.effetArticle.i(UpdateVenteTVA.class, "onAjoutPanier", msg);
            }
        }
        // Always reports success, with the vendor, article and quantity passed in.
        datas.listener.onResponse(new EffectDatas.Result(true, datas.vendeur, datas.article, datas.qte));
    }

    public static void onCaracChanged(LMDocument doc) {
        if (doc instanceof LMDocumentWithCarac) {
            LMDocumentWithCarac docWithCarac = (LMDocumentWithCarac) doc;

            // The content list must hold only standard lines, since each one is cast for the loop.
            for(LMBDocLineStandard line : (List<LMBDocLineStandard>) doc.getContentList()){
                // Every parameter set of this effect for the line's article is applied in turn, so
                // with several sets the last one processed decides the line's final tax and
                // prices.
                List<String> paramsList = RefArticleEffet.getAllParams(RefArticleEffet.update_vente_tva, line.getArticle().getKeyValue());
                for(String param : paramsList) {
                    Params p = new Gson().fromJson(param, Params.class);
                    String value = docWithCarac.getDocCaracValue(p.idCarac);
                    boolean isValided = value != null && value.equals(p.value);
                    if (isValided) {
                        LMBTaxe taxe = null;
                        if(p.idTaxe != null){
                            taxe = (LMBTaxe) UIFront.getById(LMBTaxe.class, p.idTaxe);
                        }
                        if(taxe == null)
                            taxe = LMBTaxe.newTVA(p.tauxTva);
                        // TTC is always computed from the current HT but only written when
                        // update_tarif_ttc is 1; otherwise the line gets the new tax and keeps its
                        // earlier TTC.
                        BigDecimal puTTC = Maths.getTTCOf(line.getPuHt(), taxe);
                        line.upsertTVA(taxe);
                        if(p.updateTtc == 1){
                            line.setPuTtc(puTTC);
                        }
                        String msg = "Etat de la ligne après application de la nouvelle TVA : "+line.toString() +
                                " puttc "+line.getPuTtc() +
                                " puht "+line.getPuHt() +
                                " tva "+line.getTva().getLibelle()
                                ;

                        Log_Dev.effetArticle.i(UpdateVenteTVA.class, "onCaracChanged", msg);
                    }else {
                        // A failed condition restores the article's own tax and prices, undoing an
                        // earlier application to this line.
                        line.refreshTaxeFromArticle();
                        line.refreshPuFromArticle();
                        String msg = "Etat de la ligne après reinitialisation de l'ancienne TVA : "+line.toString() +
                                " puttc "+line.getPuTtc() +
                                " puht "+line.getPuHt() +
                                " tva "+line.getTva().getLibelle()
                                ;
                        Log_Dev.effetArticle.i(UpdateVenteTVA.class, "onCaracChanged", msg);
                    }
                }
            }
        }
    }

    private static class Params{
        @SerializedName("id_carac")
        Long idCarac;
        @SerializedName("value")
        String value;
        @SerializedName("taux_tva")
        float tauxTva;
        @SerializedName("id_taxe")
        Long idTaxe;
        @SerializedName("update_tarif_ttc") //On garde le puht et se conforme au nouveau puttc en le réactualisant
        int updateTtc;
    }
}
