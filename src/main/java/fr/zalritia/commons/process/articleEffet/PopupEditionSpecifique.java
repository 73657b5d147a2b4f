/*
 * Opens the editing screen for an article with the pp_edition_specifique effect. The ref_editeur
 * value in the article's JSON picks a specific editor, and EDIT_VENTE_LINE_ACOMPTE_CCM is the only
 * one. It shows the customer order popup when the article matches an action of the order passed in
 * extras. Every other outcome, including a failed lookup or an exception, falls through to the
 * free cash-in popup, started for result with requestCode.
 */
package fr.zalritia.commons.process.articleEffet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import fr.zalritia.commons.activities.panier.Panier;
import fr.zalritia.commons.popup.client.PopupGLCommande;
import fr.zalritia.commons.popup.lineEdition.PopUpEncaissementLibre;
import fr.zalritia.core.GL.CCM.CCM_CommandeActionInfos;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.articles.EncaissementLibre;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.clients.GLClients.GLClientCommande;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.process.effetArticle.ArticleEffet;
import fr.zalritia.core.process.effetArticle.RefArticleEffet;
import fr.zalritia.core.utils.GetterUtil;

import org.json.JSONObject;

public class PopupEditionSpecifique extends ArticleEffet {
    @Override
    public RefArticleEffet getRefEffet() {
        return RefArticleEffet.pp_edition_specifique;
    }

    private enum SPEC_RC_popup_edition_vente_lines {
         EDIT_VENTE_LINE_ACOMPTE_CCM;
    }

    public static void open(Activity activity, LMBVendeur currentVendeur, LMBArticle articleElected, JSONObject m_JSON, Bundle extras, int requestCode, Panier.RCResultAddArticleListener updateArticleListener) {
        String refEditeur = GetterUtil.getString(m_JSON, "ref_editeur");
        try {
            // valueOf throws for a missing or unknown ref_editeur. The catch below logs it, and
            // the code continues to the generic popup.
            SPEC_RC_popup_edition_vente_lines ref = SPEC_RC_popup_edition_vente_lines.valueOf(refEditeur);
            switch (ref) {
                case EDIT_VENTE_LINE_ACOMPTE_CCM:
                    GLClientCommande commande = new GLClientCommande(GetterUtil.getJson(extras.getString("CCM_JSON_COMMANDE")));
                    LMDocument.SourceAddArticle sourceAddArticle = LMDocument.SourceAddArticle.get(extras);
                    // The order is read from the CCM_JSON_COMMANDE extra. A null result means the
                    // article is not one of the order's actions, so the break leads to the generic
                    // popup.
                    CCM_CommandeActionInfos ccm_commandeActionInfos = CCM_CommandeActionInfos.getInstanceFromArticleID(articleElected.getKeyValue(), commande);
                    if (ccm_commandeActionInfos != null) {
                        Log_Dev.ccm.i(PopupEditionSpecifique.class, "open", "Commande : " + commande + " type d'action : " + ccm_commandeActionInfos.getActionsType().name());
                        PopupGLCommande.show(activity, currentVendeur, sourceAddArticle, commande, ccm_commandeActionInfos, updateArticleListener);
                        return;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log_Dev.article.e(PopupEditionSpecifique.class, "open", e.getMessage());
        }
        Intent popup = new Intent(activity, PopUpEncaissementLibre.class);

        // Without an article, one is built from the free cash-in data, so the popup always
        // receives an "article" parcelable.
        if (articleElected == null) {
            articleElected = new LMBArticle(EncaissementLibre.getEncaissementLibre().getAllDatas());
        }
        Bundle intentsBundle = new Bundle();
        intentsBundle.putParcelable("article", articleElected);
        popup.putExtras(intentsBundle);
        // The extras are copied and added after the article, so an "article" key among them
        // replaces the one set above.
        Bundle bundle = new Bundle();
        bundle.putAll(extras);
        popup.putExtras(bundle);
        activity.startActivityForResult(popup, requestCode);
    }

    @Override
    protected void doSerializeParams() {
    }

    @Override
    protected boolean availableSCO() {
        return false;
    }
}
