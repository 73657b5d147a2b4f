/*
 * Finds lines of a return document that its source sales already record as returned in another
 * sale, and builds an HTML alert listing those lines. The one-argument start gets the source sales
 * through GetVentesSources. The two-argument form reuses sales the caller already holds. isSuccess
 * gives the pass/fail answer, and getMessage builds the text for the failing case.
 */
package fr.zalritia.core.process.retourArticle;

import android.content.Context;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.document.LMBDocLineVente;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.utils.DocumentUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CheckLinesAlreadyReturned{

    private List<LMBDocLineVente> docLinesAlreadyReturned;

    public static CheckLinesAlreadyReturned start(LMBVente document){
        return start(document, GetVentesSources.start(document));
    }

    public static CheckLinesAlreadyReturned start(LMBVente document, List<LMBVente> ventesSources){
        return new CheckLinesAlreadyReturned(getLinesAlreadyReturned(document, ventesSources));
    }

    /**
     * Joins, in source order, the lines each sale reports as returned in a sale other than
     * document. Lines that appear under several sources are kept each time, and an empty source
     * list gives an empty list.
     */
    public static List<LMBDocLineVente> getLinesAlreadyReturned(LMBVente document, List<LMBVente> ventesSources){
        List<LMBDocLineVente> docLines = new ArrayList<>();
        for(LMBVente vente : ventesSources){
            docLines.addAll(vente.getDocLinesReturnedInOtherVente(document));
        }
        return docLines;
    }

    public CheckLinesAlreadyReturned(List<LMBDocLineVente> docLinesAlreadyReturned){
        this.docLinesAlreadyReturned = docLinesAlreadyReturned;
    }

    public boolean isSuccess(){
        // A null list counts as success, the same as an empty one.
        return docLinesAlreadyReturned == null || docLinesAlreadyReturned.isEmpty();
    }

    public String getMessage(Context context){
        String message = CommonsCore.getResourceString(context, R.string.alert_line_already_returned);
        // Each line adds one entry after two breaks. For example, two lines give the intro text,
        // two "- label" entries, then the closing text.
        for (LMBDocLineVente line : docLinesAlreadyReturned) {
            message += "<br/><br/>- " + line.getArticle().getLibelle();
            try {
                // The date comes from the first recorded return instance. If reaching it throws,
                // for example because no instance exists, the error is logged and the entry keeps
                // only the label. A blank date is also left out.
                String dateLine = line.getDetailsQteRetour().getListInstancesRetour().get(0).getDate();
                if(StringUtils.isNotBlank(dateLine))
                    message += " : " + CommonsCore.getResourceString(context, R.string.alert_line_already_returned_line, dateLine);
            }
            catch (Exception e){
                Log_Dev.general.w(DocumentUtils.class, "CheckLinesAlreadyReturned#getMessage", e);
            }
        }
        message += "<br/><br/>" + CommonsCore.getResourceString(context, R.string.alert_line_already_returned_end_message);
        return message;
    }

}
