/*
 * Wraps payloads about ticket duplicate reasons in results without touching the database. An
 * update builds the LMBTicketMotifDuplicata straight from the JSON. A delete carries only
 * id_ticket_motif_duplicata.
 */
package fr.zalritia.core.connecteurs.esb2.factory.vente;

import fr.zalritia.core.connecteurs.esb2.LMBMessageResult;
import fr.zalritia.core.connecteurs.esb2.factory.LMBFactory;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.document.LMBTicketMotifDuplicata;
import fr.zalritia.core.utils.GetterUtil;

import org.json.JSONObject;

public class LMBTicketMotifDuplicataFactory implements LMBFactory<LMBArticle> {

    public LMBTicketMotifDuplicataFactory() {

    }

    @Override
    public LMBMessageResult update(JSONObject object) {
        LMBTicketMotifDuplicata tmd = new LMBTicketMotifDuplicata(object);
        return new LMBMessageResult(LMBMessageResult.MessageResultType.INSERT_OR_UPDATE, tmd);
    }

    @Override
    public LMBMessageResult delete(JSONObject object) {
        LMBTicketMotifDuplicata tmd = new LMBTicketMotifDuplicata();
        tmd.setKeyValue(GetterUtil.getLong(object, "id_ticket_motif_duplicata"));
        return new LMBMessageResult(LMBMessageResult.MessageResultType.DELETED, tmd);
    }
}
