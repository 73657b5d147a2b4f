package fr.zalritia.commons.activities.popup;

import android.app.Activity;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.communication.CheckPopupNice;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.liaisons.ArticleLinkedObject;
import fr.zalritia.core.model.document.LMBDocLineWithCarac;
import fr.zalritia.core.model.document.OnResultAddDocLine;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * After an article is added, offers the articles linked to it (ArticleLinkedObject): the seller
 * ticks those to add, each added with the quantity of the line times its link's quantity ("qte"
 * in the link's settings, 1 by default). The listener is told once it is over, also when there is
 * nothing to offer.
 */
public class AssociatedArticleProcess {

    public interface OnPopupAssociatedArticleValidatedListener {
        void onValidated();
    }

    public static void start(Activity activity, LMBDocLineWithCarac docLine, BigDecimal qte, ArticleLinkedObject linkedObject, OnPopupAssociatedArticleValidatedListener listener) {
        List<CheckPopupNice.Checkable> checkables = new ArrayList<>();
        if (linkedObject != null) {
            for (ArticleLinkedObject.Liaison liaison : linkedObject.getLiaisons()) {
                LMBArticle article = liaison.getArticle();
                if (article != null) {
                    checkables.add(new CheckPopupNice.Checkable(article.getLibelle(), false, liaison));
                }
            }
        }
        if (checkables.isEmpty()) {
            listener.onValidated();
            return;
        }
        final BigDecimal multiplier = qte == null ? BigDecimal.ONE : qte;
        CheckPopupNice popup = new CheckPopupNice(activity.getString(R.string.associated_articles));
        popup.addCheckableItem(checkables);
        popup.setOnValidateListener((checked, unchecked) -> {
            for (CheckPopupNice.Checkable checkable : checked) {
                ArticleLinkedObject.Liaison liaison = (ArticleLinkedObject.Liaison) checkable.get();
                BigDecimal qteLiee = liaison.params != null && liaison.params.has("qte") ? GetterUtil.getBigDecimal(liaison.params.opt("qte")) : BigDecimal.ONE;
                DocHolder.getInstance().addDocLineStdImpl(liaison.getArticle(), qteLiee.multiply(multiplier), new OnResultAddDocLine("AssociatedArticleProcess") {
                });
            }
            listener.onValidated();
        });
        popup.show(activity);
    }
}
