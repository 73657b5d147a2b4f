/*
 * Models a sale document: content lines, separate information lines, customer, seller, global
 * discounts, payments and stored totals, all held as row data through setData. Every change to
 * lines, quantities, prices or discounts ends in updatePrices, which refreshes the discount object
 * and then has computeTotals store montant_ttc and montant_ht rounded to the currency's decimals.
 * Saving runs updatePrices, then the base save. getContentValues copies mode, discounts, payments
 * and pending back-office actions into the data, and onSaved or onUpdated then writes each line
 * with the document's key. Customer, seller and payments are loaded lazily and cached. Subclasses
 * supply table and column names, statuses, line creation and the add overloads.
 */
package fr.zalritia.core.model.document;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBPermission;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.WithBarCode;
import fr.zalritia.core.model.WithLmUuid;
import fr.zalritia.core.model.animationMarketing.AMDocLine;
import fr.zalritia.core.model.animationMarketing.AMEffetType;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.LMBTaxe;
import fr.zalritia.core.model.articlesEffets.LMBArticleEffetAssocie;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.GLClient;
import fr.zalritia.core.model.clients.LMBClient;
import fr.zalritia.core.model.codeBarre.CodeBarreManager;
import fr.zalritia.core.model.payment.Reglements;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.model.withDisplayableLib;
import fr.zalritia.core.model.LMBImpression;
import fr.zalritia.core.nf525.object.TicketInfosNF;
import fr.zalritia.core.printer.TransactionOuvertureCaisse;
import fr.zalritia.core.printer.ticket_modele.LMBImpressionTicketModele;
import fr.zalritia.core.printer.wrappers.document.DocumentWrapper;
import fr.zalritia.core.process.ArticlesEffetsProcess;
import fr.zalritia.core.remises.Remise;
import fr.zalritia.core.remises.RemisesInstanceObject;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.JsonUtils;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A sale document (ticket, order, invoice, quote, delivery note): its lines (content table), its
 * customer and seller, its discounts, its payments and its totals (montant_ht, montant_ttc),
 * computed in the document's calculation mode (HT or TTC).
 */
public abstract class LMDocument<DOC_LINE extends LMBDocLineStandard> extends LMBAbstractDocument<DOC_LINE> implements IDocument, WithLmUuid, TransactionOuvertureCaisse, fr.zalritia.core.holder.CheckVente {

    /**
     * Data keys of the document's row, shared by every kind of document and read back through
     * getDataAsString and getDataAsLong.
     */
    public static final String ID_CLIENT = "id_client";
    public static final String ID_VENDEUR = "id_vendeur";
    public static final String NOM_CLIENT = "nom_client";
    public static final String CLIENT_UUID_LM = "client_uuid_lm";
    public static final String ID_TARIF = "id_tarif";
    public static final String DATE_SAISIE = "date_saisie";
    public static final String DATE_VALIDATION = "date_validation";
    public static final String MONTANT_HT = "montant_ht";
    public static final String MONTANT_TTC = "montant_ttc";
    public static final String CA_HT = "ca_ht";
    public static final String CA_TTC = "ca_ttc";
    public static final String DETAIL_TAXES = "detail_taxes";
    public static final String MONTANT_REGLEMENTS = "montant_reglements";
    public static final String DETAIL_REGLEMENTS = "detail_reglements";
    public static final String CODEC_REMISE_GLOBALE = "codec_remise_globale";
    public static final String SIGNATURE = "signature_base64";
    public static final String REF_LMB = "ref_lmb";
    public static final String IS_DEGRADE = "is_degrade";
    public static final String DETAILS_ACTIONS_LMB = "details_actions_lmb";
    public static final String DETAILS_INTERVENTIONS_SUPERVISEUR = "details_interventions_superviseur";
    public static final String SOURCE_LOGICIEL = "source_logiciel";
    public static final String MODE = "mode";
    public static final String VERSION = "version";

    /**
     * Starts as the shop's configured mode. setModeCalcul and the Parcel constructor replace it,
     * and getContentValues and writeToParcel copy it back into the data under getModeCalculCol.
     */
    protected MODE_CALCUL modeCALCUL = MODE_CALCUL.getCurrent();
    /**
     * Created on demand by getReglements, rebuilt from detail_reglements by onLoadedFromDatabase,
     * or replaced by setPayments.
     */
    protected Reglements reglements;
    /**
     * The document's global discounts. The no-arg constructor creates an empty one, and the Parcel
     * constructor or onLoadedFromDatabase rebuild it from the codec_remise_globale column.
     * updatePrices refreshes it before the totals are computed.
     */
    protected RemisesInstanceObject.Doc remisesInstanceObject;
    /**
     * Information lines are kept apart from the content list. getDocLines appends them after the
     * article lines, and their rows are written by addDocLineInfo, not by saveLines.
     */
    protected List<LMBDocLineInfo> infoLines = new ArrayList<>();
    protected Client client;
    protected LMBVendeur vendeur;
    /**
     * JSON text written by setTicketEmisInfos; each call replaces the previous value.
     */
    protected String strTicketEmisInfos;
    /**
     * -1 until setIdZone is called.
     */
    protected long idZone = -1;
    /**
     * True only while cancel is running cancelDocument.
     */
    private boolean cancelling;
    private boolean global;
    private boolean externe;
    private String magasin;
    /**
     * Back-office actions of this instance not yet merged into the stored JSON. getContentValues
     * appends them on every save.
     */
    private final List<ActionLMB> actionsLMB = new ArrayList<>();
    /**
     * Snapshot of details_actions_lmb taken the first time getContentValues merges actions, so
     * each later save rebuilds the JSON from that snapshot.
     */
    private String storedActionsLMB;

    /*
     *  Constructors
     */

    public LMDocument() {
        super();
        // The discount object is bound to this document from the start, so updatePrices can
        // refresh it before any line exists.
        remisesInstanceObject = new RemisesInstanceObject.Doc(this);
        // New documents are dated now; the full constructor can then override the date.
        updateCreationDate();
    }

    public LMDocument(LMBVendeur vendeur) {
        this();
        setVendeur(vendeur);
    }

    public LMDocument(Client client, LMBVendeur vendeur, Date date, MODE_CALCUL modeCalcul, Long idTarif) {
        // this() runs first so the discount object and the date exist before the customer is set.
        this();
        setVendeur(vendeur);
        // save is false here, so building a document never writes its row.
        setClient(client, false);
        // A null date keeps the current time.
        setCreationDate(date != null ? date : new Date());
        setModeCalcul(modeCalcul);
        // A null idTarif leaves the price list unset, and getIdTarif then returns -1.
        if (idTarif != null) {
            setIdTarif(idTarif);
        }
    }

    public LMDocument(Client client, LMBVendeur vendeur, RemisesInstanceObject remisesInstanceObject, Date date, MODE_CALCUL modeCalcul, Long idTarif) {
        this(client, vendeur, date, modeCalcul, idTarif);
        // Any discount object that is not a RemisesInstanceObject.Doc is ignored, and the empty
        // one made by this() stays.
        if (remisesInstanceObject instanceof RemisesInstanceObject.Doc) {
            this.remisesInstanceObject = (RemisesInstanceObject.Doc) remisesInstanceObject;
        }
    }

    protected LMDocument(Parcel in) {
        // Reads the base data first, then the lines array, in the order writeToParcel wrote them.
        super(in);
        // Discounts are rebuilt from the codec column that writeToParcel stored just before
        // parcelling.
        remisesInstanceObject = RemisesInstanceObject.Doc.fromJSON(this, GetterUtil.getJson(getDataAsString(CODEC_REMISE_GLOBALE)));
        // An unknown mode name falls back to TTC.
        try {
            modeCALCUL = MODE_CALCUL.valueOf(getDataAsString(getModeCalculCol()));
        } catch (IllegalArgumentException e) {
            modeCALCUL = MODE_CALCUL.TTC;
        }
        // The lines arrive as a Parcelable array and are cast back to this document's line type.
        List<DOC_LINE> lines = new ArrayList<>();
        for (android.os.Parcelable p : in.readParcelableArray(getClass().getClassLoader())) {
            lines.add((DOC_LINE) p);
        }
        setContentList(lines);
        // Each restored line is pointed back at this document, which line-level code reaches
        // through setDocument.
        for (DOC_LINE line : lines) {
            line.setDocument(this);
        }
    }

    public LMDocument(HashMap map) {
        // Unlike the no-arg constructor, this one creates no discount object and sets no date.
        // onLoadedFromDatabase fills in the discounts while they are still null.
        super(map);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Discounts and mode are copied into the data before super.writeToParcel so they travel
        // with it. A null discount object clears the column.
        setData(CODEC_REMISE_GLOBALE, remisesInstanceObject != null ? remisesInstanceObject.toJson().toString() : null);
        setData(getModeCalculCol(), modeCALCUL.name());
        super.writeToParcel(dest, flags);
        // The lines go after the base data as a separate array, matching the Parcel constructor's
        // read order.
        dest.writeParcelableArray(getContentList().toArray(new LMBDocLine[0]), flags);
    }

    /*
     *  Description given by each kind of document
     */

    public abstract String getContentKeyName();

    /**
     * Column of the content table that holds the document's key. selectContentLines,
     * selectNbArticles and selectNbArticlesPositiveQte filter on it.
     */
    public abstract String getContentDocKeyRefName();

    public abstract String getContentParentKeyName();

    public abstract String getRefColName();

    public abstract String getStatusesColName();

    public abstract String getAMTableName();

    public abstract String getAMKeyName();

    public abstract String getNicePrefix();

    public abstract String getSourceType();

    public abstract String getReference();

    public abstract String getDisplayableLabel();

    public abstract String getDisplayableStatut(Context context);

    public abstract String getHeaderTicketLib(Context context);

    public abstract String getCodeBarre();

    public abstract withDisplayableLib getStatut();

    public abstract List<? extends withDisplayableLib> getPossiblesStatus();

    public abstract boolean isValidated();

    public abstract boolean isCancelled();

    public abstract boolean acceptPayments();

    public abstract boolean canAttachSignature();

