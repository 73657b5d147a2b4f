/*
 * Keeps the one active sales document behind a static holder and forwards most edits (lines,
 * quantities, client, coupons, tariff, seller) to it. Many mutators first create a document
 * through the subclass's instanciateNewDoc when none is open, using the pending idTarif.
 * Subclasses set the document kind; while no document exists, type questions go to defaultType.
 * Replacing a document goes through requestNewDocument, which asks for confirmation when payments
 * or lines exist, then through setCurrentDocument, which parks the previous sale and marks the new
 * one in progress. The static docNull records when the document became null, so
 * sendDocNullToCrashlytics can report it later.
 */
package fr.zalritia.core.holder;

import android.content.Context;
import android.util.Pair;

import fr.zalritia.core.CrashlyticsUtils;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_Kpi;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.animationMarketing.AMDocContenu;
import fr.zalritia.core.model.animationMarketing.AMVenteEntete;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.compositions.ArticleComposition;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.document.ArticleCaracsCompositions;
import fr.zalritia.core.model.document.DetailPuObject;
import fr.zalritia.core.model.document.DocLineCarac;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBDocLineInfo;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.document.LMDocumentWithCarac;
import fr.zalritia.core.model.document.OnResultAddDocLine;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.model.utils.DocumentEditQteListener;
import fr.zalritia.core.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DocHolder<DOC_TYPE extends CheckVente> {

    /**
     * Static holder returned by getInstance and replaced by setCurrentHolder; it stays null until
     * a holder is registered, and getDocumentOptions reads it directly.
     */
    protected static DocHolder INSTANCE;
    /**
     * Exception stamped with the time the current document became null; cleared when a non-null
     * document is set or once it has been reported, so a report carries the moment of the last
     * clearing.
     */
    private static CrashlyticsUtils.CrashlyticsException docNull;
    /**
     * Active document; null means no sale is open, and most mutators below create one on demand
     * before delegating.
     */
    protected LMDocument currentDoc = null;
    /**
     * Type returned by getCurrentType while currentDoc is null, so isVente, isCommande and similar
     * checks still work before any document exists.
     */
    protected DOC_TYPE defaultType;


    /**
     * Tariff used only while no document exists; filled lazily from DEFAUT_ID_TARIF and passed to
     * the next instanciateNewDoc(long). Once a document exists, setIdTarif writes to the document
     * and leaves this field unchanged.
     */
    private Long idTarif = null;

    /**
     * Plain assignment with no logging, saving or status change; setCurrentDocument adds those
     * around it.
     */
    protected final void setCurrent(LMDocument doc) {
        currentDoc = doc;
    }

    /**
     * Replaces the static holder that getInstance returns; the hashCode is logged so that holder
     * swaps can be traced.
     */
    public static void setCurrentHolder(DocHolder newHolder) {
        Log_Dev.start.i(DocHolder.class, "setCurrentHolder", "[" + newHolder.hashCode() + "]");
        INSTANCE = newHolder;
    }

    @SuppressWarnings("unused")
    public void init() {
    }

    public static DocHolder getInstance() {
        return INSTANCE;
    }

    public boolean hasClient() {
        return currentDoc != null && currentDoc.getClient() != null;
    }

    /**
     * Outcome of requestNewDocument and setCurrentDocument. Enum constants are shared single
     * instances, so the document attached to SET is overwritten by the next call and is seen by
     * every caller that holds SET.
     */
    public enum Result {
        SET,
        REQUEST_CONFIRMATION_HAS_DOC_LINES,
        REQUEST_CONFIRMATION_HAS_PAY_METHS;

        private LMDocument document;

        /**
         * Returns the constant itself, so a caller can attach the document and return the result
         * in one expression.
         */
        public Result setDocument(LMDocument doc) {
            this.document = doc;
            return this;
        }

        public LMDocument getDocument() {
            return document;
        }
    }

    /**
     * Initialiser un nouveau document de type dynamique.
     * L'ID dépend du tarif par défaut prévu.
     */
    protected final void instanciateNewDoc() {
        // The log string is built only when logging is enabled, which avoids calling hashCode and
        // getLmUuid otherwise.
        if (Log_Dev.vente.i()){
            String doc = "null";
            if(currentDoc != null){
                doc = "[" + currentDoc.hashCode() + " - " + currentDoc.getLmUuid() + "]";
            }
            Log_Dev.vente.i(DocHolder.class, "instanciateNewDoc", doc);
        }
        // Null only if no tariff was ever set; after clearCurrentDoc the field already holds the
        // default, so it is reused as is.
        if(idTarif == null){
            idTarif = RoverCashVariableInstance.DEFAUT_ID_TARIF.get();
        }
        instanciateNewDoc(idTarif);
    }

    /**
     * Initialiser un nouveau document dynamique.
     *
     * @param idTarif l'ID du tarif que devra prendre le document.
     */
    protected abstract void instanciateNewDoc(long idTarif);

    /**
     * Each subclass decides how to switch the holder to delivery-note, sale or order mode,
     * typically through setCurrentDocType.
     */
    public abstract void setCurrentDocTypeBlc();

    public abstract void setCurrentDocTypeVente();

    public abstract void setCurrentDocTypeCommande();

    /**
     * Payments are checked before lines, so a document with 2 lines and 1 payment yields
     * REQUEST_CONFIRMATION_HAS_PAY_METHS and one with 2 lines and 0 payments yields
     * REQUEST_CONFIRMATION_HAS_DOC_LINES. With no open document both lists are empty and the
     * switch happens at once. After confirmation the caller calls setCurrentDocument itself.
     */
    public synchronized Result requestNewDocument(LMDocument doc) {
        if (Log_Dev.vente.i()){
            String docLog = "null";
            if(doc != null){
                docLog = "[" + doc.hashCode() + " - " + doc.getLmUuid() + "]";
            }
            Log_Dev.vente.i(DocHolder.class, "requestNewDocument", docLog);
        }
        if (!getReglementList().isEmpty()) {
            return Result.REQUEST_CONFIRMATION_HAS_PAY_METHS;
        } else if (!getContentList().isEmpty()) {
            return Result.REQUEST_CONFIRMATION_HAS_DOC_LINES;
        } else {
            return setCurrentDocument(doc);
        }
    }

    public synchronized Result setCurrentDocument(LMDocument doc) {
        if (Log_Dev.vente.i()) {
            String docLog = "null";
            if(doc != null){
                docLog = "[" + doc.hashCode() + " - " + doc.getLmUuid() + "]";
            }
            Log_Dev.vente.i(DocHolder.class, "setCurrentDocument", docLog);
        }

        // The outgoing sale is put on waiting and saved before the field is overwritten, so it
        // stays retrievable rather than being dropped.
        if(isNotNull() && currentDoc instanceof LMBVente) {
            ((LMBVente) currentDoc).setWaiting();
            currentDoc.save();
        }

        setCurrent(doc);

        // Passing null clears the document; the exception is stamped now so a later
        // sendDocNullToCrashlytics reports when it happened.
        if(currentDoc == null) {
            docNull = new CrashlyticsUtils.CrashlyticsException(new Date() + " : Doc set to null");
            Log_Dev.general.i(DocHolder.class, "setCurrentDocument", "document = null");
        }else{
            docNull = null;
        }

        // Only sales get the in-progress status and an immediate save; other document kinds are
        // stored without any status change.
        if (currentDoc instanceof LMBVente) {
            currentDoc.setData("vente_statut", LMBVente.VenteStatus.encours);
            currentDoc.save();
        }
        return Result.SET.setDocument(currentDoc);
    }

    /**
     * Parks the current document without releasing it; currentDoc still points to it afterwards.
     */
    public void setWaiting() {
        setWaiting(currentDoc);
    }

    /**
     * Only LMBVente documents can be parked. The marketing-animation tables are emptied only when
     * the parked document is the current one, so parking another sale leaves the open sale's
     * marketing data in place.
     */
    public void setWaiting(LMDocument doc) {
        if (doc != null && doc instanceof LMBVente) {
            ((LMBVente) doc).setWaiting();
            doc.doSaveOrUpdate();
            if(doc.isSameAs(currentDoc)) {
                AMDocContenu.cleanTable();
                AMVenteEntete.cleanTable();
            }
        }
    }

    /**
     * With an open document, only that document's tariff changes; otherwise the value waits in the
     * field for the next created document.
     */
    public void setIdTarif(long idTarif) {
        if (isNotNull()) {
            currentDoc.setIdTarif(idTarif);
        } else {
            this.idTarif = idTarif;
        }
    }

    /**
     * Uses the same lazy default as instanciateNewDoc, so the value reported here is the one a new
     * document would receive.
     */
    public long getCurrentIdTarif() {
        if(isNotNull()){
            return currentDoc.getIdTarif();
        } else {
            if(idTarif == null){
                idTarif = RoverCashVariableInstance.DEFAUT_ID_TARIF.get();
            }
            return idTarif;
        }

    }

    @Nullable
    public final LMDocument getCurrentDoc() {
        return currentDoc;
    }

    public final boolean isNull() {
        return currentDoc == null;
    }

    /**
     * True when no document exists, so callers can treat no document and an empty document alike.
     */
    public boolean isEmpty() {
        return currentDoc == null || currentDoc.isEmpty();
    }

    /**
     * True for a document without lines as long as it has a client; false when no document exists.
     */
    public boolean notEmptyOrClient() {
        return currentDoc != null && (!currentDoc.isEmpty() || currentDoc.hasClient());
    }

    public final boolean isNotNull() {
        return currentDoc != null;
    }

    /**
     * Releases the document without saving or cancelling it. The tariff is reset to the default so
     * the next document does not inherit a value set earlier, docNull is stamped, and
     * DOCUMENT_ACTIF, filled by saveActiveDoc, is emptied.
     */
    public void clearCurrentDoc() {
        if(Log_Dev.vente.i()){
            String stack = "\n" + Utils.getLogStack();
            Log_Dev.vente.i(DocHolder.class, "clearCurrentDoc", (currentDoc != null ? "[" + currentDoc.hashCode() + " - " + currentDoc.getLmUuid() + "]" : "null") + stack);
        }
        currentDoc = null;
        idTarif = RoverCashVariableInstance.DEFAUT_ID_TARIF.get();
        docNull = new CrashlyticsUtils.CrashlyticsException(new Date() + " : Doc set to null");
        RoverCashVariableInstance.DOCUMENT_ACTIF.set("");
    }

    /**
     * A validated document is simply released; the call stack is added to the log only when there
     * was no document to validate.
     */
    public void onDocValidated() {
        if (Log_Dev.vente.i()) {
            Log_Dev.vente.i(DocHolder.class, "onDocValidated", (currentDoc != null ? "[" + currentDoc.hashCode() + " - " + currentDoc.getLmUuid() + "]" : "null\n" + Utils.getLogStack()));
        }
        clearCurrentDoc();
    }

    public void cancelCurrentDoc() {
        if (Log_Dev.vente.i()) {
            Log_Dev.vente.i(DocHolder.class, "cancelCurrentDoc", (currentDoc != null ? "[" + currentDoc.hashCode() + " - " + currentDoc.getLmUuid() + "]" : "null"));
        }
        this.cancelCurrentDoc(true);
    }

    /**
     * Cancelling happens on the document itself; with clearDocHolder false the cancelled document
     * stays current in the holder.
     */
    public void cancelCurrentDoc(boolean clearDocHolder) {
        if (Log_Dev.vente.i()) {
            Log_Dev.vente.i(DocHolder.class, "cancelCurrentDoc", (currentDoc != null ? "[" + currentDoc.hashCode() + " - " + currentDoc.getLmUuid() + "]" : "null"));
        }

        if (isNotNull()) {
            currentDoc.cancel();
        }
        if (clearDocHolder) {
            clearCurrentDoc();
        }
    }

    /**
     * Returns currentDoc after asking the subclass to create it when null; the result is non-null
     * only if the subclass assigns the new document through setCurrent.
     */
    public LMDocument getNonNullCurrentDoc() {
        if (isNull()) {
            instanciateNewDoc();
        }
        return currentDoc;
    }

    public final void setCurrentDocType(DOC_TYPE docType) {
        defaultType = docType;
    }

    /**
     * An open document implements CheckVente itself, so its own kind takes precedence over
     * defaultType.
     */
    public CheckVente getCurrentType() {
        LMDocument doc = getCurrentDoc();
        if (doc != null) {
            return doc;
        }
        return defaultType;
    }

    public boolean isVente() {
        return getCurrentType().isVente();
    }

    /**
     * Without a document, options come from a temporary LMBVente or LMBCommande chosen by the
     * static INSTANCE's type, not this holder's; any other type gets a fixed list of four options.
     */
    public List<LMDocument.DocumentOptions> getDocumentOptions() {
        if(isNull()){
            if(INSTANCE.isVente()){
                return new LMBVente().getDocumentOptions();
            } else if (INSTANCE.isCommande() || INSTANCE.isBLC()) {
                return new LMBCommande().getDocumentOptions();
            } else {
                List<LMDocument.DocumentOptions> options = new ArrayList<>();
                options.add(LMDocument.DocumentOptions.OPTIONS_GENERALES);
                options.add(LMDocument.DocumentOptions.MISE_EN_ATTENTE);
                options.add(LMDocument.DocumentOptions.REMISE_GLOBALE);
                options.add(LMDocument.DocumentOptions.ANIMATION_MARKETING);

                return options;
            }
        } else {
            return currentDoc.getDocumentOptions();
        }
    }

    public boolean isCommande() {
        return getCurrentType().isCommande();
    }

    public boolean isBLC() {
        return getCurrentType().isBonLivraison();
    }

    public final boolean isDevis() {
        return getCurrentType().isDevis();
    }

    /**
     * -1 marks no open document.
     */
    public final long getCurrentId() {
        return isNull() ? -1 : currentDoc.getKeyValue();
    }

    /**
     * A fresh empty list is returned when no document exists, so callers can iterate safely, but
     * anything added to that list reaches no document.
     */
    public final List<LMBDocLineStandard> getContentList() {
        return isNotNull() ? currentDoc.getContentList() : new ArrayList<LMBDocLineStandard>();
    }

    public final List<Reglement> getReglementList() {
        return isNotNull() ? currentDoc.getReglementList() : new ArrayList<Reglement>();
    }

    public final BigDecimal getToPayValue() {
        return isNotNull() ? currentDoc.getToPayValue() : BigDecimal.ZERO;
    }

    public final boolean isPaid() {
        return isNotNull() ? currentDoc.isPaid() : false;
    }

    public boolean hasRelatedDocs() {
        return isNotNull() && currentDoc.hasRelatedDocs();
    }
    public BigDecimal getNbArticles() {
        return isNull() ? BigDecimal.ZERO : currentDoc.getNbArticles();
    }

    public BigDecimal getMontant() {
        return isNotNull() ? currentDoc.getMontant() : BigDecimal.ZERO;
    }

    public final void doSaveOrUpdate() {
        if (isNotNull()) currentDoc.doSaveOrUpdate();
    }

    /**
     * False when no document exists, unlike getReglementList, which then returns an empty list.
     */
    public boolean hasNoReglement() {
        return isNotNull() && currentDoc.getReglementList().isEmpty();
    }

    /**
     * With no document the amount is zero, so this returns false.
     */
    public boolean positiveAmount() {
        return getMontant().compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * True when no document exists and when the remaining amount is exactly zero; false only for a
     * negative remaining amount.
     */
    public boolean toPayIsPositive() {
        return currentDoc == null || currentDoc.getToPayValue().compareTo(BigDecimal.ZERO) >= 0;
    }

    /**
     * Creates a document first, so a name typed before any line is added is still kept under the
     * nom_client key.
     */
    public void setNomClient(String nomClient) {
        if (isNull()) {
            instanciateNewDoc();
        }
        currentDoc.setData("nom_client", nomClient);
    }

    /**
     * A linked client's name takes precedence over the free-text nom_client value; with no
     * document the result is an empty string.
     */
    public String getNomClient(Context context) {
        if (isNotNull()) {
            if (currentDoc.getClient() != null) {
                return currentDoc.getClientName(context);
            } else {
                return currentDoc.getDataAsString("nom_client");
            }
        }
        return "";
    }

    /**
     * The information line is saved at once through doSaveOrUpdate; the addDocLineStdImpl variants
     * leave persistence to the document.
     */
    public LMBDocLineInfo addDocLineInfo(String content) {
        if (isNull()) {
            instanciateNewDoc();
        }

        LMBDocLineInfo lineInfo = new LMBDocLineInfo(currentDoc, content, "");
        currentDoc.addDocLineInfo(lineInfo);
        doSaveOrUpdate();
        return lineInfo;
    }

    public long addDocLineStdImpl(LMBArticle article, OnResultAddDocLine onResultAuto) {
        if (isNull()) {
            instanciateNewDoc();
        }
        return currentDoc.addDocLineStdImpl(article, onResultAuto);
    }

    public final long addDocLineStdImpl(LMBArticle article, BigDecimal qte, List<DocLineCarac> caracsArticle, OnResultAddDocLine onResultAuto) {
        // A document is created first if needed, then the tariff is read from currentDoc.
        if (isNull()) {
            instanciateNewDoc();
        }
        return this.addDocLineStdImpl(article, qte, currentDoc.getIdTarif(), caracsArticle, onResultAuto);
    }

    /**
     * The given tariff is handed to the document as is, so a line can be priced with a tariff
     * other than the document's own.
     */
    public final long addDocLineStdImpl(LMBArticle article, BigDecimal qte, long idTarif, List<DocLineCarac> caracsArticle, OnResultAddDocLine onResultAuto) {
        if (isNull()) {
            instanciateNewDoc();
        }
        return currentDoc.addDocLineStdImpl(article, qte, idTarif, caracsArticle, onResultAuto);
    }

    public final long addDocLineStdImpl(LMBArticle article, BigDecimal qte, OnResultAddDocLine onResultAuto) {
        if (isNull()) {
            instanciateNewDoc();
        }
        return currentDoc.addDocLineStdImpl(article, qte, onResultAuto);
    }

    /**
     * Delegates with a null source, so callers that do not track where the article came from use
     * this overload.
     */
    public final long addDocLineStdImpl(LMBArticle article, BigDecimal qte, DetailPuObject detailsPrix, BigDecimal puHT, String motifModifPu, OnResultAddDocLine onResultAuto) {
        return addDocLineStdImpl(null, article, qte, detailsPrix, puHT, motifModifPu, onResultAuto);
    }

    public final long addDocLineStdImpl(LMDocument.SourceAddArticle source, LMBArticle article, BigDecimal qte, DetailPuObject detailsPrix, BigDecimal puHT, String motifModifPu, OnResultAddDocLine onResultAuto) {
        if (isNull()) {
            instanciateNewDoc();
        }
        return currentDoc.addDocLineStdImpl(source, article, qte, detailsPrix, puHT, motifModifPu, onResultAuto);
    }

    /**
     * Same as the overload above without a price-change reason: the source is null and the call is
     * forwarded.
     */
    public final long addDocLineStdImpl(LMBArticle article, BigDecimal qte, DetailPuObject detailsPrix, BigDecimal puHT, OnResultAddDocLine onResultAuto) {
        return addDocLineStdImpl(null, article, qte, detailsPrix, puHT, onResultAuto);
    }

    public final long addDocLineStdImpl(LMDocument.SourceAddArticle source, LMBArticle article, BigDecimal qte, DetailPuObject detailsPrix, BigDecimal puHT, OnResultAddDocLine onResultAuto) {
        if (isNull()) {
            instanciateNewDoc();
        }
        return currentDoc.addDocLineStdImpl(source, article, qte, detailsPrix, puHT, onResultAuto);
    }

    /**
     * Creates a document if needed, then hands the article with its serial number to the
     * document's EPC-specific add.
     */
    public long addDocLineStdImplFromEPC(LMBArticle article, String numeroSerie, OnResultAddDocLine onResultAuto) {
        if (isNull()) {
            instanciateNewDoc();
        }
        return currentDoc.addDocLineStdImplFromEPC(article, numeroSerie, onResultAuto);
    }

    /**
     * The quantity is added to the line's current one; updateLineSettingQte below replaces it
     * instead.
     */
    public void updateLineAddingQte(LMBDocLineStandard lineStandard, BigDecimal qteToAdd, DocumentEditQteListener editQteListener) {
        if (isNull()) {
            instanciateNewDoc();
        }
        this.currentDoc.updateLineAddingQte(lineStandard, qteToAdd, editQteListener);
    }

    public void updateLineSettingQte(LMBDocLineStandard lineStandard, BigDecimal qte, DocumentEditQteListener editQteListener) {
        if (isNull()) {
            instanciateNewDoc();
        }
        currentDoc.updateLineSettingQte(lineStandard, qte, editQteListener);
    }

    public void addMenuAndContent(ArticleComposition composition, List<ArticleCaracsCompositions> articleCaracsCompositions) {
        if (isNull()) {
            instanciateNewDoc();
        }
        currentDoc.addMenuAndContent(composition, articleCaracsCompositions);
    }

    /**
     * Temporary references are deleted by default.
     */
    public LMDocument.ResultSetClient setCurrentClient(Client newClient) {
        return setCurrentClient(newClient, true);
    }


    /**
     * Affecte le client au document courant. Un nouveau document n'est créé que si un client est passé.
     *
     * @param newClient le client
     */
    public LMDocument.ResultSetClient setCurrentClient(Client newClient, boolean deleteTempRef) {
        if (Log_Dev.vente.i()){
            Log_Dev.vente.i(DocHolder.class, "setCurrentClient", newClient + "\n" + Utils.getLogStack());
        }
        // A null client with no document creates nothing and reports SUCCESS; with a document, the
        // client is removed through setClient(null). A non-null client is attached through
        // Client.selectForVente.
        if (isNull()) {
            if(newClient != null){
                instanciateNewDoc();
            }
        }
        if (newClient != null) {
            return newClient.selectForVente(currentDoc, deleteTempRef);
        } else {
            if (isNotNull()) {
                return currentDoc.setClient(newClient);
            } else {
                return LMDocument.ResultSetClient.SUCCESS;
            }
        }
    }

    public final Client getCurrentClient() {
        if (isNotNull()) {
            return currentDoc.getClient();
        } else {
            return null;
        }
    }

    public final String getCurrentClientUUID() {
        if (currentDoc != null) {
            return currentDoc.getClientUuidLm();
        } else {
            return null;
        }
    }

    /**
     * With no open document the seller is ignored, since no document is created here; otherwise
     * the change is saved at once.
     */
    public void setVendeur(LMBVendeur vendeur) {
        if (isNotNull()) {
            currentDoc.setVendeur(vendeur);
            currentDoc.doSaveOrUpdate();
        }
    }

    public boolean isTTC() {
        return getCurrentModeCalcul() == LMDocument.MODE_CALCUL.TTC;
    }

    public boolean acceptPayments() {
        return isNotNull() && currentDoc.acceptPayments();
    }

    /**
     * Falls back to the global calculation mode when no document exists, so isTTC still answers.
     */
    public LMDocument.MODE_CALCUL getCurrentModeCalcul() {
        if (isNotNull()) {
            return currentDoc.getModeCalcul();
        }
        return LMDocument.MODE_CALCUL.getCurrent();
    }

    /**
     * Stores the document's SQL table and memory index as JSON in DOCUMENT_ACTIF; a JSONException
     * is only printed, so a partial object may still be stored.
     */
    public static void saveActiveDoc(LMDocument doc, long memory_index) {
        JSONObject j = new JSONObject();
        try {
            j.put("doc_type", doc.getSQLTable());
            j.put("id", memory_index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RoverCashVariableInstance.DOCUMENT_ACTIF.set(j.toString());

        if (Log_Dev.vente.i()){
            Log_Dev.vente.i(DocHolder.class, "saveActiveDoc", "Vente id : " + doc.getKeyValue() + " nombre de lignes : " + doc.getContentList().size() + " prix : " + doc.getMontantTTC() + "\n" + Utils.getLogStack());
        }
    }

    /**
     * Does not create a document; with none open, or one without caracs, the call does nothing.
     */
    public void removeCoupon(String codeAdd) {
        if (currentDoc instanceof LMDocumentWithCarac) {
            ((LMDocumentWithCarac) currentDoc).removeCoupon(codeAdd);
        }
    }

    /**
     * A document is created even if the resulting type is not an LMDocumentWithCarac, in which
     * case the code is dropped.
     */
    public void setCoupon(String codeAdd) {
        if (isNull()) {
            instanciateNewDoc();
        }
        if (currentDoc instanceof LMDocumentWithCarac) {
            ((LMDocumentWithCarac) currentDoc).addAMCoupon(codeAdd);
        }
    }

    /**
     * Codes are added in list order; the first one creates the document when needed.
     */
    public void setCoupon(List<String> codeAdd) {
        for (String s : codeAdd) {
            setCoupon(s);
        }
    }

    public void setCodePromo(String s) {
        if (isNull()) {
            instanciateNewDoc();
        }
        if (currentDoc instanceof LMDocumentWithCarac) {
            ((LMDocumentWithCarac) currentDoc).addAMCodePromo(s);
        }
    }

    public void setCodePromo(List<String> codeAdd) {
        for (String s : codeAdd) {
            setCodePromo(s);
        }
    }

    /**
     * Searches coupons first, then promo codes, with exact case-sensitive equality; an entry that
     * cannot be read as a string is skipped, and a null code or a document without caracs gives
     * false.
     */
    public boolean containCoupon(String codeEnCour) {
        if (currentDoc instanceof LMDocumentWithCarac) {
            JSONArray coupon = ((LMDocumentWithCarac) currentDoc).getAMCoupon();

            for (int i = 0; i < coupon.length(); i++) {
                try {
                    if (coupon.getString(i).equals(codeEnCour)) {
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            JSONArray code = ((LMDocumentWithCarac) currentDoc).getAMCodesPromo();
            for (int i = 0; i < code.length(); i++) {
                try {
                    if (code.getString(i).equals(codeEnCour)) {
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    public List<String> getListCouponAndCodePromo() {
        if (currentDoc instanceof LMDocumentWithCarac) {
            return ((LMDocumentWithCarac) currentDoc).getAMCodesPromoAndCoupon();
        }
        return new ArrayList<>();
    }

    /**
     * Does nothing unless a null document was recorded. The new text is built from the current
     * time, the message and the caller's stack, then the original timestamped message is appended
     * after a separator. The exception is reported once and then cleared.
     */
    public static void sendDocNullToCrashlytics(String message) {
        if(docNull != null) {
            Date date = new Date();
            Exception ex = new Exception();

            String msg = "\n" + date + " : " + message;
            for (StackTraceElement element : ex.getStackTrace())
                msg += element.toString() + "\n";

            // On ajoute msg devant le message d'origine de l'exception.
            String originalMsg = docNull.getMessage();
            msg += "\n____________________\n" + originalMsg;
            docNull.setMessage(msg);

            docNull.printStackTrace();
            CrashlyticsUtils.recordException(docNull);

            docNull = null;
        }
    }

    /**
     * No-op when no document is open; the grouping pass is timed with a KPI metric.
     */
    public void regroupLines() {
        if(currentDoc == null){
            return;
        }

        Log_Dev.vente.i(DocHolder.class, "regroupLine", "Debut du processus de regroupement des lignes");
        Log_Kpi kpi = new Log_Kpi(Log_Kpi.KpiMetrics.DOCUMENT_REGROUPEMENT_LIGNE);
        regroupLine();
        kpi.end();
        Log_Dev.vente.i(DocHolder.class, "regroupLine", "Fin du processus de regroupement des lignes");
    }

    /**
     * Each line not yet claimed becomes a head and collects every other line judged equal to it;
     * collected lines are marked so they never become heads themselves. Merges run only after the
     * scan, so the document's content is not changed while it is being read. Example: lines A, B,
     * C with A equal to C give one pair (A, [C]); C is then skipped and B, alone, produces
     * nothing.
     */
    private void regroupLine() {
        List<LMBDocLineStandard> lines = currentDoc.getContentListCopy();
        List<LMBDocLineStandard> otherLines = currentDoc.getContentListCopy();
        List<Long> lineToIgnore = new ArrayList<>();

        List<Pair<LMBDocLineStandard, List<LMBDocLineStandard>>> docLinesDup = new ArrayList<>();

        for (LMBDocLineStandard line : lines) {
            if(lineToIgnore.contains(line.getKeyValue())){ //Si c'est une ligne qui existe en double c'est qu'elle a été traité dans la suite de la méthode
                continue;
            }

            List<LMBDocLineStandard> dupLine = new ArrayList<>();
            lineToIgnore.add(line.getKeyValue());

            for (LMBDocLineStandard otherline : otherLines) {
                if (line.getKeyValue() == otherline.getKeyValue()){
                    continue;
                }

                // Equality is required in both directions, so a match in only one direction does
                // not merge.
                if (line.isSameAs(otherline, false, true, true) && otherline.isSameAs(line, false, true, true)) {
                    Log_Dev.vente.i(DocHolder.class, "regroupLine", "La ligne " + otherline.getLibelle() + " a été trouvé en double : "+line.getKeyValue()+" et "+otherline.getKeyValue());
                    lineToIgnore.add(otherline.getKeyValue());
                    dupLine.add(otherline);
                }
            }

            if (dupLine.size() > 0) {
                Pair<LMBDocLineStandard, List<LMBDocLineStandard>> pair = new Pair<>(line, dupLine);
                docLinesDup.add(pair);
            }
        }

        for (Pair<LMBDocLineStandard, List<LMBDocLineStandard>> pair : docLinesDup) {
            currentDoc.regroupLine(pair.first, pair.second);
        }
    }

    /**
     * Exactly one callback is expected per checkMontant call.
     */
    public interface CheckMontantListener{
        void onMontantOk();
        void onMontantKo(BigDecimal montantAfterUpdate);
        void onDocNull();
    }

    /**
     * compareTo ignores scale, so a displayed 10.0 matches 10.00. montantAvant is read through the
     * static instance and only logged. Any exception inside the try, a null amount or one thrown
     * by a callback included, ends in onDocNull.
     */
    public void checkMontant(BigDecimal montant, CheckMontantListener listener){
        try {
            if (isNotNull()) {
                BigDecimal montantAvant = DocHolder.getInstance().getMontant();
                BigDecimal montantDoc = getCurrentDoc().getMontant();
                if(montant.compareTo(montantDoc) != 0){
                    Log_Dev.vente.e(getClass(), "checkMontant", "Montant affiché "+montant+" montant après update "+montantDoc+" montant doc avant update "+montantAvant);
                    listener.onMontantKo(montantDoc);
                } else {
                    Log_Dev.vente.d(getClass(), "checkMontant", "Montant affiché OK  "+montant);
                    listener.onMontantOk();
                }
            } else {
                listener.onDocNull();
            }
        } catch (Exception e){
            Log_Dev.vente.e(getClass(), "checkMontant", e.getMessage());
            listener.onDocNull();
        }
    }
}
