/*
 * Represents one customer order line (commandes_contenu) on top of the standard document line. It
 * adds a delivered quantity, a preparation order, a status and a JSON history of processing steps.
 * Lines are built from a persisted JSON row, from an article with pricing data, or by cloning into
 * another document, and are saved through getMapForPersistency. Delivery progress goes through
 * updateDeliveryQte and setServi, which raise qty_livree, while getSumQteInProgress lazily sums
 * quantities held in linked BLCs and caches the result. The norme JSON holds the legislation data
 * filled by initNormeNFDatas and is carried both to the database map and to the parcel.
 */
package fr.zalritia.core.model.document;

import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.LMBUUID;
import fr.zalritia.core.R;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.LMBTaxe;
import fr.zalritia.core.model.articles.compositions.ArticleComposition;
import fr.zalritia.core.nf525.ConstantNF;
import fr.zalritia.core.nf525.DocContentNormeNFBehavior;
import fr.zalritia.core.nf525.Legislation;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LMBDocLineCdc extends LMBDocLineStandard implements DocContentNormeNFBehavior {
    public static final String PRIMARY = "id_commande_contenu";
    public static final String SQL_TABLE = "commandes_contenu";
    public static final String PARENT_ID_COMMANDE_CONTENU = "parent_id_commande_contenu";

    /* Champs propres aux commandes */

    public static final String QTE_LIVREE = "qte_livree";

    /**
     * Column holding the JSON array of processing records appended by updateDeliveryQte, one
     * object per delivery or division step.
     */
    public static final String DETAILS_QTE_TRAITEE = "details_qte_traitee";

    public static final String REF_LMB = "ref_lmb";

    public static final String ORDRE_PREPARATION = "ordre_preparation";

    public static final String STATUT = "statut";

    public static final String TYPE_OP_COMMANDE = "Commande";



    /**
     * Rebuilds a line through the protected Parcel constructor, which reads fields in the order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<LMBDocLineCdc> CREATOR = new Parcelable.Creator<LMBDocLineCdc>() {
        @Override
        public LMBDocLineCdc createFromParcel(Parcel in) {
            return new LMBDocLineCdc(in);
        }

        @Override
        public LMBDocLineCdc[] newArray(int size) {
            return new LMBDocLineCdc[size];
        }
    };

    @Override
    public LMBUUID.ID_TYPE getTypeObjectIdForLmUuid() {
        return LMBUUID.ID_TYPE.ID_TYPE_COMMANDE_LINE;
    }

    /**
     * Quantity already delivered; updateDeliveryQte adds to it and setServi sets it to the full
     * line quantity.
     */
    private BigDecimal qty_livree;
    /**
     * Processing history persisted under DETAILS_QTE_TRAITEE, one record per updateDeliveryQte
     * call.
     */
    private JSONArray detailTraites;
    /**
     * Legislation data for the line; getDateAjout reads its GDH entry.
     */
    private JSONObject norme;
    /**
     * Two lines with different preparation orders never compare as the same line.
     */
    private int ordrePreparation;
    private String refLmb;
    private LineStatut statut;
    /** Quantité d'articles dans des BLCs en cours, une valeur négative = inconnue. */
    private BigDecimal qteInProgress = BigDecimal.ONE.negate();

    /**
     * Line progress state, stored by name in the statut column.
     */
    public enum LineStatut {
        ajoutee, envoye, servi;
        /**
         * Maps a stored name back to a constant; any name that is not a constant falls back to
         * ajoutee instead of throwing.
         */
        static LineStatut get(String statut){
            try {
                return LineStatut.valueOf(statut);
            }catch (IllegalArgumentException e){
                return ajoutee;
            }
        }
    }

    /**
     * Keys of each JSON record stored in detailTraites.
     */
    private static class DetailsTraites {
        static final String TRAITEMENT = "traitement";
        static final String CIBLE = "cible";
        static final String CODEC_QTE = "codec_qte";
    }

    /**
     * Kind of processing recorded by updateDeliveryQte, stored under the record's traitement key.
     */
    public enum Traitements {
        livraison,
        division,
    }

    /**
     * Uses the document's key as the parent id, then attaches the document itself.
     */
    public LMBDocLineCdc(LMDocument doc, LMDocument.MODE_CALCUL modeCalcul, JSONObject json) {
        this(doc.getKeyValue(), modeCalcul, json);
        setDocument(doc);
    }

    /**
     * Reads a persisted row: the superclass takes the common columns, then the order columns are
     * read, and an unrecognised statut becomes ajoutee.
     */
    public LMBDocLineCdc(long idDocument, LMDocument.MODE_CALCUL modeCalcul, JSONObject json) {
        super(idDocument, modeCalcul, json);
        this.refLmb = GetterUtil.getString(json, REF_LMB);
        this.norme = GetterUtil.getJson(json, "norme");
        this.qty_livree = GetterUtil.getBigDecimal(json, QTE_LIVREE);
        this.detailTraites = GetterUtil.getJsonArray(json, DETAILS_QTE_TRAITEE);
        this.ordrePreparation = GetterUtil.getInt(json, ORDRE_PREPARATION);
        this.statut = LineStatut.get(GetterUtil.getString(json, STATUT));
    }

    /**
     * The article's own calculation mode takes priority over the given mode when it is not null; a
     * new line starts with status ajoutee, no processing history and the given delivered quantity.
     */
    public LMBDocLineCdc(long parentId, LMDocument.MODE_CALCUL mode, LMBArticle article,  DetailLineHelper detLineHelper, BigDecimal puVendu, BigDecimal qteLivree, String comment, List<LMBTaxe> lesTaxes, List<DocLineCarac> lesCarac, int ordrePreparation, int numLine, long idTarif){
        super(
                parentId,
                article.getMode_calcul()!=null ? article.getMode_calcul() : mode,
                article,
                detLineHelper,
                puVendu,
                comment,
                lesTaxes,
                lesCarac,
                numLine,
                idTarif
        );
        qty_livree = qteLivree;
        // getNorme and getMapForPersistency dereference norme and detailTraites without a null
        // check, so both start as empty JSON values.
        norme = new JSONObject();
        detailTraites = new JSONArray();
        this.ordrePreparation = ordrePreparation;
        this.statut = LineStatut.ajoutee;
        // Legislation data is only initialised when legislation is active; otherwise norme stays
        // an empty object.
        if(Legislation.isActive()) {
            Legislation.getInstance().initNorme(this);
        }
    }

    /**
     * Same as the cloning constructor, with status ajoutee.
     */
    public LMBDocLineCdc(LMDocument doc, LMDocument.MODE_CALCUL mode, LMBArticle article, BigDecimal puVendu, DetailPuObject detail, BigDecimal qteVendue, BigDecimal qteLivree, String comment, List<LMBTaxe> lesTaxes, List<DocLineCarac> lesCarac, int ordrePreparation, int numLine, long idTarif){
        this(doc, mode, article, puVendu, detail, qteVendue, qteLivree, comment, lesTaxes, lesCarac, ordrePreparation, numLine, idTarif, LineStatut.ajoutee);
    }

    /** Constructeur pour le clonage */
    public LMBDocLineCdc(LMDocument doc, LMDocument.MODE_CALCUL mode, LMBArticle article, BigDecimal puVendu, DetailPuObject detail, BigDecimal qteVendue, BigDecimal qteLivree, String comment, List<LMBTaxe> lesTaxes, List<DocLineCarac> lesCarac, int ordrePreparation, int numLine, long idTarif, LineStatut statut) {
        // setDocument has to follow super, which only receives the document key; null is passed
        // for the argument between mode and article.
        super(
                doc.getKeyValue(),
                article.getMode_calcul()!=null ? article.getMode_calcul() : mode,
                null,
                article,
                puVendu,
                detail,
                qteVendue,
                comment,
                lesTaxes,
                lesCarac,
                numLine,
                idTarif
        );
        setDocument(doc);
        qty_livree = qteLivree;
        norme = new JSONObject();
        detailTraites = new JSONArray();
        this.ordrePreparation = ordrePreparation;
        this.statut = statut;
        if(Legislation.isActive()) {
            Legislation.getInstance().initNorme(this);
        }

    }

    /**
     * Copies pricing, quantities, taxes, characteristics, preparation order, line number, tariff
     * and status into a line of newDocument. norme and the processing history start empty, refLmb
     * is not copied and qteInProgress is unknown again.
     */
    public LMBDocLineCdc clone(LMDocument newDocument) {
        return new LMBDocLineCdc(newDocument, getMode(), article, getPuTtc(), getDetailPu(), getQuantity(), getQteLivree(), getComment(), getTaxes(), getDocLineCaracs(), getOrdrePreparation(), getNumLine(), getIdTarif(), statut);
    }

    @Override
    public String getIdParentColName() {
        return PARENT_ID_COMMANDE_CONTENU;
    }

    @Override
    public String getIdColName() {
        return PRIMARY;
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
    public Map<String, Object> getMapForPersistency(){
        Map<String, Object> map = super.getMapForPersistency();
        map.put(QTE_LIVREE, qty_livree);
        map.put(DETAILS_QTE_TRAITEE, detailTraites);
        map.put(ORDRE_PREPARATION, ordrePreparation);
        map.put("norme", norme);
        map.put("infos_supp", infos_supp);
        map.put(STATUT, statut.name());
        return map;
    }

    /**
     * Unlike setEnvoye and setServi, writes the row to the database immediately.
     */
    public void setStatut(LineStatut statut) {
        this.statut = statut;
        updateRowInDatabase();
    }

    @Override
    public int getOrdrePreparation() {
        return this.ordrePreparation;
    }

    /**
     * Changes only the field; the row is not updated here.
     */
    public void setOrdrePreparation(int ordrePreparation) {
        this.ordrePreparation = ordrePreparation;
    }

    @Override
    public String getNorme() {
        return norme.toString();
    }

    @Override
    public void initNormeNFDatas() {
        try {
            this.norme = NFUtils.getNorme(getNorme());
            NFUtils.addCodeTarif(norme, this.getIdTarif());
            NFUtils.addCodeOp(norme, getTypeOp());
            NFUtils.addTypeOp(norme, getTypeOp());
            NFUtils.addNormeName(norme, "norme");
            NFUtils.addCodeOperateur(norme, getVendeur());
            NFUtils.addGDH(norme);
            NFUtils.addCodeCentreProfit(norme);
            NFUtils.addCodeCaisse(norme);
        } catch (JSONException e) {
            Log_Dev.nf.w(getClass(), "initNormeNFDatas", "Problème lors de la génération du JSON de norme "+ e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The read order must match writeToParcel: qty_livree, ordrePreparation, refLmb,
     * qteInProgress, statut, norme, detailTraites.
     */
    protected LMBDocLineCdc(Parcel in) {
        super(in);
        qty_livree =  (BigDecimal) in.readSerializable();
        ordrePreparation = in.readInt();
        refLmb = in.readString();
        qteInProgress = (BigDecimal) in.readSerializable();
        statut = LineStatut.get(in.readString());
        String normeJson = in.readString();
        String detailsJson = in.readString();
        // If either string fails to parse, both norme and detailTraites are reset to empty values,
        // so a bad history also discards a valid norme.
        try {
            norme = new JSONObject(normeJson);
            detailTraites = new JSONArray(detailsJson);
        } catch (JSONException e) {
            e.printStackTrace();
            norme = new JSONObject();
            detailTraites = new JSONArray();
        }
    }

    /**
     * A negative qteInProgress (the initial -1) triggers one query, and later calls return the
     * cached value. The query sums blcs_contenu quantities of BLCs linked to this order through
     * liaisons_commandes_blcs, restricted to status prepare, livre or encours and to this line's
     * article. Example: linked BLCs in prepare with 2 and in livre with 3 of this article give 5.
     */
    public BigDecimal getSumQteInProgress() {
        if (qteInProgress.compareTo(BigDecimal.ZERO) < 0) {
            String sql = "SELECT SUM(blcline.qte) " +
                    "FROM blcs_contenu blcline " +
                    "JOIN blcs blc ON blcline.id_blc = blc.id_blc " +
                    "JOIN liaisons_commandes_blcs cbl ON blc.id_blc = cbl.id_blc AND cbl."
                    + "id_commande = " + idDocument;
            // Status names are quoted with sqlEscapeString; the order id and the article key are
            // concatenated as numbers.
            String where = " WHERE (blc.blc_statut = " + DatabaseUtils.sqlEscapeString(LMBBlc.BlcStatut.prepare.name());
            where += " OR blc.blc_statut = " + DatabaseUtils.sqlEscapeString(LMBBlc.BlcStatut.livre.name());
            where += " OR blc.blc_statut = " + DatabaseUtils.sqlEscapeString(LMBBlc.BlcStatut.encours.name()) + ")";

            where += " AND blcline.id_article = " + this.getArticle().getKeyValue();

            // The result is cached only when it is zero or more; a negative result leads to a new
            // query on the next call.
            qteInProgress = GetterUtil.getBigDecimal(QueryExecutor.rawSelectValue(sql + where));
        }
        return qteInProgress;
    }

    @Override
    public boolean isSameAs(LMBDocLine otherLine, boolean keepFamilyGroup, boolean withRef) {
        // Both lines must be order lines with the same preparation order and status before the
        // superclass comparison runs.
        if (otherLine instanceof LMBDocLineCdc && hasSameOrdreAndStatut(otherLine)){
            return super.isSameAs(otherLine, keepFamilyGroup, withRef);
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is isSameAsLazy: same preparation order, same status and a match in the lazy
        // superclass comparison.
        if (obj instanceof LMBDocLineCdc){
            return isSameAsLazy((LMBDocLineCdc) obj);
        } else {
            return false;
        }
    }

    @Override
    public boolean isSameAs(LMBDocLine otherLine, boolean keepFamilyGroup) {
        return hasSameOrdreAndStatut(otherLine) && super.isSameAs(otherLine, keepFamilyGroup);
    }

    @Override
    public boolean isSameAsLazy(LMBDocLine otherLine) {
        return hasSameOrdreAndStatut(otherLine) && super.isSameAsLazy(otherLine);
    }

    /**
     * Skips the preparation order and status check and keeps only the lazy superclass comparison.
     */
    public boolean isSameAsLazyWithoutOrdrePreparation(LMBDocLine otherLine) {
        return super.isSameAsLazy(otherLine);
    }

    /**
     * True when both lines have no article or articles with the same key, the same label, and both
     * are child lines (parent id above 0) or both top-level lines (parent id below 1).
     */
    public boolean isSameArticleAndLibelle(LMBDocLineCdc otherLine){
        LMBArticle articleA = getArticle();
        LMBArticle articleB = otherLine.getArticle();

        return  ((articleA == null && articleB == null)||(articleA != null && articleB != null && getArticle().getKeyValue() == otherLine.getArticle().getKeyValue()))
                && getLibelle().equals(otherLine.getLibelle())
                && (((getIdParentLine() > 0 && otherLine.getIdParentLine() > 0)  || (getIdParentLine() < 1 && otherLine.getIdParentLine() < 1)));
    }

    /**
     * ComposantsSans ids must match as sets with equal list sizes; ComposantsAvec article ids are
     * then compared only by count. Example: sans [4, 7] against [7, 4] passes, and two avec
     * components on each side then return true whatever their articles.
     */
    public boolean hasSameCompositions(List<LMBDocLine> lignesDuReferentiel, LMBDocLineCdc otherLine){
        List<Long> avecA;
        List<Long> avecB ;


        List<Long> sansA = this.getIdsCompositionSans();
        List<Long> sansB = otherLine.getIdsCompositionSans();


        if(sansA.size() == sansB.size() && new HashSet<>(sansA).equals(new HashSet<>(sansB))) {
            avecA = this.getIdsCompositionAvec(lignesDuReferentiel);
            avecB = otherLine.getIdsCompositionAvec(lignesDuReferentiel);
            return avecA.size() == avecB.size() && sansA.size() == sansB.size();
        }
        return false;
    }

    /**
     * Resolves ComposantsAvec line ids to article keys by scanning lignesDuReferentiel; each
     * matching line is cast to an order line, and results follow the order of lignesDuReferentiel.
     */
    public List<Long> getIdsCompositionAvec(List<LMBDocLine> lignesDuReferentiel){
        List<Long> ids = new ArrayList<>();
        DocLineComposition avec = getDocLineComposition(ArticleComposition.Regle.ComposantsAvec);
        if(avec != null && avec.getIds().size() > 0) {
            for(LMBDocLine ligne : lignesDuReferentiel){
                for(Long id : avec.getIds()){
                    if(ligne.getKeyValue() == id){
                        ids.add(((LMBDocLineCdc)ligne).getArticle().getKeyValue());
                    }
                }
            }
        }
        return ids;
    }

    /**
     * Returns the raw ComposantsSans ids, or an empty list when the line has none.
     */
    public List<Long> getIdsCompositionSans(){
        List<Long> ids = new ArrayList<>();
        DocLineComposition sans = getDocLineComposition(ArticleComposition.Regle.ComposantsSans);
        if(sans != null) {
            ids.addAll(sans.getIds());
        }
        return ids;
    }

    /**
     * Compare si les lignes ont :
     * - le même ordre de préparation
     * - le même status
     * */
    private boolean hasSameOrdreAndStatut(LMBDocLine otherLine) {
        // Only another order line can match; status is compared by reference, which holds for enum
        // constants.
        return otherLine instanceof LMBDocLineCdc && getOrdrePreparation() == ((LMBDocLineCdc) otherLine).getOrdrePreparation() && statut == ((LMBDocLineCdc) otherLine).statut;
    }

    @Override
    public String getTypeOp() {
        // Localised order label, used by initNormeNFDatas as both the operation code and the
        // operation type.
        return CommonsCore.getResourceString(R.string.label_doc_display_cmd);
    }

    public BigDecimal getQteLivree() {
        return this.qty_livree;
    }

    public void setEnvoye(){
        // Changes only the field; persisting is left to the caller.
        this.statut = LineStatut.envoye;
    }

    public void setServi(){
        // Marks the whole line quantity as delivered: a quantity of 5 gives qty_livree 5, whatever
        // was delivered before.
        setQtyLivree(getQuantity());
        this.statut = LineStatut.servi;
    }

    public LineStatut getStatut() {
        return statut;
    }

    public void setQtyLivree(BigDecimal qty_livree) {
        this.qty_livree = qty_livree;
    }

    /**
     * Records one processing step and adds the batch line quantity to the delivered quantity.
     * Example: a line of 5 with 1 delivered and a batch line of 2 gets a record with codec_qte "2
     * / 5" and cible set to value, and qty_livree becomes 3. If building the record throws
     * JSONException, the quantity is still added and the partial record is still appended.
     */
    public void updateDeliveryQte(long value, Traitements type, LMBDocLineStandard docligneBatchline) {
        JSONObject json = new JSONObject();
        try {
            json.put(DetailsTraites.TRAITEMENT, type);
            json.put(DetailsTraites.CIBLE, value);
            json.put(DetailsTraites.CODEC_QTE, docligneBatchline.getQuantity() + " / " + getQuantity());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The sum is kept exact: a MathContext precision would count significant digits, not decimals.
        setQtyLivree(getQteLivree().add(docligneBatchline.getQuantity()));
        detailTraites.put(json);
    }

    @Override
    public String getSqlTableDocument() {
        return "commandes";
    }

    @Override
    protected String getSqlKeyNameDocument() {
        return "id_commande";
    }

    @Override
    public BigDecimal getMontantTtc() {
        return super.getMontantTtc();
    }

    public long getDateAjout() {
        // Depends on the GDH entry written by initNormeNFDatas.
        return GetterUtil.getLong(norme, ConstantNF.GDH.toString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order fields follow the superclass data in the same order the Parcel constructor reads
        // them; statut goes out by name and comes back through LineStatut.get.
        super.writeToParcel(dest, flags);
        dest.writeSerializable(qty_livree);
        dest.writeInt(ordrePreparation);
        dest.writeString(refLmb);
        dest.writeSerializable(qteInProgress);
        dest.writeString(statut.name());
        dest.writeString(norme.toString());
        dest.writeString(detailTraites.toString());
    }
}