    public abstract boolean hasFidelityManagement();

    public abstract boolean printTva();

    public abstract boolean updateStockOnValidationAllowed();

    public abstract void cancelDocument();

    /**
     * Builds an unsaved line of the subclass's line type. The add overloads complete it and pass
     * it to addDocLineStdImpl(line, result) to be linked and written.
     */
    public abstract DOC_LINE requestNewDocLineArticle(LMBArticle article, BigDecimal qte, DetailPuObject detailPu, BigDecimal pu, String comment);

    public abstract long addDocLineStdImpl(LMBArticle article, OnResultAddDocLine result);

    /** Adds the article at the price of the price list, with the characteristic values chosen. */
    /**
     * Adds an article at a given unit price (with its price detail), remembering how it was added:
     * sales and orders take the price as is; other documents price it themselves.
     */
    public long addDocLineStdImpl(SourceAddArticle source, LMBArticle article, BigDecimal pu, DetailPuObject detailPu, BigDecimal qte, OnResultAddDocLine result) {
        // A sale or an order keeps the given source, price and price detail.
        if (this instanceof LMBVente || this instanceof LMBCommande) {
            return addDocLineStdImpl(source, article, pu, detailPu, qte, (String) null, result);
        }
        // Any other document drops pu, detailPu and the source and prices the article from its own
        // price list, with no caracs.
        return addDocLineStdImpl(article, qte, new ArrayList<DocLineCarac>(), result);
    }

    public long addDocLineStdImpl(LMBArticle article, BigDecimal pu, DetailPuObject detailPu, BigDecimal qte, OnResultAddDocLine result) {
        // Same as the overload above, without recording how the article was added.
        return addDocLineStdImpl((SourceAddArticle) null, article, pu, detailPu, qte, result);
    }

    public long addDocLineStdImpl(LMBArticle article, BigDecimal qty, List<DocLineCarac> listCaracs, OnResultAddDocLine result) {
        // Uses the document's current price list, which is -1 when none is set.
        return addDocLineStdImpl(article, qty, getIdTarif(), listCaracs, result);
    }

    /** Adds the article at the price of the price list. */
    public long addDocLineStdImpl(LMBArticle article, BigDecimal qty, long priceListId, List<DocLineCarac> listCaracs, OnResultAddDocLine result) {
        // DetailLineHelper computes the unit price and its detail for this quantity and price
        // list. The parent id -1 makes a top-level line.
        DetailLineHelper helper = new DetailLineHelper(article, qty, Long.valueOf(priceListId));
        return addDocLineStdImpl(article, helper.getPuTtc(), helper.getDetailPu(), qty, -1L, listCaracs, result);
    }

    public abstract AMDocLine createAMLine(JSONObject json);

    public abstract AMDocLine createAMLine(long idLine, long idAM, long idArticle, JSONObject json);

    public abstract void declencherArticlesEffets(LMBArticleEffetAssocie.Declenchement declenchement, ArticlesEffetsProcess.ListenerArticlesEffets listener);

    public abstract long addDocLineStdImpl(LMBArticle article, BigDecimal qte, OnResultAddDocLine result);

    public abstract long addDocLineStdImpl(LMBArticle article, BigDecimal qte, DetailPuObject detailPu, BigDecimal pu, String comment, OnResultAddDocLine result);

    public abstract long addDocLineStdImpl(SourceAddArticle source, LMBArticle article, BigDecimal qte, DetailPuObject detailPu, BigDecimal pu, String comment, OnResultAddDocLine result);

    public abstract long addDocLineStdImpl(LMBArticle article, BigDecimal qte, DetailPuObject detailPu, BigDecimal pu, long idParent, List<DocLineCarac> caracs, OnResultAddDocLine result);

    public abstract long addDocLineStdImpl(LMBArticle article, BigDecimal qte, DetailPuObject detailPu, BigDecimal pu, long idParent, List<LMBTaxe> taxes, List<DocLineCarac> caracs, OnResultAddDocLine result);

    /**
     * Printed form of the document.
     */
    public DocumentWrapper getDocWrapper(LMBImpression.TypeImpressions typeImpression, boolean isCopie, int nbImpressions, LMBImpressionTicketModele ticketModele, TicketInfosNF.MotifDuplicataGetter motifDuplicataGetter) {
        // An anonymous subclass, because the nested LMBDocumentWrapperNew is abstract.
        return new LMBDocumentWrapperNew(this, typeImpression, isCopie, nbImpressions, ticketModele, motifDuplicataGetter) {
        };
    }

    /** Order of the lines when they are read; null keeps the order of their ids. */
    public java.util.Comparator<DOC_LINE> getComparator() {
        return null;
    }

    public String getModeCalculCol() {
        return MODE;
    }

    /** Column of the date the document is searched and numbered by. */
    public String getDatefield() {
        return DATE_SAISIE;
    }

    public String getContactRefInterneCol() {
        return "contact_ref_interne";
    }

    public String getCaracTableName() {
        return null;
    }

    public String getNomClient() {
        return getDataAsString(NOM_CLIENT);
    }

    protected LMBImpressionTicketModele getTicketModele() {
        return null;
    }

    public List<DocumentOptions> getDocumentOptions() {
        return new ArrayList<>();
    }

    public void validate() {
        // setValidated only stamps date_validation with the current time. doSaveOrUpdate then
        // recomputes the totals and writes the row and lines.
        setValidated();
        doSaveOrUpdate();
    }

    public void setValidated() {
        setData(DATE_VALIDATION, LMBDateFormatters.getFormatterForRequest().format(new Date()));
    }

    public void setEnCours() {
    }

    public void setCancelled() {
    }

    public void cancel() {
        // The finally block resets the flag even when cancelDocument throws, so isCancelling never
        // stays true after cancel returns.
        cancelling = true;
        try {
            cancelDocument();
        } finally {
            cancelling = false;
        }
    }

    public boolean isCancelling() {
        return cancelling;
    }

    public boolean manageAM() {
        return false;
    }

    public boolean canBePartiallyPaid() {
        return false;
    }

    public boolean needSignatureForValidate() {
        return false;
    }

    public boolean hasToBePrint() {
        return true;
    }

    public boolean isBonLivraison() {
        return false;
    }

    @Override
    public boolean isVente() {
        return this instanceof LMBVente;
    }

    @Override
    public boolean isCommande() {
        return this instanceof LMBCommande;
    }

    public boolean isDevis() {
        return this instanceof LMBDevis;
    }

    public boolean isRetour() {
        // Reads the stored TTC total, so the result follows the last computeTotals: -12.50 gives
        // true, while 0.00 and 5.00 give false.
        return getMontantTTC().signum() < 0;
    }

    public boolean isRefund() {
        return isRetour();
    }

    public boolean hasDocLineRetour() {
        return hasDocLineRetour(false);
    }

    /** A line of negative quantity; retourLibre counts the ones returned without their sale too. */
    public boolean hasDocLineRetour(boolean retourLibre) {
        for (DOC_LINE line : getContentList()) {
            if (line.getQuantity().signum() < 0) {
                return true;
            }
        }
        return false;
    }

    public void loadCaracs() {
    }

    /*
     *  Save
     */

    /**
     * Writes the document (insert or update) with its lines; false when nothing was written.
     */
    @Override
    public boolean doSaveOrUpdate() {
        return doSaveOrUpdate(false);
    }

    /** force: a keyed document whose row is gone is written again. */
    public boolean doSaveOrUpdate(boolean force) {
        // Totals are recomputed before writing so the stored montant_ht and montant_ttc match the
        // current lines.
        updatePrices();
        LMBEvent.Type type = save(force);
        // save returns a null event type when nothing was written, so the result is false.
        return type != null;
    }

    @Override
    public ContentValues getContentValues() {
        // The mode is always copied. Discounts and payments are copied only when present, so an
        // absent object leaves the stored JSON as it is.
        setData(getModeCalculCol(), modeCALCUL.name());
        if (remisesInstanceObject != null) {
            setData(CODEC_REMISE_GLOBALE, remisesInstanceObject.toJson().toString());
        }
        if (reglements != null) {
            setData(DETAIL_REGLEMENTS, reglements.getJSONDetailReglements().toString());
            setData(MONTANT_REGLEMENTS, reglements.getPaidValue().toPlainString());
        }
        // The action JSON is rebuilt only when actions are pending.
        if (!actionsLMB.isEmpty()) {
            // With stored history [A] and pending actions [B, C], every save writes [A, B, C]. The
            // history is read once, so a second save does not append B and C twice.
            if (storedActionsLMB == null) {
                storedActionsLMB = StringUtils.defaultString(getDataAsString(DETAILS_ACTIONS_LMB));
            }
            JSONArray actions = GetterUtil.getJsonArray(storedActionsLMB);
            for (ActionLMB action : actionsLMB) {
                actions.put(action.toJson());
            }
            setData(DETAILS_ACTIONS_LMB, actions.toString());
        }
        return super.getContentValues();
    }

    /**
     * After the document's row, each line is written with the document's id.
     */
    @Override
    public void onSaved(long newId) {
        // The base call runs first so getKeyValue already returns the new id when the lines take
        // it.
        super.onSaved(newId);
        saveLines();
    }

    @Override
    public void onUpdated(boolean needRefreshList) {
        super.onUpdated(needRefreshList);
        saveLines();
    }

    protected void saveLines() {
        // Every content line is written on every save of the document.
        for (DOC_LINE line : getContentList()) {
            line.setIdDocument(getKeyValue());
            // A line with a positive key already has a row and is updated; any other line is
            // inserted.
            if (line.getKeyValue() > 0) {
                line.updateRowInDatabase();
            } else {
                line.insertRowInDatabase();
            }
        }
        // Information lines only receive the document's id here. Their rows are inserted by
        // addDocLineInfo.
        for (LMBDocLineInfo info : infoLines) {
            info.setIdDoc(getKeyValue());
        }
    }

