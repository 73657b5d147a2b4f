/*
 * Manages the tip (pourboire) and donation (don) articles named in the mapping variables. Each
 * feature counts as active only when its flag variable is true and its configured ERP reference
 * matches a local article. The tip popup adds that article to the current document at the amount
 * the user enters, prefilled with any overpayment.
 */
package fr.zalritia.commons.utils;

import android.content.Context;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.communication.PriceInputPopup;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.document.LMBDocLineWithCarac;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.document.OnResultAddDocLine;
import fr.zalritia.core.utils.SQLUtils;

import java.math.BigDecimal;

public class GenerositeClientUtils {
    /**
     * True only if the flag is set and the configured article exists; the lookup runs a database
     * query on every call.
     */
    public static boolean isPourboireActif(){
        Boolean pourboire = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.COMPTA_POURBOIRE_ACTIF);
        return pourboire && GenerositeClientUtils.getArticlePourboire() != null;
    }

    public static boolean isDonActif(){
        Boolean don = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.COMPTA_DON_ACTIF);
        return don && GenerositeClientUtils.getArticleDon() != null;
    }

    /**
     * The configured reference is escaped before being put into the WHERE clause matching
     * articles.ref_erp; callers treat a null result as meaning no such article.
     */
    public static LMBArticle getArticlePourboire(){
        String pourboire = SQLUtils.sqlEscapeString(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.COMPTA_POURBOIRE_ARTICLE));
        return UIFront.get(LMBArticle.class, "articles.ref_erp = "+pourboire);
    }

    public static LMBArticle getArticleDon(){
        String don = SQLUtils.sqlEscapeString(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.COMPTA_DON_ARTICLE));
        return UIFront.get(LMBArticle.class, "articles.ref_erp = "+don);
    }

    public static void launchPopupPourboire(Context context, Runnable onPourboireAdded){
        LMDocument lmVente = DocHolder.getInstance().getCurrentDoc();
        if(lmVente != null){
            // A negative remaining amount means the customer has paid too much.
            BigDecimal resteDu = lmVente.getToPayValue();

            PriceInputPopup priceInputPopup = new PriceInputPopup(CommonsCore.getResourceString(context, R.string.pourboire));
            if(resteDu.compareTo(BigDecimal.ZERO) < 0){
                // Example: a remaining amount of -2.50 prefills the popup with "2.50", so the
                // overpayment can be kept as a tip.
                priceInputPopup.setDefaultValue(resteDu.negate().toPlainString());
            }
            priceInputPopup.setOnValidateListener(result -> {
                // The article is fetched again at validation time, so a configuration changed
                // while the popup is open is taken into account.
                LMBArticle pourboireArticle = GenerositeClientUtils.getArticlePourboire();
                if(pourboireArticle != null){
                    // The entered amount overrides the price on this freshly fetched article
                    // before it becomes a line of the document.
                    pourboireArticle.setPuTTC(new BigDecimal(result));
                    lmVente.addDocLineStdImpl(pourboireArticle, new OnResultAddDocLine("EncaissementActivity") {
                        @Override
                        public void ADDED(LMBDocLineWithCarac result) {
                            // onPourboireAdded runs only once the line has actually been added; a
                            // missing article shows a toast instead.
                            onPourboireAdded.run();
                        }
                    });
                }else{
                    RCToast.makeText(context, CommonsCore.getResourceString(context, R.string.error_pourboire_article_absent));
                }
            });
            priceInputPopup.show(context);
        }else{
            // Without a current document there is nothing to attach a tip to, so only an error
            // toast is shown.
            RCToast.makeText(context, CommonsCore.getResourceString(context, R.string.error_pourboire_no_document));
        }
    }
}
