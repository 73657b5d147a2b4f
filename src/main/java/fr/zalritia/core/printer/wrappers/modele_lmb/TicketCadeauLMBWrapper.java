/*
 * Builds the print payload for a gift ticket of a document, limited to chosen lines and
 * quantities. The constructor rebuilds each line's docLine from its persisted map, then keeps
 * either the template it was given or the gift-ticket template from TicketModelManager.
 * initJsonWrapper later passes the document and a TicketCadeauModelParam, built from the same
 * list, to that template. It then calls addNonValablePourEncaissement, cuts and ends. getInfosSupp
 * adds the uuid and chosen quantity of each line with a positive quantity.
 */
package fr.zalritia.core.printer.wrappers.modele_lmb;

import android.content.Context;

import fr.zalritia.core.CrashlyticsUtils;
import fr.zalritia.core.connecteurs.esb2.factory.FactoryUtils;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.objectTools.LineAndQtes;
import fr.zalritia.core.printer.ticket_modele.LMBImpressionTicketModele;
import fr.zalritia.core.printer.ticket_modele.TicketModelManager;
import fr.zalritia.core.printer.ticket_modele.param.LMBModelParam;
import fr.zalritia.core.printer.ticket_modele.param.TicketCadeauModelParam;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.core.printer.wrappers.LMBWrapper;
import fr.zalritia.core.printer.wrappers.WrapperType;
import fr.zalritia.core.utils.JsonUtils;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TicketCadeauLMBWrapper extends TicketModeleLMBWrapper {

    /**
     * Set once in the constructor and returned by getModele, so generation always uses the
     * template picked there.
     */
    private final LMBImpressionTicketModele ticketModele;

    /**
     * Each entry's docLine has been replaced by the result of parseDocLineVente before it is
     * stored. The same list backs every TicketCadeauModelParam and the "lines" array of
     * getInfosSupp.
     */
    private List<LineAndQtes> lineAndQtes;

    public static LMBWrapper getWrapper(LMDocument document, List<LineAndQtes> lineAndQtes){
        return new TicketCadeauLMBWrapper(document, lineAndQtes);
    }

    public static LMBWrapper getWrapper(LMDocument document, List<LineAndQtes> lineAndQtes, LMBImpressionTicketModele modele){
        return new TicketCadeauLMBWrapper(document, lineAndQtes, modele);
    }

    /**
     * initLineAndQtes runs before the template is chosen. It needs a non-null list whose entries
     * each have a docLine with an article, because its loop dereferences both. A null template
     * falls back to the manager's gift-ticket template.
     */
    public TicketCadeauLMBWrapper(LMDocument document, List<LineAndQtes> lineAndQtes, LMBImpressionTicketModele modele) {
        super(document);
        initLineAndQtes(lineAndQtes);
        if(modele == null) {
            ticketModele = TicketModelManager.getInstance().getTicketCadeauModel();
        }else {
            this.ticketModele = modele;
        }
    }

    /**
     * Works on the caller's list in place: each entry's docLine field is overwritten, and that
     * same list object is then kept.
     */
    private void initLineAndQtes(List<LineAndQtes> lineAndQtes){
        for (LineAndQtes l : lineAndQtes) {
            // Reconstruit chaque ligne à partir de ses données persistées
            l.docLine = FactoryUtils.DocumentUtils.parseDocLineVente(l.docLine.getIdDocument(), JsonUtils.mapToJSON(l.docLine.getMapForPersistency()), l.docLine.getArticle().getKeyValue(), null);
        }
        this.lineAndQtes = lineAndQtes;
    }

    public TicketCadeauLMBWrapper(LMDocument document, List<LineAndQtes> lineAndQtes) {
        this(document, lineAndQtes, null);
    }

    /**
     * Follows the parent's order, with two differences. The JsonWrapper key and type come straight
     * from doc, not from getModelKeyValue and getModelContentType. addNonValablePourEncaissement
     * is inserted after the template output and before the cut, so its output lands above the cut.
     */
    @Override
    public void initJsonWrapper(Context context) {
        initBeforeJSON(context);
        loadArticles();
        LMBImpressionTicketModele modele = getModele();
        jsonWrapper = new JsonWrapper(1, doc.getKeyValue(), doc.getDocTypeString());
        modelParam = getModelParam();
        modele.generateWrapper(context, jsonWrapper, doc, modelParam);
        addNonValablePourEncaissement(context);
        jsonWrapper.addCut();
        jsonWrapper.end();
    }

    @Override
    protected LMBImpressionTicketModele getModele(){
        return ticketModele;
    }


    /**
     * Builds a new parameter object on each call, wrapping the current lineAndQtes.
     */
    @Override
    protected LMBModelParam getModelParam() {
        return new TicketCadeauModelParam(lineAndQtes);
    }

    @Override
    public WrapperType getTypeObjet() {
        return WrapperType.TICKET_CADEAU;
    }


    /**
     * Entries with a null docLine are recorded through Crashlytics, logged and skipped. Entries
     * with a zero or negative selectedQte are skipped without a report. For example, quantities 2
     * and 0 give one entry with qte "2", and 1.50 stays "1.50" because toPlainString keeps the
     * scale. If every entry is skipped, "lines" is an empty array. A null or empty list returns
     * the parent's infos with no "lines" key.
     */
    @Override
    public JSONObject getInfosSupp() {
        if(lineAndQtes != null && !lineAndQtes.isEmpty()){
            JSONObject infosSupp = super.getInfosSupp();
            JSONArray qtesJSON = new JSONArray();
            for (LineAndQtes lq : lineAndQtes) {
                if(lq.docLine != null){
                    if(lq.selectedQte.compareTo(BigDecimal.ZERO) > 0) {
                        JSONObject oLineQte = new JSONObject();
                        Utils.JSONUtils.put(oLineQte, "uuid_lm", lq.docLine.getLmUuid());
                        Utils.JSONUtils.put(oLineQte, "qte", lq.selectedQte.toPlainString());
                        Utils.JSONUtils.put(qtesJSON, oLineQte);
                    }
                }else{
                    CrashlyticsUtils.recordException(new Exception("La docline est null"));
                    Log_Dev.printers.w(TicketCadeauLMBWrapper.class, "getInfosSupp", "La docLine est null");
                }
            }
            Utils.JSONUtils.put(infosSupp, "lines", qtesJSON);
            return infosSupp;
        }else{
            return super.getInfosSupp();
        }
    }
}