    /**
     * Read from its row: its lines, customer and seller are loaded with it.
     */
    @Override
    public void onLoadedFromDatabase() {
        super.onLoadedFromDatabase();
        // Fills in what the map constructor left null, so a parcelled or prebuilt discount object
        // is kept.
        if (remisesInstanceObject == null) {
            remisesInstanceObject = RemisesInstanceObject.Doc.fromJSON(this, GetterUtil.getJson(getDataAsString(CODEC_REMISE_GLOBALE)));
        }
        if (reglements == null) {
            reglements = Reglements.fromJSON(this, getDataAsString(DETAIL_REGLEMENTS));
        }
        // Lines are queried only when none are held, so lines already set in memory are not
        // replaced.
        if (getContentList().isEmpty()) {
            selectContentLines();
        }
    }

    /**
     * Lines of the content table that belong to this document, in their order.
     */
    public void selectContentLines() {
        List<DOC_LINE> lines = new ArrayList<>();
        // An unsaved document (key 0 or less) yields an empty list without any query.
        if (getKeyValue() > 0) {
            // Rows come back ordered by the content table's key column, which is creation order
            // for increasing keys.
            String sql = "SELECT * FROM " + getContentTableName() + " WHERE " + getContentDocKeyRefName() + " = " + getKeyValue() + " ORDER BY " + getContentKeyName();
            for (HashMap<String, Object> row : QueryExecutor.rawSelect(sql)) {
                DOC_LINE line = (DOC_LINE) fromJsonObject(JsonUtils.mapToJSON(row));
                // A row that fromJsonObject does not turn into a line is skipped.
                if (line != null) {
                    line.setDocument(this);
                    lines.add(line);
                }
            }
        }
        // A subclass's comparator, when it has one, reorders the lines after the query.
        if (getComparator() != null) {
            java.util.Collections.sort(lines, getComparator());
        }
        setContentList(lines);
    }

    /**
     * Keeps the document's line order, not the order of ids. Ids that match no line are ignored.
     */
    public List<DOC_LINE> getContentLines(List<Long> ids) {
        List<DOC_LINE> lines = new ArrayList<>();
        for (DOC_LINE line : getContentList()) {
            if (ids.contains(line.getKeyValue())) {
                lines.add(line);
            }
        }
        return lines;
    }

    /*
     *  Lines
     */

    @Override
    public List<DOC_LINE> getContentList() {
        return super.getContentList();
    }

    public List<DOC_LINE> getContentListCopy() {
        // A new list, so adding or removing in it leaves the document untouched; the line objects
        // themselves are shared.
        return new ArrayList<>(getContentList());
    }

    /** The article lines, then the information lines. */
    @Override
    public List<LMBDocLine> getDocLines() {
        // Article lines come first, then the information lines.
        List<LMBDocLine> lines = new ArrayList<>(getContentList());
        lines.addAll(infoLines);
        return lines;
    }

    @Override
    public DOC_LINE getLine(int index) {
        return getContentList().get(index);
    }

    /** The lines as sent in the document's JSON. */
    public JSONArray getContentJsonArray() {
        JSONArray array = new JSONArray();
        for (DOC_LINE line : getContentList()) {
            array.put(JsonUtils.mapToJSON(line.getMapForPersistency()));
        }
        return array;
    }

    /** Copies the lines of the other document into this one. */
    public void addLinesFrom(LMDocument other) {
        addLinesFrom(other, true);
    }

    public void addLinesFrom(LMDocument other, boolean save) {
        // The inherited can flag is set to the save argument while the lines are copied and
        // restored afterwards.
        boolean oldCan = can;
        can = save;
        for (Object line : other.getContentList()) {
            // Only top-level lines are copied here. Lines with a parent id above 0 are skipped.
            if (((LMBDocLineWithCarac) line).getIdParentLine() <= 0) {
                addLineFrom(other, (LMBDocLineWithCarac) line, ((LMBDocLineWithCarac) line).getQuantity(), ((LMBDocLineWithCarac) line).getQteNbDecimales());
            }
        }
        can = oldCan;
        // With save, the document is saved once after all lines are copied rather than once per
        // line.
        if (save) {
            trySave();
        }
    }

    public DOC_LINE getContentLine(int index) {
        return getContentList().get(index);
    }

    public int getSize() {
        return getContentList().size();
    }

    public boolean isEmpty() {
        return getContentList().isEmpty();
    }

    public DOC_LINE getDocLineByID(long id) {
        for (DOC_LINE line : getContentList()) {
            if (line.getKeyValue() == id) {
                return line;
            }
        }
        return null;
    }

    public DOC_LINE getDocLineByID(Long id) {
        // A null id returns null instead of failing to unbox.
        return id == null ? null : getDocLineByID(id.longValue());
    }

    public int getIndexOfDocLine(LMBDocLineStandard line) {
        // Uses the list's equals lookup and returns -1 when the line is absent.
        return getContentList().indexOf(line);
    }

    public int indexOf(LMBArticle article) {
        List<DOC_LINE> lines = getContentList();
        for (int i = 0; i < lines.size(); i++) {
            // Lines without an article are skipped. The first line whose article key matches is
            // returned, and -1 means none matched.
            if (lines.get(i) instanceof LMBDocLineStandard && ((LMBDocLineStandard) lines.get(i)).getArticle() != null
                    && ((LMBDocLineStandard) lines.get(i)).getArticle().getKeyValue() == article.getKeyValue()) {
                return i;
            }
        }
        return -1;
    }

    /** The number the next line takes: one more than the highest. */
    public int getNextNumLine() {
        // Line numbers 1, 4 and 2 give 5, and an empty document gives 1. Gaps left by removed
        // lines are not reused.
        int max = 0;
        for (DOC_LINE line : getContentList()) {
            if (line instanceof LMBDocLineStandard) {
                max = Math.max(max, ((LMBDocLineStandard) line).getNumLine());
            }
        }
        return max + 1;
    }

    /**
     * Adds the line to the document, writes it (a document not saved yet, such as a new quote, is
     * written with it), and refreshes the totals.
     */
    @Override
    public long addDocLineStdImpl(DOC_LINE newLine, OnResultAddDocLine result) {
        // The line is linked to the document and held in memory before anything is written.
        newLine.setDocument(this);
        addLine(newLine);
        // A saved document gets the line inserted directly under its key.
        if (getKeyValue() > 0) {
            newLine.setIdDocument(getKeyValue());
            newLine.insertRowInDatabase();
        } else {
            // A document without a key is written through trySave instead.
            trySave();
        }
        // Totals are recomputed after the write and before the listener runs, so the listener sees
        // the new amounts.
        updatePrices();
        if (result != null) {
            result.ADDED(newLine);
        }
        // Callers such as addArticleAndComposantsInMenu find the new line again through this key.
        return newLine.getKeyValue();
    }

    public boolean removeDocLine(DOC_LINE line, boolean recalcul) {
        // The subclass hook runs before anything changes.
        beforeRemove(line);
        AtomicBoolean removed = new AtomicBoolean(false);
        // Every line that isLineToRemove matches is taken out, and the AtomicBoolean records
        // whether any matched.
        getContentList().removeIf(new RemoveDocLinePredicate(removed, line));
        if (removed.get()) {
            // A line that was never written has no row to delete.
            if (line.getKeyValue() > 0) {
                line.deleteRowInDatabase();
            }
            // regroupLine passes false so it can remove several lines and recompute only once.
            if (recalcul) {
                updatePrices();
            }
        }
        return removed.get();
    }

    /** Used by removeDocLine: true for the line to remove, which is then marked removed. */
    public static boolean isLineToRemove(AtomicBoolean removed, LMBDocLineStandard toRemove, LMBDocLine line) {
        // Matches the same object, or any saved line with the same positive key, such as a copy
        // reloaded from the database. Unsaved lines (key 0 or less) match by identity only.
        if (line == toRemove || (toRemove.getKeyValue() > 0 && line.getKeyValue() == toRemove.getKeyValue())) {
            removed.set(true);
            return true;
        }
        return false;
    }

    public boolean removeDocLine(LMBDocLineStandard line) {
        return removeDocLine((DOC_LINE) line, true);
    }

    public boolean removeDocLine(long idLine) {
        DOC_LINE line = getDocLineByID(idLine);
        // An id that matches no line returns false.
        return line != null && removeDocLine(line, true);
    }

    public boolean removeDocLine(LMBDocLineInfo info) {
        // Information lines are removed from their own list, never from the content list.
        boolean removed = infoLines.remove(info);
        if (removed && info.getKeyValue() > 0) {
            info.deleteRowInDatabase();
        }
        return removed;
    }

    /**
     * Removes the line and returns it, or null when it was not removed. The last article line is
     * not removed when a listener is given: the listener decides (abandon of the sale).
     */
    public boolean removeDocLine(LMBDocLine line) {
        return removeDocLine(line, null) != null;
    }

    public LMBDocLine removeDocLine(LMBDocLine line, OnDeleteDocLineListener listener) {
        // With a listener, removing the only content line is handed to onDeleteLastLine and
        // nothing is removed. Without a listener, that last line is removed like any other.
        if (listener != null && !(line instanceof LMBDocLineInfo) && getContentList().size() == 1 && getContentList().contains(line)) {
            listener.onDeleteLastLine();
            return null;
        }
        // Information lines and content lines take different removal paths.
        boolean removed = line instanceof LMBDocLineInfo ? removeDocLine((LMBDocLineInfo) line) : removeDocLine((DOC_LINE) line, true);
        return removed ? line : null;
    }

    protected void beforeRemove(LMBDocLineStandard line) {
    }

    public boolean updateQtyOf(DOC_LINE line, BigDecimal qty) {
        if (line instanceof LMBDocLineStandard) {
            line.setQuantity(qty);
        }
        // Only a saved line is written. An unsaved one is written with the next save of the
        // document.
        if (line.getKeyValue() > 0) {
            line.updateRowInDatabase();
        }
        // Always returns true once the totals are recomputed.
        updatePrices();
        return true;
    }

    /** Adds the quantity to the line's (a negative one takes off). */
    public void updateLineAddingQte(LMBDocLineStandard line, BigDecimal qteToAdd, fr.zalritia.core.model.utils.DocumentEditQteListener listener) {
        // A line of 3 with qteToAdd -1 is set to 2.
        updateLineSettingQte(line, line.getQuantity().add(qteToAdd), listener);
    }

