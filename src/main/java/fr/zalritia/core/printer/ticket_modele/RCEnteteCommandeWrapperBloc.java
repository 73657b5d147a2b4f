/*
 * Order header: it reuses the RC receipt header but shows the article count unless the parameters
 * turn it off, uses the order date label and takes getRefCaisse from the LMBCommande itself.
 */
package fr.zalritia.core.printer.ticket_modele;

import fr.zalritia.core.R;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.utils.GetterUtil;

import org.json.JSONObject;

public class RCEnteteCommandeWrapperBloc extends RCEnteteTicketWrapperBloc{
    @Override
    public BlocType getType() {
        return BlocType.EnteteCommandeRC;
    }

    @Override
    public void manageOthersParams(JSONObject params, LMBImpressionTicketModele.ImpressionTicketModelType type) {
        //Pour une commande, le nombre d'articles est affiché par défaut.
        this.showNbArticle = GetterUtil.getBoolean(params, SHOW_NB_ARTICLE, true);
    }

    @Override
    protected int getStringDateID() {
        return R.string.commande_wrapper_date;
    }

    @Override
    protected String getRefCaisse(LMDocument doc) {
        // Any other document type falls back to the parent's reference.
        if (doc instanceof LMBCommande) {
            return ((LMBCommande)doc).getRefCaisse();
        }
        return super.getRefCaisse(doc);
    }
}
