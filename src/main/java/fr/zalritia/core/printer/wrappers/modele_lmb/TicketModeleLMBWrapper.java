/*
 * Base for wrappers that render a document through a ticket template. initJsonWrapper follows a
 * fixed order. It first calls the initBeforeJSON hook, then loads full articles for lines with
 * characteristics, then creates a JsonWrapper keyed by getModelKeyValue and getModelContentType.
 * Next it lets the subclass's template fill it with the getModelParam result, and finally cuts and
 * ends. The doc field is shared by all of these steps and by the identity getters, which fall back
 * to 0, "" or 1 when doc is null.
 */
package fr.zalritia.core.printer.wrappers.modele_lmb;

import android.content.Context;

import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.document.LMBDocLine;
import fr.zalritia.core.model.document.LMBDocLineWithCarac;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.printer.ticket_modele.LMBImpressionTicketModele;
import fr.zalritia.core.printer.ticket_modele.param.LMBModelParam;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.core.printer.wrappers.LMBWrapper;
import fr.zalritia.core.utils.Utils;

import java.util.List;

public abstract class TicketModeleLMBWrapper extends LMBWrapper {

    protected LMBModelParam modelParam;
    protected LMDocument doc;

    protected boolean ticketElectronique = false;

    /**
     * Logs the caller's stack only when the printers logger has info enabled, then stores the
     * document as given.
     */
    public TicketModeleLMBWrapper(LMDocument document) {
        if (Log_Dev.printers.i())
            Log_Dev.printers.i(getClass(), "<init>", Utils.getLogStack());
        doc = document;
    }

    @Override
    public String getRefDoc() {
        return doc.getReference();
    }

    @Override
    public void initJsonWrapper(Context context) {
        initBeforeJSON(context);
        // Runs before the template generates output, so lines with characteristics already hold
        // their full article when the template reads them.
        loadArticles();
        LMBImpressionTicketModele modele = getModele();
        jsonWrapper = new JsonWrapper(1, getModelKeyValue(), getModelContentType());
        modelParam = getModelParam();
        modele.generateWrapper(context, jsonWrapper, doc, modelParam);
        jsonWrapper.addCut();
        jsonWrapper.end();
    }

    /**
     * Empty hook, run first in initJsonWrapper, for subclasses that need setup before any output.
     */
    protected void initBeforeJSON(Context context) {}

    protected abstract LMBImpressionTicketModele getModele();

    protected long getModelKeyValue(){
        return doc.getKeyValue();
    };

    protected String getModelContentType(){
        return doc.getDocTypeString();
    }

    /**
     * A null default means the template receives no parameters unless a subclass overrides this.
     */
    protected LMBModelParam getModelParam() {
        return null;
    }

    /**
     * Can only switch the flag on; nothing here resets it to false.
     */
    public void setTicketElectronique() {
        ticketElectronique = true;
    }

    /**
     * The unchecked cast assumes every element of doc.getContentList() is an LMBDocLine, or
     * iteration throws ClassCastException. Lines without characteristics are left untouched.
     */
    protected void loadArticles(){
        for (LMBDocLine ldl : (List<LMBDocLine>) doc.getContentList()) {
            if(ldl instanceof LMBDocLineWithCarac) {
                ((LMBDocLineWithCarac) ldl).loadFullArticle();
            }
        }
    }

    @Override
    public long getIdObjet() {
        return doc != null ? doc.getKeyValue() : 0;
    }

    @Override
    public String getUuidObjet() {
        return doc != null ? doc.getLmUuid() : "";
    }

    @Override
    public String getCodeBarreObjet() {
        return doc != null ? doc.getCodeBarre() : "";
    }

    @Override
    public Long getVersion() {
        // When doc is set, its getVersion() must be non-null, because longValue() is called on it.
        return doc != null ? doc.getVersion().longValue() : 1L;
    }
}