    /** Sets the line's quantity; a line whose quantity cannot be edited is left as it is. */
    public void updateLineSettingQte(LMBDocLineStandard line, BigDecimal qte, fr.zalritia.core.model.utils.DocumentEditQteListener listener) {
        // The change applies when the line has no article, the article allows quantity edits, or
        // the quantity is unchanged. A non-editable article going from 2 to 3 is left as it is,
        // and the listener gets false.
        boolean done = line.getArticle() == null || line.getArticle().isVeEditQte() || line.getQuantity().compareTo(qte) == 0;
        if (done) {
            done = updateQtyOf((DOC_LINE) line, qte);
        }
        if (listener != null) {
            listener.onQteEdited(line, done);
        }
    }

    /** Adds the article read by its RFID tag, the tag (EPC) kept with the line. */
    public long addDocLineStdImplFromEPC(LMBArticle article, String epc, OnResultAddDocLine result) {
        // Priced for one unit in the document's price list.
        DetailLineHelper helper = new DetailLineHelper(article, BigDecimal.ONE, getIdTarif());
        SourceAddArticle source = new SourceAddArticle();
        // Recorded as scanned, with the EPC both as the entered value and as the extra info "epc".
        source.setModeSaisie(SourceAddArticle.ModeSaisie.scanned);
        source.setValeurSaisie(epc);
        source.addInfoSupp("epc", epc);
        return addDocLineStdImpl(source, article, helper.getPuTtc(), helper.getDetailPu(), BigDecimal.ONE, "", result);
    }

    /** Adds the article with its components (its options' chosen articles as child lines). */
    public long addArticleAndComposants(LMBArticle article, List<DocLineCarac> caracs, List<DocLineOptionCompo> options) {
        DetailLineHelper helper = new DetailLineHelper(article, BigDecimal.ONE, getIdTarif());
        // One unit at the price-list price, with no parent and no listener.
        return addArticleAndComposantsInMenu(article, helper.getPuTtc(), helper.getDetailPu(), BigDecimal.ONE, -1L, caracs, options, null);
    }

    public long addArticleAndComposants(LMBArticle article, BigDecimal qty, List<DocLineCarac> caracs, List<DocLineOptionCompo> options, OnResultAddDocLine result) {
        DetailLineHelper helper = new DetailLineHelper(article, qty, getIdTarif());
        return addArticleAndComposantsInMenu(article, helper.getPuTtc(), helper.getDetailPu(), qty, -1L, caracs, options, result);
    }

    /** Gives the line its new caracs and quantity. */
    public boolean updateOptions(DOC_LINE line, BigDecimal qty, List<DocLineCarac> caracs) {
        line.setDocLineCaracs(caracs);
        return updateQtyOf(line, qty);
    }

    /**
     * Adds the article (under the parent line when idParent is set), then one child line for each
     * article chosen in its options, at its supplement price; the child lines are kept in the
     * article's line composition.
     */
    public long addArticleAndComposantsInMenu(LMBArticle article, BigDecimal pu, DetailPuObject detailPu, BigDecimal qty, long idParent, List<DocLineCarac> caracs, List<DocLineOptionCompo> options, OnResultAddDocLine result) {
        // The article's own line is added first, under idParent when that is positive.
        long id = addDocLineStdImpl(article, pu, detailPu, qty, idParent, caracs != null ? caracs : new ArrayList<>(), result);
        DOC_LINE parent = getDocLineByID(id);
        // If the new line cannot be found again by its key, or there are no options, only the
        // article's line is added.
        if (parent == null || options == null) {
            return id;
        }
        for (DocLineOptionCompo option : options) {
            for (LMBArticle choice : option.getSelectedsArticles()) {
                // A PlusValue option charges the chosen article's price-list price; any other rule
                // makes the choice free. A choice under PlusValue costing 1.50 on a line of
                // quantity 2 adds a child of quantity 2 at 1.50 each.
                BigDecimal price = option.getRegle() == fr.zalritia.core.model.articles.compositions.ArticleComposition.Regle.PlusValue
                        ? new DetailLineHelper(choice, qty, getIdTarif()).getPuTtc() : BigDecimal.ZERO;
                // The child takes the parent's quantity and is priced as a manual tariff, so the
                // price chosen above is kept.
                long childId = addDocLineStdImpl(choice, price, new DetailPuObject.TarifManuel(price), qty, id, new ArrayList<DocLineCarac>(), null);
                // Each child's key is recorded in the parent's composition under the option's
                // rule.
                parent.addInRegleCompo(option.getRegle(), childId);
            }
        }
        // One save after all child lines are added.
        trySave();
        return id;
    }

    public void addMenuAndContent(fr.zalritia.core.model.articles.compositions.ArticleComposition composition, List<ArticleCaracsCompositions> contents) {
        addMenuAndContent(composition, new ArrayList<DocLineCarac>(), contents);
    }

    /**
     * Adds the menu's line at its price, then each of its components as a child line at no price,
     * kept in the menu line's composition.
     */
    public void addMenuAndContent(fr.zalritia.core.model.articles.compositions.ArticleComposition composition, List<DocLineCarac> menuCaracs, List<ArticleCaracsCompositions> contents) {
        LMBArticle menu = composition.getArticle();
        // A composition without an article adds nothing.
        if (menu == null) {
            return;
        }
        // The menu line is one unit at its price-list price.
        DetailLineHelper helper = new DetailLineHelper(menu, BigDecimal.ONE, getIdTarif());
        long idMenu = addDocLineStdImpl(menu, helper.getPuTtc(), helper.getDetailPu(), BigDecimal.ONE, -1L, menuCaracs, null);
        DOC_LINE menuLine = getDocLineByID(idMenu);
        for (ArticleCaracsCompositions content : contents) {
            // Each component is added at a zero price under the menu line. Its own options add
            // grandchild lines through the same method.
            long childId = addArticleAndComposantsInMenu(content.article, BigDecimal.ZERO, new DetailPuObject.TarifStandart(getIdTarif()), BigDecimal.ONE, idMenu, content.docLineCaracs, content.compositions, null);
            if (menuLine != null) {
                menuLine.addInRegleCompo(fr.zalritia.core.model.articles.compositions.ArticleComposition.Regle.ComposantVariable, childId);
            }
        }
        trySave();
    }

    public void updatePuOf(LMBDocLineStandard line, BigDecimal pu) {
        line.setPuTtc(pu);
        // The base onUpdatePuOrTvaOf ignores the flags; they are there for subclass overrides.
        onUpdatePuOrTvaOf(line, true, false, null, null);
    }

    public void updateTvaOf(LMBDocLineStandard line, LMBTaxe taxe) {
        // The previous rate is read before upsertTVA replaces it, so overrides of
        // onUpdatePuOrTvaOf can compare the two. A line with no TVA counts as 0.
        BigDecimal oldTva = line.getTva() != null ? GetterUtil.getBigDecimal(line.getTva().getTaux(false)) : BigDecimal.ZERO;
        line.upsertTVA(taxe);
        onUpdatePuOrTvaOf(line, false, true, oldTva, taxe);
    }

    public void onUpdatePuOrTvaOf(LMBDocLineStandard line, boolean updatePu, boolean updateTva, BigDecimal oldTVA, LMBTaxe taxe) {
        // Only a saved line is written. Totals are recomputed either way.
        if (line.getKeyValue() > 0) {
            line.updateRowInDatabase();
        }
        updatePrices();
    }

    public void updateTarifOf(LMBDocLineStandard line, long idTarif) {
        // The subclass hook runs before the price changes.
        beforeUpdateTarifOf(line, idTarif);
        // A line without an article keeps its price. Otherwise its unit price is recomputed for
        // its current quantity in the given price list.
        if (line.getArticle() != null) {
            DetailLineHelper helper = new DetailLineHelper(line.getArticle(), line.getQuantity(), idTarif);
            line.setPuTtc(helper.getPuTtc());
        }
        onUpdatePuOrTvaOf(line, true, false, null, null);
    }

    protected void beforeUpdateTarifOf(LMBDocLineStandard line, long idTarif) {
    }

    public void updatePromOf(LMBDocLineStandard line, Remise remise) {
        // The hook runs first. addRemiseToLine then writes the line and recomputes the totals.
        beforeUpdatePromOf(line, remise);
        addRemiseToLine(line, remise);
    }

    protected void beforeUpdatePromOf(LMBDocLineStandard line, Remise remise) {
    }

    /** Lines of the same article and price are merged into the first one. */
    public void regroupLine(LMBDocLineStandard line, List<LMBDocLineStandard> others) {
        // Starting at 2, with others holding the line itself, a line of 1 and a line of 3, the
        // result is 6. The line itself is skipped so it is not counted twice.
        BigDecimal qty = line.getQuantity();
        for (LMBDocLineStandard other : others) {
            if (other != line) {
                qty = qty.add(other.getQuantity());
                // Removed without a recompute; the updateQtyOf call below recomputes once.
                removeDocLine((DOC_LINE) other, false);
            }
        }
        // The remaining line gets the summed quantity and is written when saved.
        updateQtyOf((DOC_LINE) line, qty);
    }

    public boolean hasZeroQuantity() {
        for (DOC_LINE line : getContentList()) {
            // signum treats 0 and 0.00 alike, so a zero written with a scale still counts.
            if (line.getQuantity().signum() == 0) {
                return true;
            }
        }
        return false;
    }

    /*
     *  Information lines
     */

    public List<LMBDocLineInfo> getInfoLines() {
        return infoLines;
    }

    public void setDocLineInfos(List<LMBDocLineInfo> lines) {
        // Null becomes an empty list, so infoLines is never null.
        infoLines = lines != null ? lines : new ArrayList<>();
    }

    /** Adds an information line showing the text. */
    public void addDocLineInfo(String information) {
        addDocLineInfo(new LMBDocLineInfo(this, information, ""));
    }

