package fr.zalritia.core.model.document;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.LMBUUID;
import fr.zalritia.core.R;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.animationMarketing.AMDocLine;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.LMBTaxe;
import fr.zalritia.core.model.articlesEffets.LMBArticleEffetAssocie;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.withDisplayableLib;
import fr.zalritia.core.printer.wrappers.WrapperType;
import fr.zalritia.core.process.ArticlesEffetsProcess;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * A delivery note (blcs) of the articles of an order, with its lines (blcs_contenu).
 */
public class LMBBlc extends LMDocument<LMBDocLineBlc> {

    public static final String SQL_TABLE = "blcs";
    public static final String PRIMARY = "id_blc";
    public static final String STATUT = "blc_statut";
    public static final String REF = "ref_blc";
    public static final String CONTENT_TABLE = LMBDocLineBlc.SQL_TABLE;
    public static final String SOURCE_TYPE = "BLC";

    public enum BlcStatut implements withDisplayableLib {
        encours(R.string.status_blc_encours),
        prepare(R.string.status_blc_prepare),
        livre(R.string.status_blc_livre),
        annule(R.string.status_blc_cancelled);

        private final int lib;

        BlcStatut(int lib) {
            this.lib = lib;
        }

        @Override
        public int getIdentifiant() {
            return lib;
        }

        @Override
        public String getDisplayableLib(Context context) {
            return context.getString(lib);
        }

        /** The status of a name; encours when unknown. */
        public static BlcStatut get(String name) {
            try {
                return valueOf(name);
            } catch (Exception e) {
                return encours;
            }
        }
    }

    public LMBBlc() {
        super();
        setData(STATUT, BlcStatut.encours.name());
    }

    public LMBBlc(Client client, LMBVendeur vendeur, Date date, MODE_CALCUL mode, Long idTarif) {
        super(client, vendeur, date, mode, idTarif);
        setData(STATUT, BlcStatut.encours.name());
    }

    public LMBBlc(HashMap<String, Object> datas) {
        super(datas);
    }

