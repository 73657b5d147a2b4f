/*
 * Models a preparation document whose header row lives in bons_preparations and whose lines live
 * in bons_preparations_contenu. It points back to a source document through SOURCE_KEY (a DocTypes
 * name) and SOURCE_ID, which getRelatedDoc turns back into a loaded object. One is built from a
 * source document with status send and a fresh UUID. Afterwards the onLine* callbacks keep it in
 * step with the source: each finds its matching line through getOriginLine and hands the change to
 * that line. For display, lines that can be merged are folded together with summed quantities and
 * rendered as HTML.
 */
package fr.zalritia.core.model.document;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;

import fr.zalritia.core.R;
import fr.zalritia.core.appBridge.ModelBridge;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.articles.compositions.ArticleComposition;
import fr.zalritia.core.model.histo.LMBBonPreparationEvent;
import fr.zalritia.core.printer.wrappers.WrapperType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class LMBBonPreparation extends LMBAbstractDocument<LMBDocLineBdp> {


    public static final String SQL_TABLE = "bons_preparations";
    public static final String PRIMARY = "id_bdp";

    public static final String UUID = "uuid";
    public static final String DATE_CREATION = "date_creation";
    public static final String ORDRE_PREPARATION = "ordre_preparation";
    public static final String STATUT = "statut";

    public static final String SOURCE_KEY = "source_key";
    public static final String SOURCE_ID = "source_id";

    /**
     * Only flagCorrection() sets this, and nothing in this class resets it to false.
     */
    public boolean flagCorrection = false;

    /**
     * Each status holds a string resource id, so getName returns text in the language of the given
     * context.
     */
    public enum BDPStatus {
        send(R.string.send_bdp),
        en_cours(R.string.en_cours_bdp),
        termine(R.string.termine_bdp);

        private int stringId;

        BDPStatus(int stringId){
            this.stringId = stringId;
        }

        public String getName(Context context){
            return context.getString(stringId);
        }
    }

    public LMBBonPreparation(){
        super();
    }

    /**
     * Copies only header fields, not lines, and draws a new UUID so the copy never shares its
     * identity with the source. The status goes through getStatus(), so a status stored as a
     * string is written back as an enum, or as null if it is not a known name.
     */
    public LMBBonPreparation(LMBBonPreparation source){
        super();
        setData(DATE_CREATION, source.getData(DATE_CREATION));
        setData(STATUT, source.getStatus());
        setData(ORDRE_PREPARATION, source.getOrdrePreparation());
        setData(SOURCE_KEY, source.getData(SOURCE_KEY));
        setData(SOURCE_ID, source.getData(SOURCE_ID));
        setData(UUID, java.util.UUID.randomUUID().toString());
    }

    /**
     * The source's type string and key become SOURCE_KEY and SOURCE_ID; those two values are all
     * that getRelatedDoc and hasRelatedDocs later rely on.
     */
    public LMBBonPreparation(LMDocument source, int ordre)
    {
        Calendar now  = Calendar.getInstance();
        setData(DATE_CREATION, LMBDateFormatters.getFormatterForRequest().format(now.getTime()));
        setData(STATUT, BDPStatus.send);
        setData(ORDRE_PREPARATION, ordre);
        setData(SOURCE_KEY, source.getDocTypeString());
        setData(SOURCE_ID, source.getKeyValue());
        setData(UUID, java.util.UUID.randomUUID().toString());
    }

    protected LMBBonPreparation(Parcel in) {
        super(in);
    }

    /**
     * String.matches tests the whole string against a regex; the cdc name has no regex
     * metacharacters, so this acts as an exact equality test.
     */
    public boolean isFromCommande(){
        return getDataAsString(SOURCE_KEY).matches(LMDocument.DocTypes.cdc.name());
    }

    public void flagCorrection(){
        this.flagCorrection = true;
    }

    public int getOrdrePreparation(){
        return getDataAsInt(ORDRE_PREPARATION);
    }

    /**
     * Returns at most one document, and only when hasRelatedDocs sees a positive SOURCE_ID.
     */
    @Override
    public List<LMBAbstractDocument> getAllRelatedDocs() {
        List<LMBAbstractDocument> lst = new ArrayList<>();
        if(hasRelatedDocs()){
            lst.add(getRelatedDoc());
        }
        return lst;
    }

    /**
     * Constructors store the enum itself, so the cast works; a value held as a string fails the
     * cast and is parsed with valueOf instead. A name that is not a constant ends up returning
     * null, and a null stored value casts to null.
     */
    public BDPStatus getStatus(){
        try {
            return (BDPStatus) getData(STATUT);
        }catch (Exception e){
            try{
                return BDPStatus.valueOf(getDataAsString(STATUT));
            }catch (Exception e1){}
        }
        return null;
    }

    /**
     * True only when the current document has the same key as SOURCE_ID, is an LMBCommande, and
     * this document's source type is cdc.
     */
    public boolean relatedDocIsCurrent(){
        LMDocument doc = DocHolder.getInstance().getCurrentDoc();
        if(doc != null){
            if(doc.getKeyValue() == (getDataAsLong(SOURCE_ID))){
                if(doc instanceof LMBCommande){
                    return getDataAsString(SOURCE_KEY).matches(LMDocument.DocTypes.cdc.name());
                }
            }
        }
        return false;
    }

    public LMDocument getRelatedDoc(){
        return getRelatedDoc(true);
    }

    /**
     * valueOf throws for a SOURCE_KEY that is not a DocTypes name. Only cdc (queried by
     * id_commande on the class ModelBridge supplies) and tic (LMBVente by id_vente) are resolved;
     * any other type returns null. withLink is passed through to UIFront.get unchanged.
     */
    public LMDocument getRelatedDoc(boolean withLink){
        LMDocument.DocTypes docType = LMDocument.DocTypes.valueOf(getDataAsString(SOURCE_KEY));
        if(docType == LMDocument.DocTypes.cdc) {
            return (LMDocument) UIFront.get(
                    ModelBridge.getInstance().getCommande(),
                    "id_commande = " + getDataAsString(SOURCE_ID), withLink);
        }else if(docType == LMDocument.DocTypes.tic){
            return (LMDocument) UIFront.get(LMBVente.class, "id_vente = " + getDataAsString(SOURCE_ID), withLink);
        }
        return null;
    }

    /**
     * Each content line is wrapped in a new LMBDocLineBdp built with the source id. It is merged
     * into the first earlier entry that isSameAsLazy matches and that allows concatenation;
     * otherwise it is appended. Order of first appearance is kept. Example: A×2, B×1, A×3 gives
     * A×5, B×1 when A can be concatenated.
     */
    public List<LMBDocLineBdp> getDocLinesWithQteCumulees(){
        List<LMBDocLineBdp> base = getContentList();
        List<LMBDocLineBdp> cumuled = new ArrayList<>();
        for(int i = 0; i < base.size() ; i++) {
            LMBDocLineBdp subject = new LMBDocLineBdp(getDataAsLong(SOURCE_ID), base.get(i));
            boolean addQte = false;
            for(LMBDocLineBdp cumule : cumuled){
                if(subject.isSameAsLazy(cumule) && cumule.canConcatLine()){
                    addQte = true;
                    cumule.setQteAPreparer(cumule.getQteAPreparer().add(subject.getQteAPreparer()));
                    break;
                }
            }
            if(!addQte){
                cumuled.add(subject);
            }
        }
        return cumuled;
    }

    public Spanned getDisplayableLines(){
        return Html.fromHtml(getDisplayablesLinesString());
    }

    /**
     * For each cumulated line, writes one paragraph of "quantity x label", then a grey paragraph
     * of its characteristic values if there are any. List.toString gives "[Red, L]"; removing the
     * brackets and replacing commas turns it into "Red -  L", which HTML shows as "Red - L".
     */
    public String getDisplayablesLinesString(){
        List<LMBDocLineBdp> lst = getDocLinesWithQteCumulees();
        String full = "";
        for(LMBDocLineBdp line : lst){
            full +="<p>";
            full += line.getQteAPreparer().toPlainString();
            full += " x ";
            full += line.getLibWithM(getDataAsLong(SOURCE_ID), getDataAsString(SOURCE_KEY), true);
            full += "</p>";
            List<String> caracsTrihee = getAllValuesOf(line.getDocLineCaracs());
            if(!caracsTrihee.isEmpty()) {
                full += "<p><font color=\"#96969E\">"+caracsTrihee.toString().replace("[", "").replace("]", "").replace(",", " - ") + "</font></p>";
            }
        }
        return full;
    }

    /**
     * Flattens the values of all characteristics into one list, in characteristic order.
     */
    private List<String> getAllValuesOf(List<DocLineCarac> caracs){
        List<String> vals = new ArrayList<>();
        for(DocLineCarac carac : caracs){
            vals.addAll(carac.getValues());
        }
        return vals;
    }

    /**
     * A SOURCE_ID of zero or less means there is no source document.
     */
    @Override
    public boolean hasRelatedDocs() {
        return getDataAsLong(SOURCE_ID) > 0;
    }

    @Override
    public String getEvtModelName() {
        return "bon_preparation";
    }

    public static final Parcelable.Creator<LMBBonPreparation> CREATOR = new Parcelable.Creator<LMBBonPreparation>() {
        @Override
        public LMBBonPreparation createFromParcel(Parcel in) {
            return new LMBBonPreparation(in);
        }

        @Override
        public LMBBonPreparation[] newArray(int size) {
            return new LMBBonPreparation[size];
        }
    };

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public int getIdRefType() {
        return 54;
    }

    @Override
    public String[] getDBModel() {
        return new String[]{
                "ref_lmb",
                DATE_CREATION,
                STATUT,
                ORDRE_PREPARATION,
                SOURCE_KEY,
                SOURCE_ID,
                UUID
        };
    }

    /**
     * The header is saved first so that the key exists. If the document then has a key and no
     * lines, every content row for that key is deleted, so removed lines do not stay in the
     * content table. The result is always true.
     */
    @Override
    public boolean doSaveOrUpdate() {
        save(true);
        if (getKeyValue() != -1 && isEmpty()) {
            QueryExecutor.rawQuery("DELETE FROM "+getContentTableName()+" WHERE  "+getKeyName() +" = " + getKeyValue());
        }

        return true;
    }

    @Override
    public String getContentTableName() {
        return "bons_preparations_contenu";
    }

    /**
     * The parsed line is attached to this document's current key, so the header should be saved
     * before lines are read from JSON.
     */
    @Override
    public LMBDocLineBdp fromJsonObject(JSONObject jsonObject) {
        return new LMBDocLineBdp(getKeyValue(), jsonObject);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The preparation order comes from the order line itself when the source is an LMBDocLineCdc,
     * otherwise from its article. Only standard lines provide a comment and the link UUID; other
     * lines get empty strings. The quantity is read from the source line.
     */
    @Override
    protected LMBDocLineBdp createLineFrom(LMBDocLineWithCarac lineSource, BigDecimal qteToAdd, int posLine) {
        int ordrePreparation = 0;
        String comment = "";
        String lineAccord = "";

        if (lineSource instanceof LMBDocLineCdc) {
            ordrePreparation = ((LMBDocLineCdc) lineSource).getOrdrePreparation();
        } else {
            ordrePreparation = lineSource.getArticle().getOrdrePreparation();
        }

        if (lineSource instanceof LMBDocLineStandard) {
            comment = ((LMBDocLineStandard) lineSource).getComment();
            lineAccord = ((LMBDocLineStandard) lineSource).getLmUuid();
        }
        LMBDocLineBdp bdpDocLine = new LMBDocLineBdp(getKeyValue(), lineSource, lineSource.getQuantity(), ordrePreparation, comment, lineSource.getIdParentLine(), lineAccord);

        return bdpDocLine;
    }

    /**
     * The line is added, then the document is saved, then the event is recorded with the id that
     * addLineFrom returned, so the new line is persisted before its event.
     */
    public void onLineAdded(LMDocument linkDoc, LMBDocLineStandard line){
        long idl = addLineFrom(linkDoc, line, line.getQteNbDecimales());
        doSaveOrUpdate();
        Log_Dev.vente.i(getClass(), "onLineAdded", "on flag new line");
        LMBBonPreparationEvent.onLineAdded(this, line, idl);
    }

    /**
     * If no preparation line came from this source line, nothing happens; the same holds for the
     * quantity and option callbacks below.
     */
    public void onLineRemoved(LMBDocLineStandard line){
        LMBDocLineBdp originLine = getOriginLine(line);
        if(originLine != null){
            originLine.onLineRemoved(this);
        }
    }

    public void onQteUpdated(LMBDocLineStandard line){
        LMBDocLineBdp originLine = getOriginLine(line);
        if(originLine != null){
            originLine.onQteUpdated(this, line);
        }
    }

    public void onOptionsUpdated(LMBDocLineStandard line){
        LMBDocLineBdp originLine = getOriginLine(line);
        if(originLine != null){
            originLine.onOptionsUpdated(this, line);
        }
    }

    /**
     * Linear scan that returns the first line whose ifFrom matches, or null.
     */
    private LMBDocLineBdp getOriginLine(LMBDocLineStandard line){
        for(LMBDocLineBdp docLine : getContentList()){
            if(docLine.ifFrom(line)){
                return docLine;
            }
        }
        return null;
    }

    @Override
    public String getLmUuid() {
        return getDataAsString(UUID);
    }

    @Override
    public String getDocTypeString() {
        return LMDocument.DocTypes.bdp.name();
    }

    @Override
    public WrapperType getWrapperType() {
        return WrapperType.BON_PREPARATION;
    }

    /**
     * A null callback is replaced by an empty anonymous one, so the results calls below are always
     * safe to make. Every rejection path returns -1; a success returns the new line's key.
     */
    @Override
    public long addDocLineStdImpl(LMBDocLineBdp lineToAdd, OnResultAddDocLine results) {
        if (results == null) {
            results = new OnResultAddDocLine("LMBBonPreparation - addDocLineStdImpl") {};
        }

        // Parent articles and articles that must be edited first are refused. A duplicate line is
        // accepted only if its full article loads and has a composition or options.
        if (!lineToAdd.getArticle().isParent()) {
            if (!lineToAdd.getArticle().isMustBeEdited()) {
                if (!containsSameDocLine(lineToAdd)
                        || (lineToAdd.loadFullArticle() != null
                            && (lineToAdd.getArticle().getIdArticleComposition() > 0 || lineToAdd.getArticle().getLstOptions().size() > 0))
                ) {
                    // When the composition id is zero or unknown, the lookup may give null; both
                    // checks below guard against that.
                    ArticleComposition composition = (ArticleComposition) UIFront.getById(ArticleComposition.class, lineToAdd.getArticle().getIdArticleComposition());
                    boolean frontValidation;

                    // Menus and items with components or options are added only if the matching
                    // callback returns true; a false answer stops the add and returns -1.
                    if (composition != null && composition.isMenu()) {
                        frontValidation = results.NOT_ADDED_IS_MENU(lineToAdd);
                        if (!frontValidation) {
                            return -1;
                        }
                    }

                    if ((composition != null && composition.isComposant()) || lineToAdd.getArticle().getLstOptions().size() > 0) {
                        frontValidation = results.ADDED_HAS_OPTIONS(lineToAdd);
                        if (!frontValidation) {
                            return -1;
                        }
                    }

                    addLine(lineToAdd);

                    // The serial number request is sent after the line is added but before the
                    // save, so the line already belongs to the document when the request is made.
                    if(lineToAdd.getArticle().haveGestionSN()) {
                        results.ASK_SERIAL(lineToAdd);
                    }

                    doSaveOrUpdate();
                    results.ADDED(lineToAdd);

                    return lineToAdd.getKeyValue();
                } else {
                    results.NOT_ADDED_CONFLICT();
                }
            } else {
                results.NOT_ADDED_MUST_BE_EDITED(lineToAdd.getArticle());
            }
        } else {
            results.NOT_ADDED_PARENT_ARTICLE();
        }
        return -1;
    }
}