    public void addDocLineInfo(LMBDocLineInfo line) {
        // Always kept in memory first.
        infoLines.add(line);
        // A row is inserted only once the document has a key.
        if (getKeyValue() > 0) {
            line.setIdDoc(getKeyValue());
            line.insertRowInDatabase();
        }
    }

    /*
     *  Quantities
     */

    public BigDecimal getNbArticles() {
        return getNbArticles(false);
    }

    /** Sum of the quantities; onlyPositive leaves the returned ones out. */
    public BigDecimal getNbArticles(boolean onlyPositive) {
        BigDecimal nb = BigDecimal.ZERO;
        for (DOC_LINE line : getContentList()) {
            // Child lines (menu components, option choices) are not counted, only top-level lines.
            if (line.getIdParentLine() > 0) {
                continue;
            }
            if (!onlyPositive || line.getQuantity().signum() > 0) {
                nb = nb.add(line.getQuantity());
            }
        }
        return nb;
    }

    /** The articles counted on the document: sum of the positive quantities, then of the negative ones. */
    public android.util.Pair<BigDecimal, BigDecimal> getNbArticlesDetails() {
        BigDecimal positive = getNbArticles(true);
        // The second value is all quantities minus the positive ones, which is the sum of the
        // negative ones: positives 5 and returns -2 give (5, -2).
        return new android.util.Pair<>(positive, getNbArticles(false).subtract(positive));
    }

    /** Number of article lines in the content table. */
    public long selectNbArticles() {
        // Counts rows of the saved content, child lines included, unlike getNbArticles, which
        // works on the lines in memory.
        return QueryExecutor.getCountOf(getContentTableName(), getContentDocKeyRefName() + " = " + getKeyValue());
    }

    /** Number of articles sold on the document (sum of the positive quantities). */
    public BigDecimal selectNbArticlesPositiveQte() {
        // Works on the saved rows and includes child lines.
        BigDecimal nb = QueryExecutor.rawSelectBigDecimal("SELECT SUM(qte) FROM " + getContentTableName() + " WHERE "
                + getContentDocKeyRefName() + " = " + getKeyValue() + " AND qte > 0");
        // SUM over no rows gives NULL, which is turned into zero.
        return nb == null ? BigDecimal.ZERO : nb;
    }

    /*
     *  Calculation mode, price list, zone
     */

    public MODE_CALCUL getModeCalcul() {
        return modeCALCUL;
    }

    public void setModeCalcul(MODE_CALCUL mode) {
        // A null mode is ignored. The field and the data column are kept in step.
        if (mode != null) {
            modeCALCUL = mode;
            setData(getModeCalculCol(), mode.name());
        }
    }

    public long getIdTarif() {
        // Returns -1 when no price list is stored.
        return getDataAsLong(ID_TARIF, -1L);
    }

    public void setIdTarif(long idTarif) {
        setData(ID_TARIF, idTarif);
    }

    public long getIdZone() {
        return idZone;
    }

    public void setIdZone(long idZone) {
        this.idZone = idZone;
    }

    public boolean isGlobal() {
        return global;
    }

    public void setGlobal(boolean global) {
        this.global = global;
    }

    public boolean isExterne() {
        return externe;
    }

    public void setExterne(boolean externe) {
        this.externe = externe;
    }

    public void setMagasin(String magasin) {
        this.magasin = magasin;
    }

    /** Name of the shop the document comes from. */
    public String getLib_magasin() {
        // A shop name set with setMagasin wins over the stored lib_magasin.
        return magasin != null ? magasin : getDataAsString("lib_magasin");
    }

    public String getCaisseRefInterne() {
        // The till's reference comes from the configured instance variable, not from the
        // document's row.
        return RoverCashVariableInstance.CAISSE_REF_INTERNE.get();
    }

    /*
     *  Totals
     */

    /**
     * Recomputes the lines' discounts and the document's totals (montant_ht, montant_ttc) from the
     * lines.
     */
    public void updatePrices() {
        // Discounts are refreshed before the totals are summed, so the sums use the current line
        // discounts.
        if (remisesInstanceObject != null) {
            remisesInstanceObject.refresh();
        }
        // Global discount amounts are subtracted inside computeTotals.
        computeTotals();
    }

    public void forceUpdatePrice() {
        updatePrices();
    }

    protected void computeTotals() {
        // Both totals are rounded to the currency's number of decimals.
        int scale = DeviseHolder.getNbDeviseDecimals();
        BigDecimal ttc = BigDecimal.ZERO;
        BigDecimal ht = BigDecimal.ZERO;
        for (DOC_LINE line : getContentList()) {
            if (line instanceof LMBDocLineStandard) {
                LMBDocLineStandard l = line;
                ttc = ttc.add(l.getMontantAvecRemise(true));
                ht = ht.add(l.getMontantAvecRemise(false));
            }
        }
        BigDecimal remiseTtc = remisesInstanceObject != null ? remisesInstanceObject.getMontantTTC() : BigDecimal.ZERO;
        BigDecimal remiseHt = remisesInstanceObject != null ? remisesInstanceObject.getMontantHT() : BigDecimal.ZERO;
        // With 2 decimals, lines totalling 15.005 TTC and a global discount of 1 give 14.005,
        // stored as "14.01" (HALF_UP).
        setData(MONTANT_TTC, ttc.subtract(remiseTtc).setScale(scale, RoundingMode.HALF_UP).toPlainString());
        setData(MONTANT_HT, ht.subtract(remiseHt).setScale(scale, RoundingMode.HALF_UP).toPlainString());
    }

    @Override
    public BigDecimal getMontantTTC() {
        // Reads the stored value, so it reflects the last computeTotals or setMontantTTC call.
        return getDataAsBigDecimal(MONTANT_TTC);
    }

    @Override
    public BigDecimal getMontantHT() {
        return getDataAsBigDecimal(MONTANT_HT);
    }

    public void setMontantTTC(BigDecimal montant) {
        // Null clears the stored total.
        setData(MONTANT_TTC, montant == null ? null : montant.toPlainString());
    }

    public void setMontantHT(BigDecimal montant) {
        setData(MONTANT_HT, montant == null ? null : montant.toPlainString());
    }

    /**
     * What the drawer-opening log keeps of this document when it is the reason of the opening
     * (paying or cancelling a payment): its type, key, uuid and amount.
     */
    @Override
    public JSONObject getDetails() {
        JSONObject details = new JSONObject();
        // JSONObject.put declares JSONException. Keys already put before a failure stay in the
        // result.
        try {
            details.put("type", getDocTypeString());
            details.put(getKeyName(), getKeyValue());
            details.put(UUID_LM, getLmUuid());
            // Uses the amount in the document's mode. A null amount leaves the montant key out,
            // because org.json removes a key put with null.
            BigDecimal montant = getMontant();
            details.put("montant", montant == null ? null : montant.toPlainString());
        } catch (Exception ignored) {
            // a partly filled detail is still logged
        }
        return details;
    }

    /** The total in the document's calculation mode. */
    public BigDecimal getMontant() {
        // HT mode returns the HT total; any other mode returns TTC.
        return modeCALCUL == MODE_CALCUL.HT ? getMontantHT() : getMontantTTC();
    }

    public BigDecimal getMontant(boolean ttc) { return ttc ? getMontantTTC() : getMontantHT(); }

    /** Total of the given lines, with their discounts when withRemises. */
    public BigDecimal getMontantTTC(List<LMBDocLineStandard> lines, boolean withRemises) {
        // Lines of 10 (with a 1 discount) and 5 give 14 with discounts and 15 without.
        BigDecimal total = BigDecimal.ZERO;
        for (LMBDocLineStandard line : lines) {
            total = total.add(withRemises ? line.getMontantAvecRemise(true) : line.getMontantSansRemise(true));
        }
        return total;
    }

    /** Total of the lines before any discount. */
    public BigDecimal getMontantNonRemise(boolean ttc) {
        BigDecimal total = BigDecimal.ZERO;
        for (DOC_LINE line : getContentList()) {
            if (line instanceof LMBDocLineStandard) {
                total = total.add(line.getMontantSansRemise(ttc));
            }
        }
        return total;
    }

    /**
     * Total of the lines after their own discounts, with the global discounts taken off when
     * withGlobales.
     */
    public BigDecimal getMontantWithGlobales(boolean withGlobales, boolean ttc) {
        // Unlike computeTotals, the sum is not rounded.
        BigDecimal total = BigDecimal.ZERO;
        for (DOC_LINE line : getContentList()) {
            if (line instanceof LMBDocLineStandard) {
                total = total.add(line.getMontantAvecRemise(ttc));
            }
        }
        // The global discounts are subtracted in the same basis (HT or TTC) as the lines.
        if (withGlobales && remisesInstanceObject != null) {
            total = total.subtract(ttc ? remisesInstanceObject.getMontantTTC() : remisesInstanceObject.getMontantHT());
        }
        return total;
    }

    @Override
    public BigDecimal getTotalRemiseApplied() {
        // The gap between the undiscounted total and the stored total, in the document's mode: 50
        // before discounts and 45 stored give 5.
        return getMontantNonRemise(modeCALCUL == MODE_CALCUL.TTC).subtract(getMontant());
    }

    /*
     *  Discounts
     */

    public RemisesInstanceObject.Doc getRemiseInstances() {
        return remisesInstanceObject;
    }

    public void setRemisesInstanceObject(RemisesInstanceObject remisesInstanceObject) {
        if (remisesInstanceObject instanceof RemisesInstanceObject.Doc) {
            this.remisesInstanceObject = (RemisesInstanceObject.Doc) remisesInstanceObject;
        }
    }

    public void setRemisesInstanceObject(RemisesInstanceObject.Doc remisesInstanceObject) {
        this.remisesInstanceObject = remisesInstanceObject;
    }

    @Override
    public List<Remise> getRemises() {
        // Only discounts of the instance types the discount object manages are returned. With no
        // discount object the list is empty.
        return remisesInstanceObject != null ? remisesInstanceObject.getRemises(remisesInstanceObject.getManagedInstanceType().toArray(new fr.zalritia.core.remises.RemiseInstanceType[0])) : new ArrayList<>();
    }