    protected LMBBlc(Parcel in) {
        super(in);
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public String[] getDBModel() {
        return new String[]{PRIMARY, REF, "ref_lmb", STATUT, ID_VENDEUR, ID_CLIENT, NOM_CLIENT, CLIENT_UUID_LM, DATE_SAISIE, DATE_VALIDATION,
                MONTANT_HT, MONTANT_TTC, DETAIL_TAXES, CODEC_REMISE_GLOBALE, SIGNATURE, "note", ID_TARIF, "contact_ref_interne", getUuidCol(), MODE, "source_logiciel"};
    }

    @Override
    public String getEvtModelName() {
        return "blc";
    }

    @Override
    public LMBUUID.ID_TYPE getTypeObjectIdForLmUuid() {
        return LMBUUID.ID_TYPE.ID_TYPE_BLC;
    }

    @Override
    public String getContentTableName() {
        return CONTENT_TABLE;
    }

    @Override
    public LMBDocLineBlc fromJsonObject(JSONObject json) {
        return new LMBDocLineBlc(getKeyValue(), getModeCalcul(), json);
    }

    @Override
    public String getContentKeyName() {
        return LMBDocLineBlc.PRIMARY;
    }

    @Override
    public String getContentDocKeyRefName() {
        return PRIMARY;
    }

    @Override
    public String getContentParentKeyName() {
        return LMBDocLineBlc.PARENT_ID_BLC_CONTENU;
    }

    @Override
    public String getRefColName() {
        return REF;
    }

    @Override
    public String getStatusesColName() {
        return STATUT;
    }

    @Override
    public String getAMTableName() {
        return null;
    }

    @Override
    public String getAMKeyName() {
        return null;
    }

    @Override
    public String getNicePrefix() {
        return SOURCE_TYPE + "-";
    }

    @Override
    public String getSourceType() {
        return SOURCE_TYPE;
    }

    @Override
    public String getReference() {
        String ref = getDataAsString(REF);
        return ref.isEmpty() ? getNiceId() : ref;
    }

    @Override
    public String getDisplayableLabel() {
        return getReference();
    }

    @Override
    public String getDisplayableStatut(Context context) {
        return getStatut().getDisplayableLib(context);
    }

    @Override
    public String getHeaderTicketLib(Context context) {
        return context.getString(R.string.document_blc);
    }

    @Override
    public String getCodeBarre() {
        return getReference();
    }

    @Override
    public BlcStatut getStatut() {
        return BlcStatut.get(getDataAsString(STATUT));
    }

    public void setStatut(BlcStatut statut) {
        setData(STATUT, statut.name());
    }

    @Override
    public List<BlcStatut> getPossiblesStatus() {
        return Arrays.asList(BlcStatut.values());
    }

    @Override
    public boolean isValidated() {
        return getStatut() == BlcStatut.livre;
    }

    @Override
    public boolean isCancelled() {
        return getStatut() == BlcStatut.annule;
    }

    @Override
    public boolean isBonLivraison() {
        return true;
    }

    /** Delivering takes the articles out of the stock. */
    @Override
    public boolean updateStockOnValidationAllowed() {
        return true;
    }

    @Override
    public void setEnCours() {
        setStatut(BlcStatut.encours);
    }

    @Override
    public void setValidated() {
        super.setValidated();
        setStatut(BlcStatut.livre);
    }

    @Override
    public void cancelDocument() {
        setStatut(BlcStatut.annule);
        doSaveOrUpdate();
    }

    /** The order the delivery note delivers; null when none. */
    public LMBCommande getRelatedCDC() {
        return getLiaison(new UnitaryLiaison<>(new LMBCommande(), "liaisons_commandes_blcs", 2, "id_blc", "id_commande"));
    }

    @Override
    public List<LMBAbstractDocument> getAllRelatedDocs() {
        List<LMBAbstractDocument> docs = new ArrayList<>();
        LMBCommande commande = getRelatedCDC();
        if (commande != null) {
            docs.add(commande);
        }
        return docs;
    }

    /** A delivery note with the lines of the document. */
    public static LMBBlc tranformIntoBlc(LMDocument doc) {
        LMBBlc blc = new LMBBlc(doc.getClient(), doc.getVendeur(), new Date(), doc.getModeCalcul(), doc.getIdTarif());
        blc.addLinesFrom(doc, false);
        blc.doSaveOrUpdate();
        return blc;
    }

    /** The delivery note of an order: its lines, linked to it (liaisons_commandes_blcs). */
    public static LMBBlc createBlcFrom(LMBCommande commande) {
        LMBBlc blc = tranformIntoBlc(commande);
        android.content.ContentValues liaison = new android.content.ContentValues();
        liaison.put("id_commande", commande.getKeyValue());
        liaison.put("id_blc", blc.getKeyValue());
        fr.zalritia.core.database.QueryExecutor.rawInsert("liaisons_commandes_blcs", liaison);
        return blc;
    }

    @Override
    public boolean acceptPayments() {
        return false;
    }

    @Override
    public boolean canAttachSignature() {
        return true;
    }

    @Override
    public boolean hasFidelityManagement() {
        return false;
    }

    @Override
    public boolean printTva() {
        return true;
    }

    @Override
    public String getDocTypeString() {
        return DocTypes.blc.name();
    }

    @Override
    public WrapperType getWrapperType() {
        return WrapperType.blc;
    }

    @Override
    public boolean hasRelatedDocs() {
        return !getAllRelatedDocs().isEmpty();
    }

    @Override
    public AMDocLine createAMLine(JSONObject json) {
        return null;
    }

    @Override
    public AMDocLine createAMLine(long idLine, long idAM, long idArticle, JSONObject json) {
        return null;
    }

    @Override
    public void declencherArticlesEffets(LMBArticleEffetAssocie.Declenchement declenchement, ArticlesEffetsProcess.ListenerArticlesEffets listener) {
    }

    /*
     *  Lines
     */

    @Override
    protected LMBDocLineBlc createLineFrom(LMBDocLineWithCarac lineT, BigDecimal qtyAdded, int nbDecimalesMax) {
        if (!(lineT instanceof LMBDocLineStandard)) {
            return null;
        }
        LMBDocLineStandard std = (LMBDocLineStandard) lineT;
        LMBDocLineBlc line = new LMBDocLineBlc(getKeyValue(), getModeCalcul(), std.getArticle(), qtyAdded, std.getDetailPu(), qtyAdded, std.getPuTtc(), std.getComment(), std.getTaxes(), std.getDocLineCaracs(), std.getNumLine());
        line.setQteNbDecimales(nbDecimalesMax);
        line.setLibelle(std.getLibelle());
        return line;
    }

    @Override
    public LMBDocLineBlc requestNewDocLineArticle(LMBArticle article, BigDecimal qte, DetailPuObject detailPu, BigDecimal pu, String comment) {
        return new LMBDocLineBlc(getKeyValue(), getModeCalcul(), article, qte, detailPu, qte, pu, comment, article.getTaxes(), new ArrayList<DocLineCarac>(), getNextNumLine());
    }

    @Override
    public long addDocLineStdImpl(LMBArticle article, OnResultAddDocLine result) {
        return addDocLineStdImpl(article, BigDecimal.ONE, result);
    }

    @Override
    public long addDocLineStdImpl(LMBArticle article, BigDecimal qte, OnResultAddDocLine result) {
        DetailLineHelper helper = new DetailLineHelper(article, qte, getIdTarif());
        return addDocLineStdImpl(article, qte, helper.getDetailPu(), helper.getPuTtc(), "", result);
    }

    @Override
    public long addDocLineStdImpl(LMBArticle article, BigDecimal qte, DetailPuObject detailPu, BigDecimal pu, String comment, OnResultAddDocLine result) {
        return addDocLineStdImpl(requestNewDocLineArticle(article, qte, detailPu, pu, comment), result);
    }

    @Override
    public long addDocLineStdImpl(SourceAddArticle source, LMBArticle article, BigDecimal qte, DetailPuObject detailPu, BigDecimal pu, String comment, OnResultAddDocLine result) {
        LMBDocLineBlc line = requestNewDocLineArticle(article, qte, detailPu, pu, comment);
        line.addSource(source);
        return addDocLineStdImpl(line, result);
    }

    @Override
    public long addDocLineStdImpl(LMBArticle article, BigDecimal qte, DetailPuObject detailPu, BigDecimal pu, long idParent, List<DocLineCarac> caracs, OnResultAddDocLine result) {
        return addDocLineStdImpl(article, qte, detailPu, pu, idParent, article.getTaxes(), caracs, result);
    }

    @Override
    public long addDocLineStdImpl(LMBArticle article, BigDecimal qte, DetailPuObject detailPu, BigDecimal pu, long idParent, List<LMBTaxe> taxes, List<DocLineCarac> caracs, OnResultAddDocLine result) {
        LMBDocLineBlc line = requestNewDocLineArticle(article, qte, detailPu, pu, "");
        line.setTaxes(taxes);
        line.setDocLineCaracs(caracs != null ? caracs : new ArrayList<>());
        if (idParent > 0) {
            line.setIdParentLine(idParent);
        }
        return addDocLineStdImpl(line, result);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<LMBBlc> CREATOR = new Parcelable.Creator<LMBBlc>() {
        @Override
        public LMBBlc createFromParcel(Parcel in) {
            return new LMBBlc(in);
        }

        @Override
        public LMBBlc[] newArray(int size) {
            return new LMBBlc[size];
        }
    };
}
