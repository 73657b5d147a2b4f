/*
 * Receipt header variant with a show_nb_article setting. The setting is read from the model
 * parameters, written back by toJson, reported by checkNF when off, and passed to the parent
 * through isShowNbArticles.
 */
package fr.zalritia.core.printer.ticket_modele;

import fr.zalritia.core.utils.GetterUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RCEnteteTicketWrapperBloc extends EnteteTicketWrapperBloc {

    protected final static String SHOW_NB_ARTICLE = "show_nb_article";

    /**
     * Starts true, then manageOthersParams replaces it with the parameter value.
     */
    protected boolean showNbArticle = true;

    public RCEnteteTicketWrapperBloc() {
    }

    @Override
    public void manageOthersParams(JSONObject params, LMBImpressionTicketModele.ImpressionTicketModelType type) {
        // Unlike the order header, this call passes no explicit default.
        this.showNbArticle = GetterUtil.getBoolean(params, SHOW_NB_ARTICLE);
    }

    @Override
    protected String checkNF() {
        String nf = super.checkNF();
        if (!showNbArticle) {
            // Each setting that is turned off adds one line to the checkNF text.
            nf += "ShowNbArticles : false" + "\n";
        }
        return nf;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put(SHOW_NB_ARTICLE, showNbArticle);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public BlocType getType() {
        return BlocType.EnteteTicketRC;
    }

    @Override
    protected boolean isShowNbArticles() {
        return showNbArticle;
    }


}