    public List<Remise> getRemises(Remise.Origine origine) {
        List<Remise> result = new ArrayList<>();
        for (Remise remise : getRemises()) {
            // Compares the discount's raison with the given origin.
            if (remise.getRaison() == origine) {
                result.add(remise);
            }
        }
        return result;
    }

    /** Replaces the global discounts of the document. */
    public void setRemises(List<Remise> remises) {
        // The loop stops after one pass, so only the first managed type receives the list. If no
        // type is managed, nothing is set, but the totals are still recomputed.
        for (fr.zalritia.core.remises.RemiseInstanceType type : remisesInstanceObject.getManagedInstanceType()) {
            remisesInstanceObject.setRemises(type, remises);
            break;
        }
        updatePrices();
    }

    public boolean haveRemise() {
        return !getRemises().isEmpty();
    }

    public void addRemise(Remise remise) {
        // The subclass hook runs before the discount is stored.
        beforeAddRemiseGlobale(remise);
        for (fr.zalritia.core.remises.RemiseInstanceType type : remisesInstanceObject.getManagedInstanceType()) {
            remisesInstanceObject.addRemise(type, remise);
            break;
        }
        updatePrices();
    }

    /**
     * Spends loyalty points on the document: a global loyalty discount of the advantage's value
     * (cumulated with the other discounts, at most the amount of the document).
     */
    public void addRemiseFideliteFor(fr.zalritia.core.model.fidelity.fideliteConsoAdvantage.ConsoAdvantage advantage) {
        // A missing advantage, a missing value or a value of zero or less adds nothing.
        if (advantage == null || advantage.getAdvantageValue() == null || advantage.getAdvantageValue().signum() <= 0) {
            return;
        }
        // The current stored TTC total is passed with the discount, so the totals should be up to
        // date before this call.
        addRemise(new Remise.RemiseFidelite(advantage, Remise.RegleApplication.CUMUL, getMontantTTC()));
    }

    protected void beforeAddRemiseGlobale(Remise remise) {
    }

    /** A discount code on the whole document, the value as typed (percent or amount per the code's rule). */
    public void addRemiseGlobale(fr.zalritia.core.model.remise.VenteCodeRemise venteCodeRemise, float value) {
        // Float.toString keeps the value as typed: 0.1f becomes 0.1 rather than the float's exact
        // binary value.
        addRemise(new Remise.RemiseManuelle(venteCodeRemise, new BigDecimal(Float.toString(value))));
    }

    public void removeRemise(Remise remise) {
        // The discount is removed across all managed instance types at once.
        remisesInstanceObject.removeRemise(remisesInstanceObject.getManagedInstanceType(), remise);
        updatePrices();
    }

    public void removeRemise(Remise.RemiseManuelle remise) {
        removeRemise((Remise) remise);
    }

    public void removeRemise(Remise.RemiseAM remise) {
        removeRemise((Remise) remise);
    }

    public void removeRemise(Remise.Origine origine) {
        // Every managed type loses its discounts of that origin, and the totals are recomputed
        // once afterwards.
        for (fr.zalritia.core.remises.RemiseInstanceType type : remisesInstanceObject.getManagedInstanceType()) {
            remisesInstanceObject.removeRemises(type, origine);
        }
        updatePrices();
    }

    public void addRemiseToLine(LMBDocLineStandard line, Remise remise) {
        // A line discount is written at once when the line is saved.
        line.addRemise(remise);
        if (line.getKeyValue() > 0) {
            line.updateRowInDatabase();
        }
        updatePrices();
    }

    public void addRemisesToLines(HashMap<LMBDocLineStandard, Remise> remises) {
        for (Map.Entry<LMBDocLineStandard, Remise> entry : remises.entrySet()) {
            // No rows are written here, unlike addRemiseToLine. The totals are recomputed once for
            // all lines.
            entry.getKey().addRemise(entry.getValue());
        }
        updatePrices();
    }

    public void removeRemisesOf(LMBDocLineStandard line) {
        // The line's row is not written here; it follows with the next save.
        line.removeRemises();
        updatePrices();
    }

    /**
     * Called once the discounts are spread: the totals follow, except on a validated document,
     * which keeps its stored totals when it is loaded (its lines come after its discounts).
     */
    public void onRemisesApplied(RemisesInstanceObject remisesInstanceObject) {
        if (!isValidated()) {
            computeTotals();
        }
    }

    /*
     *  Animations marketing
     */

    public List<AMDocLine> getAMLines() {
        List<AMDocLine> lines = new ArrayList<>();
        // An unsaved document, or one without a marketing-animation table, returns an empty list
        // without any query.
        if (getKeyValue() <= 0 || getAMTableName() == null) {
            return lines;
        }
        // Rows are filtered on a column named like the document's key in the marketing-animation
        // table. Rows that createAMLine rejects are skipped.
        for (HashMap<String, Object> row : QueryExecutor.rawSelect("SELECT * FROM " + getAMTableName() + " WHERE " + getKeyName() + " = " + getKeyValue())) {
            AMDocLine line = createAMLine(JsonUtils.mapToJSON(row));
            if (line != null) {
                lines.add(line);
            }
        }
        return lines;
    }

    public List<AMDocLine> getAMLines(AMEffetType.EFFETS effet) {
        List<AMDocLine> lines = new ArrayList<>();
        // Each call queries the table again; nothing is cached.
        for (AMDocLine line : getAMLines()) {
            if (line.getEffet() == effet) {
                lines.add(line);
            }
        }
        return lines;
    }

    public AMDocLine getAMLine(long idAM, AMEffetType.EFFETS effet) {
        for (AMDocLine line : getAMLines(effet)) {
            if (line.getIdAM() == idAM) {
                return line;
            }
        }
        return null;
    }

    public void removeRelatedEffetArticle() {
    }

    /*
     *  Customer
     */

    public Client getClient() {
        // Loaded once by id and cached. With no id it stays null; lookup by uuid is done by
        // initClientDoc.
        if (client == null && getIdClient() > 0) {
            client = UIFront.getById(LMBClient.class, getIdClient());
        }
        return client;
    }

    public boolean hasClient() {
        return getClient() != null;
    }

    public long getIdClient() {
        return getDataAsLong(ID_CLIENT, -1L);
    }

    public String getClientUuidLm() {
        return getDataAsString(CLIENT_UUID_LM);
    }

    public String getClientIdentifier() {
        Client c = getClient();
        // The loaded customer's uuid, otherwise the stored client_uuid_lm.
        return c != null ? c.getLmUuid() : getClientUuidLm();
    }

    public String getContactRefInterne() {
        return getDataAsString(getContactRefInterneCol());
    }

    public void setNumCarteFidelite(String numero) {
        setDataVolatile("numero_fidelite", numero);
    }

    public String getNumCarteFidelite() {
        Client c = getClient();
        // Empty when the document has no customer.
        return c != null ? c.getNum_fidelite() : "";
    }

    public String getClientName(Context context) {
        Client c = getClient();
        if (c != null) {
            return c.getDisplayableName();
        }
        // Falls back to the stored name; a null or blank name gives an empty string.
        String nom = getNomClient();
        return StringUtils.isNotBlank(nom) ? nom : "";
    }

    public String getClientName(Activity activity) {
        return getClientName((Context) activity);
    }

    public ResultSetClient setClient(Client client) {
        return setClient(client, true);
    }

    /**
     * The customer of the document (null removes it); an inactive one is refused. save writes the
     * document at once.
     */
    public ResultSetClient setClient(Client client, boolean save) {
        // An inactive customer is refused before anything is changed.
        if (client != null && !client.isActif()) {
            return ResultSetClient.CLIENT_NOT_ACTIF;
        }
        this.client = client;
        // Removing the customer clears id, name and uuid together.
        if (client == null) {
            setData(ID_CLIENT, null);
            setData(NOM_CLIENT, null);
            setData(CLIENT_UUID_LM, null);
        } else {
            setData(ID_CLIENT, client.getKeyValue());
            setData(NOM_CLIENT, client.getNom_complet());
            setData(CLIENT_UUID_LM, client.getLmUuid());
            // The subclass hook runs only for a non-null customer.
            setInfosClient(client);
        }
        // With save, doSaveOrUpdate also recomputes the totals.
        if (save) {
            doSaveOrUpdate();
        }
        return ResultSetClient.SUCCESS;
    }

    protected void setInfosClient(Client client) {
    }

    public ResultSetClient removeCurrentClient() {
        // Removing the customer always writes the document.
        return setClient((Client) null, true);
    }

    /** Reads the customer of the given uuid and sets it on the document without saving. */
    public void initClientByUuid(String uuid) {
        // A blank uuid, or one that matches no customer, leaves the document unchanged.
        if (StringUtils.isBlank(uuid)) {
            return;
        }
        // Looked up among LMBClient rows by uuid.
        Client c = UIFront.getByUuid(LMBClient.class, uuid);
        if (c != null) {
            setClient(c, false);
        }
    }

    /**
     * Loads the customer of the document (by id, else by uuid), then runs onEnd.
     */
    public static void initClientDoc(LMDocument doc, Runnable onEnd) {
        // A document that already holds a customer is not reloaded. The stored id is used first,
        // and the uuid only when there is no id.
        if (doc != null && doc.client == null) {
            if (doc.getIdClient() > 0) {
                doc.getClient();
            } else {
                doc.initClientByUuid(doc.getClientUuidLm());
            }
        }
        // onEnd runs synchronously in every case, even for a null document.
        if (onEnd != null) {
            onEnd.run();
        }
    }

    /*
     *  Seller
     */

    public LMBVendeur getVendeur() {
        if (vendeur == null) {
            // The stored id is tried first.
            long id = getIdVendeur();
            if (id > 0) {
                vendeur = UIFront.getById(LMBVendeur.class, id);
            }
            // With no id, or an id that matches no seller, the current seller from VendeurHolder
            // is cached. id_vendeur stays unchanged in the data.
            if (vendeur == null) {
                vendeur = VendeurHolder.getInstance().getCurrent();
            }
        }
        return vendeur;
    }

