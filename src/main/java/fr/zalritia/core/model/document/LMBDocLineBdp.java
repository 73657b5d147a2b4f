/*
 * A preparation-order line that copies its article, quantity and characteristics from another
 * document line. It also records the prepared quantity, a preparation order, a comment, the uuid
 * of the source content line and a status. The inherited quantity is persisted under
 * qte_a_preparer, so getQteAPreparer and setQteAPreparer simply alias it. The onQteUpdated,
 * onOptionsUpdated and onLineRemoved handlers apply a change from the source line, record a
 * LMBBonPreparationEvent with old and new values, then update or delete the row. getDocLine
 * reloads the source line by uuid from the content table of a given document type.
 */
package fr.zalritia.core.model.document;

import android.database.DatabaseUtils;
import android.os.Parcel;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.histo.LMBBonPreparationEvent;
import fr.zalritia.core.model.utils.DocumentUtils;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LMBDocLineBdp extends LMBDocLineWithCarac {

    public static final String SQL_TABLE = "bons_preparations_contenu";
    public static final String PRIMARY = "id_bdp_contenu";
    public static final String PARENT_ID_BDP_CONTENU = "parent_id_bdp_contenu";
    public static final String COMMENTAIRE = "commentaire";
    public static final String ORDRE_PREPARATION = "ordre_preparation";
    public static final String QTE_PREPAREE = "qte_preparee";
    public static final String QTE_A_PREPARER = "qte_a_preparer";
    public static final String UUID_LM_DOC_CONTENU = "uuid_lm_doc_contenu";
    public static final String STATUT = "statut";

    /**
     * Set to zero when a line is built from a source line; otherwise read from JSON or copied.
     */
    private BigDecimal qtePreparee;
    private LMBDocLineCdc.LineStatut statut;
    private int ordrePreparation;
    private String commentaire;
    /**
     * Uuid of the source content line; getDocLine and ifFrom rely on it.
     */
    private String contenu_uuid;

    /**
     * Maps the inherited quantity to the qte_a_preparer column.
     */
    @Override
    public String getQteColName() {
        return QTE_A_PREPARER;
    }

    @Override
    public String getIdParentColName() {
        return PARENT_ID_BDP_CONTENU;
    }

    @Override
    public String getIdColName() {
        return PRIMARY;
    }

    /**
     * The article and characteristics come from the source line and qtePreparee starts at zero.
     * The status is copied when the source is an LMBDocLineCdc, and set to ajoutee otherwise.
     */
    public LMBDocLineBdp(long idBDP, LMBDocLineWithCarac docline, BigDecimal qteAPreparer, int ordrePreparation, String commentaire, long idBdpParentLine, String docLineContenuUUID) {
        super(idBDP, null, docline.getArticle(), qteAPreparer, docline.getDocLineCaracs());
        this.qtePreparee = BigDecimal.ZERO;
        this.ordrePreparation = ordrePreparation;
        this.commentaire = commentaire;
        this.setIdParentLine(idBdpParentLine);
        this.contenu_uuid = docLineContenuUUID;
        this.statut = docline instanceof LMBDocLineCdc ? ((LMBDocLineCdc) docline).getStatut() : LMBDocLineCdc.LineStatut.ajoutee;
    }

    /**
     * Copy for another document id that keeps the same key value, prepared quantity, status and
     * compositions as the given line.
     */
    public LMBDocLineBdp(long bcId, LMBDocLineBdp docline) {
        super(bcId, null, docline.article,docline.getQuantity(), docline.getDocLineCaracs());
        this.setKeyValue(docline.getKeyValue());
        this.qtePreparee = docline.qtePreparee;
        this.ordrePreparation = docline.ordrePreparation;
        this.commentaire = docline.getCommentaire();
        this.setIdParentLine(docline.getIdParentLine());
        this.contenu_uuid = docline.contenu_uuid;
        this.statut = docline.statut;
        this.setDocLineCompositions(docline.getComposition());
    }

    public LMBDocLineBdp(long bcId, JSONObject line) {
        super(bcId, line);
        this.qtePreparee = GetterUtil.getBigDecimal(line, QTE_PREPAREE);
        this.ordrePreparation = GetterUtil.getInt(line, ORDRE_PREPARATION);
        this.commentaire = GetterUtil.getString(line, COMMENTAIRE);
        this.contenu_uuid = GetterUtil.getString(line, UUID_LM_DOC_CONTENU);
        // The status is resolved from its stored name through LineStatut.get.
        this.statut = LMBDocLineCdc.LineStatut.get(GetterUtil.getString(line, STATUT));
    }

    public String getContenu_uuid() {
        return contenu_uuid;
    }

    public String getCommentaire() {
        return commentaire;
    }

    /**
     * Prefixes the label when the source line, loaded through getDocLine, has a parent id other
     * than -1 and 0. Example: parent id 5 with isMenu false gives "M - " plus the label. If the
     * source row is not found, there is no prefix.
     */
    public String getLibWithM(long idDocument, String docType, boolean isMenu){
        LMBDocLineStandard parent = getDocLine(idDocument, docType);
        String m = "";
        if(parent != null && parent.getIdParentLine() != -1 && parent.getIdParentLine() != 0){
            m = isMenu ? "(Menu) " : "M - ";
        }

        return  m+getLibelle();
    }

    public LMBDocLineCdc.LineStatut getStatut() {
        return statut;
    }

    public BigDecimal getQteAPreparer() {
        return getQuantity();
    }

    public BigDecimal getQtePreparee() {
        return qtePreparee;
    }

    public int getOrdrePreparation() {
        return ordrePreparation;
    }

    /**
     * Writes the inherited quantity, which is persisted as qte_a_preparer.
     */
    public void setQteAPreparer(BigDecimal qteAPreparer) {
        this.setQuantity(qteAPreparer);
    }

    @Override
    public String getSqlTableName() {
        return SQL_TABLE;
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public String getSqlTableDocument() {
        return "bons_preparations";
    }

    @Override
    protected String getSqlKeyNameDocument() {
        return "id_bdp";
    }

    @Override
    public Map<String, Object> getMapForPersistency() {
        Map<String, Object> map = super.getMapForPersistency();
        map.put(QTE_PREPAREE, qtePreparee);
        map.put(ORDRE_PREPARATION, ordrePreparation);
        map.put(COMMENTAIRE, commentaire);
        map.put(UUID_LM_DOC_CONTENU, contenu_uuid);
        map.put(STATUT, statut.name());
        return map;
    }

    @Override
    public Map<String, Object> getSubMapForEDI(){
        Map<String, Object> map = super.getSubMapForEDI();
        map.putAll(getMapForPersistency());
        map.put("type_of_line", "article");
        return map;
    }

    @Override
    public boolean isSameAs(LMBDocLine other, boolean quiet) {
        if(other instanceof LMBDocLineWithCarac &&
                ((LMBDocLineWithCarac)other).getIdParentLine() > 0){
            return false;
        }
        return statut == ((LMBDocLineBdp) other).statut &&
                super.isSameAs(other, quiet);
    }

    @Override
    public boolean isSameAsLazy(LMBDocLine other){
        return super.isSameAsLazy(other) && statut == ((LMBDocLineBdp) other).statut;
    }

    /**
     * Loads the row whose uuid column equals contenu_uuid, escaped with sqlEscapeString, and
     * returns null when no row is found. A mode value that is not a MODE_CALCUL constant name
     * falls back to TTC, and the result is always built as an LMBDocLineCdc.
     */
    public LMBDocLineStandard getDocLine(long idDocument, String docType){
        LMDocument document = DocumentUtils.docTypeToBlankDocument(docType);
        HashMap<String, Object> map = QueryExecutor.rawSelectById("SELECT * FROM "+document.getContentTableName() + " WHERE "+document.getUuidCol()+" = "+ DatabaseUtils.sqlEscapeString(contenu_uuid));

        if(map == null){
            return null;
        }
        LMDocument.MODE_CALCUL modeCalcul;
        try {
            modeCalcul = LMDocument.MODE_CALCUL.valueOf(GetterUtil.getString(map.get("mode")));
        }catch (IllegalArgumentException e){
            modeCalcul = LMDocument.MODE_CALCUL.TTC;
        }
        return new LMBDocLineCdc(idDocument, modeCalcul, new JSONObject(map));
    }

    /**
     * String.matches applies the other line's uuid as a regular expression over the whole of
     * contenu_uuid, which must be non-null.
     */
    public boolean ifFrom(LMBDocLineStandard toCompare){
        return contenu_uuid.matches(toCompare.getLmUuid());
    }

    /**
     * Historise la suppression puis supprime la ligne en base
     * @param bdp
     */
    public void onLineRemoved(LMBBonPreparation bdp){
        // The event is recorded before the row is deleted, while the line still holds its data.
        LMBBonPreparationEvent.onLineDeleted(bdp, this);
        Log_Dev.vente.i(getClass(), "onLineRemoved", "Correction de bons: la ligne est supprimée");
        this.deleteRowInDatabase();
    }

    public void onQteUpdated(LMBBonPreparation bdp, LMBDocLineStandard modifiedLine){
        // The old quantity is captured before the setter so the event receives both the before and
        // after values; the row is updated last.
        BigDecimal old = this.getQuantity();
        this.setQteAPreparer(modifiedLine.getQuantity());

        LMBBonPreparationEvent.onQteUpdated(bdp, modifiedLine, old, modifiedLine.getQuantity());
        this.updateRowInDatabase();
    }

    public void onOptionsUpdated(LMBBonPreparation bdp, LMBDocLineStandard modifiedLine){
        BigDecimal old = this.getQuantity();
        // The characteristics text is captured before they are replaced, so the event can show
        // both the old and the new option lines.
        String oldCaracs = getDisplayableOptionLine(CommonsCore.getContext(), false);
        this.setQteAPreparer(modifiedLine.getQuantity());
        this.setDocLineCaracs(modifiedLine.getDocLineCaracs());
        LMBBonPreparationEvent.onOptionsUpdated(bdp, modifiedLine, old, oldCaracs, modifiedLine.getQuantity(), getDisplayableOptionLine(CommonsCore.getContext(), false));
        this.updateRowInDatabase();
    }

    /**
     * The order must match LMBDocLineBdp(Parcel): parent fields, then qtePreparee,
     * ordrePreparation, commentaire, contenu_uuid, statut.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeSerializable(qtePreparee);
        dest.writeInt(ordrePreparation);
        dest.writeString(commentaire);
        dest.writeString(contenu_uuid);
        dest.writeSerializable(statut);
    }

    /**
     * Reads the fields in the order writeToParcel wrote them.
     */
    protected LMBDocLineBdp(Parcel in) {
        super(in);
        this.qtePreparee = (BigDecimal) in.readSerializable();
        this.ordrePreparation = in.readInt();
        this.commentaire = in.readString();
        this.contenu_uuid = in.readString();
        this.statut = (LMBDocLineCdc.LineStatut) in.readSerializable();
    }

    /**
     * Lets Android rebuild LMBDocLineBdp instances from a Parcel.
     */
    public static final Creator<LMBDocLineBdp> CREATOR = new Creator<LMBDocLineBdp>() {
        @Override
        public LMBDocLineBdp createFromParcel(Parcel in) {
            return new LMBDocLineBdp(in);
        }

        @Override
        public LMBDocLineBdp[] newArray(int size) {
            return new LMBDocLineBdp[size];
        }
    };

}