    public long getIdVendeur() {
        return getDataAsLong(ID_VENDEUR, -1L);
    }

    public void setVendeur(LMBVendeur vendeur) {
        this.vendeur = vendeur;
        // A null seller clears id_vendeur.
        setData(ID_VENDEUR, vendeur != null ? vendeur.getKeyValue() : null);
    }

    public void setCurrentVendeurIfNull() {
        // Checks the stored id, not the cached field, so a fallback seller from getVendeur does
        // not count.
        if (getIdVendeur() <= 0) {
            setVendeur(VendeurHolder.getInstance().getCurrent());
        }
    }

    /** Keeps the supervisor's intervention (who allowed what to whom) on the document. */
    public void addInterventionSuperviseur(LMBVendeur superviseur, LMBVendeur vendeur, LMBPermission permission) {
        // Each intervention is appended to the stored JSON array, starting from whatever
        // GetterUtil returns for an empty column.
        JSONArray details = GetterUtil.getJsonArray(getDataAsString(DETAILS_INTERVENTIONS_SUPERVISEUR));
        JSONObject intervention = new JSONObject();
        try {
            // Missing seller, supervisor or permission is stored as JSON null so the entry keeps
            // all its keys.
            intervention.put("id_superviseur", superviseur != null ? superviseur.getKeyValue() : JSONObject.NULL);
            intervention.put("id_vendeur", vendeur != null ? vendeur.getKeyValue() : JSONObject.NULL);
            intervention.put("permission", permission != null ? permission.toString() : JSONObject.NULL);
            intervention.put("date", LMBDateFormatters.getFormatterForRequest().format(new Date()));
        } catch (Exception ignored) {
        }
        details.put(intervention);
        setData(DETAILS_INTERVENTIONS_SUPERVISEUR, details.toString());
    }

    public void addHistoSuperViseur(LMBVendeur superviseur, LMBDocLineStandard line, List<LMBPermission> permissions) {
        // One intervention per permission, each naming the document's seller.
        for (LMBPermission permission : permissions) {
            addInterventionSuperviseur(superviseur, getVendeur(), permission);
        }
    }

    @Override
    public JSONArray getDetailsInterventionSuperviseur() {
        return GetterUtil.getJsonArray(getDataAsString(DETAILS_INTERVENTIONS_SUPERVISEUR));
    }

    /*
     *  Payments
     */

    @Override
    public Reglements getReglements() {
        // Created on first use and cached for later calls.
        if (reglements == null) {
            reglements = new Reglements(this);
        }
        return reglements;
    }

    public void setPayments(Reglements reglements) {
        this.reglements = reglements;
        // A replacement payment set is bound to this document; null is stored as is.
        if (reglements != null) {
            reglements.setDocument(this);
        }
    }

    public List<Reglement> getReglementList() {
        return getReglements().getList();
    }

    public BigDecimal getToPayValue() {
        return getReglements().getToPayValue();
    }

    public BigDecimal getPaidValue() {
        return getReglements().getPaidValue();
    }

    public BigDecimal getMontantReglementsFromPayments() {
        return getPaidValue();
    }

    /** Nothing is left to pay. */
    public boolean isPaid() {
        // signum ignores scale, so 0.00 left to pay counts as paid.
        return getToPayValue().signum() == 0;
    }

    public void onReglementAdded(Reglement reglement) {
        // Each added payment is written with the document straight away.
        doSaveOrUpdate();
    }

    public void annulationReglement(Reglement reglement) {
        // The payment is removed from the set first.
        getReglements().removeReglement(reglement);
        // Its JSON detail (the first element of the detail array built for it alone) is appended
        // to reglements_annules before the document is saved.
        JSONArray annules = GetterUtil.getJsonArray(getDataAsString("reglements_annules"));
        annules.put(Reglements.getJSONDetailReglements(java.util.Collections.singletonList(reglement)).opt(0));
        setData("reglements_annules", annules.toString());
        doSaveOrUpdate();
    }

    public boolean canDeleteReglements() {
        // Payments can be deleted until the document is validated.
        return !isValidated();
    }

    /*
     *  Actions sent to the back office
     */

    public void addActionLMB(ActionLMB action) {
        actionsLMB.add(action);
    }

    /** The action could not be done on line: the document is marked as degraded and keeps it. */
    public void setActionDegrade(ActionLMB action) {
        // Both the flag and the queued action reach the row only on the next save, through
        // getContentValues.
        setData(IS_DEGRADE, 1);
        addActionLMB(action);
    }

    public List<ActionLMB> getActionsLMB() {
        return actionsLMB;
    }

    public void sendToLMB() {
        // Sends a CREATE event through the base class.
        send(LMBEvent.Type.CREATE);
    }

    /*
     *  Dates, references, barcode
     */

    public Date getCreationDate() {
        Date date = LMBDateDisplay.StringToDate(getDataAsString(DATE_SAISIE));
        // A missing or unparsable date returns the current time, so callers cannot tell it from a
        // document created now.
        return date != null ? date : new Date();
    }

    public void setCreationDate(Date date) {
        setData(DATE_SAISIE, LMBDateFormatters.getFormatterForRequest().format(date));
    }

    public void updateCreationDate() {
        setCreationDate(Calendar.getInstance().getTime());
    }

    public Date getValidationDate() {
        return LMBDateDisplay.StringToDate(getDataAsString(DATE_VALIDATION));
    }

    public void setRefLmb(String ref) {
        setData(REF_LMB, ref);
    }

    @Override
    public String getRefLmb() {
        return getDataAsString(REF_LMB);
    }

    /** The reference with its prefix (TIC-12; TIC--1 until the document is saved). */
    public String getNiceId() {
        // A prefix of "dev-" and key 12 give "dev-12".
        return getNicePrefix() + getNiceIdWithoutPrefix();
    }

    public String getNiceIdWithoutPrefix() {
        return String.valueOf(getKeyValue());
    }

    /** The reference of a document passed to another till: its barcode, else its uuid. */
    public String getReferenceForTransfert() {
        String code = getCodeBarre();
        // A blank barcode falls back to the uuid.
        return StringUtils.isNotBlank(code) ? code : getLmUuid();
    }

    public void updateCodeBarre() {
        // Only documents implementing WithBarCode get a code, and only when they have none yet.
        if (this instanceof WithBarCode && StringUtils.isBlank(getCodeBarre())) {
            forceGenerateCodeBarre();
        }
    }

    public String forceGenerateCodeBarre() {
        // A document without WithBarCode returns its current code unchanged.
        if (this instanceof WithBarCode) {
            ((WithBarCode) this).setCodeBarre(CodeBarreManager.generateBarCode((WithBarCode) this));
        }
        return getCodeBarre();
    }

    public Long getVersion() {
        // Returns 0 when no version is stored.
        return getDataAsLong(VERSION, 0L);
    }

    public void setVersion(Long version) {
        setData(VERSION, version);
    }

    @Override
    public String recreateUuidLm() {
        setData(getUuidCol(), null);
        return getLmUuid();
    }

    public boolean isSameAs(LMDocument other) {
        // Requires exactly the same class and equal uuids. StringUtils.equals treats two null
        // uuids as equal.
        return other != null && other.getClass() == getClass() && StringUtils.equals(getLmUuid(), other.getLmUuid());
    }

    public String getDisplayableDocType(Context context) {
        return getDisplayableLabel();
    }

    public String getDisplayableStatut(Activity activity) {
        return getDisplayableStatut((Context) activity);
    }

    /*
     *  Signature
     */

    public void attachSignature(Bitmap signature) {
        attachSignature(signature, SIGNATURE);
    }

    /** Stores the signature as a base64 PNG under the given data key. */
    public void attachSignature(Bitmap signature, String key) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 is ignored.
        signature.compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps the base64 text on a single line.
        setData(key, Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
    }

    public boolean hasAttachedSignature() {
        // Only the default SIGNATURE key is checked, so a signature stored under another key is
        // not seen here or by getAttachedSignature.
        return StringUtils.isNotBlank(getDataAsString(SIGNATURE));
    }

    public Bitmap getAttachedSignature() {
        if (!hasAttachedSignature()) {
            return null;
        }
        // DEFAULT decoding also accepts text that contains line breaks.
        byte[] bytes = Base64.decode(getDataAsString(SIGNATURE), Base64.DEFAULT);
        // BitmapFactory returns null when the bytes do not decode to an image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /*
     *  Other
     */

    /** The document actually printed or mailed for this one (itself by default). */
    public LMDocument getFinalDocumentToPrint() {
        return this;
    }

    /** Keeps which tickets were issued (printed, mailed, gift ticket). */
    public void setTicketEmisInfos(boolean imprime, boolean mail, boolean cadeau) {
        // A one-entry array is rebuilt on every call, so only the latest issue is kept.
        JSONArray infos = new JSONArray();
        try {
            JSONObject info = new JSONObject();
            info.put("imprime", imprime);
            info.put("mail", mail);
            info.put("cadeau", cadeau);
            info.put("date", LMBDateFormatters.getFormatterForRequest().format(new Date()));
            infos.put(info);
        } catch (Exception ignored) {
        }
        // Kept in the field only; this method writes nothing to the data.
        strTicketEmisInfos = infos.toString();
    }

    public boolean containsOperationCCM(String operation) {
        // A plain substring search over the raw JSON text of the stored actions.
        return getDataAsString(DETAILS_ACTIONS_LMB).contains(operation);
    }

    public void refreshExtraParams() {
    }

    public void completeWithRendu() {
    }

    /** Validates a paid document that is not yet validated; true when it did. */
    public boolean autoValidate() {
        // An unpaid or already validated document is left as it is.
        if (isPaid() && !isValidated()) {
            validate();
            return true;
        }
        return false;
    }

    public List<fr.zalritia.core.model.fidelity.fidelityDetails.DetailFidelite> getDetailsFidelite() {
        return fr.zalritia.core.model.fidelity.fidelityDetails.DetailFidelite.getDetailsFideliteFrom(getDataAsString("detail_fidelites"));
    }

    /** The loyalty points burnt on the document. */
    public BigDecimal getNbUsedPoints() {
        BigDecimal points = BigDecimal.ZERO;
        for (fr.zalritia.core.model.fidelity.fidelityDetails.DetailFidelite detail : getDetailsFidelite()) {
            // Adds the burnt points of every loyalty detail stored in detail_fidelites.
            points = points.add(GetterUtil.getBigDecimal(detail.getBurnPoints()));
        }
        return points;
    }

    /** The customer's credit notes that pay the document (its credit-note payments). */
    public List<fr.zalritia.core.model.clients.LMBClientAvoir> getUsedAvoir() {
        List<fr.zalritia.core.model.clients.LMBClientAvoir> avoirs = new ArrayList<>();
        for (Reglement r : getReglements().getList()) {
            // Only credit-note uses that carry their credit note are returned.
            if (r instanceof fr.zalritia.core.model.payment.reglements.ReglementAvoir.AvoirUse && ((fr.zalritia.core.model.payment.reglements.ReglementAvoir) r).getAvoir() != null) {
                avoirs.add(((fr.zalritia.core.model.payment.reglements.ReglementAvoir) r).getAvoir());
            }
        }
        return avoirs;
    }

    /*
     *  Documents by type
     */

    public static Class<? extends LMDocument> getClassForDocType(String docType) {
        return DocumentUtilsTypes.classOf(docType);
    }

    public static LMDocument getDocumentByIdAndType(long id, String docType) {
        // Loads by id, using the class that getClassForDocType maps the type to.
        return (LMDocument) UIFront.getById(new LMBSimpleSelectById(getClassForDocType(docType), id));
    }

    /** A line of the document, read from its JSON; null when it is no document line. */
    public static LMBDocLine fromJson(LMBAbstractDocument doc, JSONObject jsonLigne) {
        Object line = doc.fromJsonObject(jsonLigne);
        // Anything fromJsonObject returns that is not a document line becomes null.
        return line instanceof LMBDocLine ? (LMBDocLine) line : null;
    }

    private static class DocumentUtilsTypes {
        static Class<? extends LMDocument> classOf(String docType) {
            // Builds a blank document of the type and returns its class.
            return fr.zalritia.core.model.utils.DocumentUtils.docTypeToBlankDocument(docType).getClass();
        }
    }

    /*
     *  Nested types
     */

    /**
     * How the prices are entered and summed: tax included (TTC) or excluded (HT).
     */
    public enum MODE_CALCUL {
        HT,
        TTC;

        /** The mode set for the shop; TTC by default. */
        public static MODE_CALCUL getCurrent() {
            return get(RoverCashVariableInstance.DOCUMENT_BASE_CALCUL.get());
        }

        public static MODE_CALCUL get(String mode) {
            // valueOf is case-sensitive, so "ht" falls back to TTC. A null name also lands in the
            // catch.
            try {
                return valueOf(mode);
            } catch (Exception e) {
                return TTC;
            }
        }
    }

    /**
     * Kinds of document: ticket, order, delivery note, invoice, quote, preparation slip.
     */
    public enum DocTypes {
        tic, cdc, blc, fac, dev, bdp
    }

    /**
     * Result of setting a customer on a document.
     */
    public enum ResultSetClient {
        /**
         * 0 means there is no message to show.
         */
        SUCCESS(0),
        CLIENT_NOT_ACTIF(R.string.document_client_not_actif);

        public final int messageID;

        ResultSetClient(int messageID) {
            this.messageID = messageID;
        }

        public String getMessage(Context context) {
            // A result without a message gives an empty string.
            return messageID == 0 ? "" : context.getString(messageID);
        }

        public String getMessage(Activity activity) {
            return getMessage((Context) activity);
        }
    }

    /**
     * Options a document offers on its screen.
     */
    public enum DocumentOptions {
        REMISE_GLOBALE, OPTIONS_GENERALES, MISE_EN_ATTENTE, ANIMATION_MARKETING, LIVRAISON, IMPRESSION, ENVOI
    }

    /**
     * Listener of the removal of a line.
     */
    public interface OnDeleteDocLineListener {
        void onDeleteLastLine();
    }

    /**
     * Where and how an article was added to the document (scanned or keyed, search text, extra
     * information), handed through Intents.
     */
    public static class SourceAddArticle implements android.os.Parcelable {
        public static final String EXTRA = "source_add_article";

        public enum ModeSaisie { keyed, scanned }

        /**
         * Defaults describe a keyed entry with no text, which is what get returns when no source
         * was passed.
         */
        private ModeSaisie modeSaisie = ModeSaisie.keyed;
        private String valeurSaisie = "";
        private String motifRecherche = "";
        /**
         * Extra key/value pairs; the Parcel constructor restores them as strings.
         */
        private final JSONObject infoSupp = new JSONObject();

        public SourceAddArticle() {
        }

        protected SourceAddArticle(Parcel in) {
            // Fields are read in the order writeToParcel writes them: mode, entered value, search
            // text, extra JSON.
            modeSaisie = ModeSaisie.valueOf(in.readString());
            valeurSaisie = in.readString();
            motifRecherche = in.readString();
            // The extras travel as a single JSON string.
            JSONObject json = GetterUtil.getJson(in.readString());
            java.util.Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values come back through optString, so any non-string value is restored as text.
                addInfoSupp(key, json.optString(key));
            }
        }

        public ModeSaisie getModeSaisie() {
            return modeSaisie;
        }

        public void setModeSaisie(ModeSaisie modeSaisie) {
            this.modeSaisie = modeSaisie;
        }

        public String getValeurSaisie() {
            return valeurSaisie;
        }

        public void setValeurSaisie(String valeurSaisie) {
            this.valeurSaisie = valeurSaisie;
        }

        public String getMotifRecherche() {
            return motifRecherche;
        }

        public void setMotifRecherche(String motifRecherche) {
            this.motifRecherche = motifRecherche;
        }

        public void addInfoSupp(String key, String value) {
            try {
                infoSupp.put(key, value);
            } catch (Exception ignored) {
            }
        }

        public String getInfoSupp(String key) {
            // Returns null when the key is absent.
            return infoSupp.optString(key, null);
        }

        public JSONObject toJSON() {
            JSONObject json = new JSONObject();
            try {
                json.put("mode_saisie", modeSaisie.name());
                json.put("valeur_saisie", valeurSaisie);
                json.put("motif_recherche", motifRecherche);
                json.put("infos", infoSupp);
            } catch (Exception ignored) {
            }
            return json;
        }

        public static void add(Intent intent, SourceAddArticle source) {
            intent.putExtra(EXTRA, source);
        }

        public static void add(Bundle bundle, SourceAddArticle source) {
            bundle.putParcelable(EXTRA, source);
        }

        public static SourceAddArticle get(Intent intent) {
            // A null intent or a missing extra gives a default keyed source instead of null.
            return intent == null ? new SourceAddArticle() : nonNull(intent.getParcelableExtra(EXTRA));
        }

        public static SourceAddArticle get(Bundle bundle) {
            return bundle == null ? new SourceAddArticle() : nonNull(bundle.getParcelable(EXTRA));
        }

        public static SourceAddArticle nonNull(SourceAddArticle source) {
            // Callers therefore always get a usable source.
            return source != null ? source : new SourceAddArticle();
        }

        @Override
        public String toString() {
            return toJSON().toString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The read order in the Parcel constructor depends on this write order.
            dest.writeString(modeSaisie.name());
            dest.writeString(valeurSaisie);
            dest.writeString(motifRecherche);
            dest.writeString(infoSupp.toString());
        }

        public static final Creator<SourceAddArticle> CREATOR = new Creator<SourceAddArticle>() {
            @Override
            public SourceAddArticle createFromParcel(Parcel in) {
                return new SourceAddArticle(in);
            }

            @Override
            public SourceAddArticle[] newArray(int size) {
                return new SourceAddArticle[size];
            }
        };
    }

    /**
     * A call to the back office made for the document (credit note, wallet, coupon...), kept in
     * details_actions_lmb, with its parameters.
     */
    public static class ActionLMB {

        public enum Type {
            AVOIR_CLIENT_GET, AVOIR_CLIENT_CREATE, AVOIR_CLIENT_BURN,
            PORTE_MONNAIE_GET, PORTE_MONNAIE_ACTIVATION, PORTE_MONNAIE_TRANSACTION,
            COUPON_CREATE, COUPON_BURN,
            GL_TICKET_POST,
            CONTROLE_DETAXE_EXTERNE, ANNULATION_DETAXE_EXTERNE
        }

        private final Type type;
        private final JSONObject params = new JSONObject();
        /**
         * The date is fixed when the action is created, not when it is serialised.
         */
        private final Date date = new Date();

        public ActionLMB(Type type) {
            this.type = type;
        }

        public Type getType() {
            return type;
        }

        public void addParam(String key, String value) {
            try {
                params.put(key, value);
            } catch (Exception ignored) {
            }
        }

        public void addParams(JSONObject values) {
            // A null object adds nothing. Keys already present are replaced.
            if (values == null) {
                return;
            }
            java.util.Iterator<String> keys = values.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    // JSONObject.put declares JSONException, so a failure skips only that key.
                    params.put(key, values.opt(key));
                } catch (Exception ignored) {
                }
            }
        }

        public JSONObject getParams() {
            return params;
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("type", type.name());
                // The creation date is formatted with the same request formatter as the document's
                // dates.
                json.put("date", LMBDateFormatters.getFormatterForRequest().format(date));
                json.put("params", params);
            } catch (Exception ignored) {
            }
            return json;
        }
    }

    /**
     * Printed form of a document.
     */
    public abstract static class LMBDocumentWrapperNew extends fr.zalritia.core.printer.wrappers.document.LMBDocumentWrapperNew {
        public LMBDocumentWrapperNew(LMDocument document, LMBImpression.TypeImpressions typeImpression, boolean isCopie, int nbImpressions, LMBImpressionTicketModele ticketModele, TicketInfosNF.MotifDuplicataGetter motifDuplicataGetter) {
            super(document, typeImpression, isCopie, nbImpressions, ticketModele, motifDuplicataGetter);
        }
    }
}
