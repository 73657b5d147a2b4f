/*
 * Shared base for documents that take no payment, have no marketing animation and can carry a
 * signature. Column list, reference, barcode and label all come from the subclass's column names
 * and its stored reference; when that reference is empty they fall back to the prefixed id. Each
 * article-adding overload builds an unsaved line through requestNewDocLineArticle and fills in its
 * source, taxes, caracs or parent. It then hands the line to LMDocument's addDocLineStdImpl(line,
 * result), which links and writes the line and recomputes the totals.
 */
package fr.zalritia.core.model.document;

import android.content.Context;
import android.os.Parcel;

import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.animationMarketing.AMDocLine;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.LMBTaxe;
import fr.zalritia.core.model.articlesEffets.LMBArticleEffetAssocie;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.process.ArticlesEffetsProcess;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * A document of standard lines that takes no payment and has no marketing animation (a quote, a delivery note):
 * what they share; each names its own tables, statuses and lines.
 */
public abstract class LMBSimpleDocument<L extends LMBDocLineStandard> extends LMDocument<L> {

    protected LMBSimpleDocument() {
        super();
    }

    protected LMBSimpleDocument(Client client, LMBVendeur vendeur, Date date, MODE_CALCUL mode, Long idTarif) {
        super(client, vendeur, date, mode, idTarif);
    }

    protected LMBSimpleDocument(HashMap<String, Object> datas) {
        super(datas);
    }

    protected LMBSimpleDocument(Parcel in) {
        super(in);
    }

    @Override
    public String[] getDBModel() {
        // Columns read and written for these documents: the subclass's key, reference and status
        // columns plus the shared ones. No payment columns are listed, in line with acceptPayments
        // returning false.
        return new String[]{getKeyName(), getRefColName(), "ref_lmb", getStatusesColName(), ID_VENDEUR, ID_CLIENT, NOM_CLIENT, CLIENT_UUID_LM, DATE_SAISIE, DATE_VALIDATION,
                MONTANT_HT, MONTANT_TTC, DETAIL_TAXES, CODEC_REMISE_GLOBALE, SIGNATURE, "note", ID_TARIF, "contact_ref_interne", getUuidCol(), MODE, "source_logiciel"};
    }

    @Override
    public String getContentDocKeyRefName() {
        // Content rows point back at the document through a column of the same name as the
        // document's own key.
        return getKeyName();
    }

    @Override
    public String getAMTableName() {
        // A null table name makes LMDocument.getAMLines return an empty list without running any
        // query.
        return null;
    }

    @Override
    public String getAMKeyName() {
        return null;
    }

    @Override
    public String getNicePrefix() {
        // A source type of "dev" gives the prefix "dev-", so getNiceId returns "dev-12" for key
        // 12.
        return getSourceType() + "-";
    }

    @Override
    public String getReference() {
        String ref = getDataAsString(getRefColName());
        // An empty stored reference falls back to the prefixed id, and that id changes once the
        // document gets its key.
        return ref.isEmpty() ? getNiceId() : ref;
    }

    @Override
    public String getDisplayableLabel() {
        return getReference();
    }

    /** The kind of document (Devis, Bon de livraison), as the home's title names it. */
    @Override
    public String toString() {
        return fr.zalritia.core.CommonsCore.getResourceString(getWrapperType().resString);
    }

    @Override
    public String getDisplayableStatut(Context context) {
        return getStatut().getDisplayableLib(context);
    }

    @Override
    public String getCodeBarre() {
        // The barcode is the reference itself, so it follows the same fallback to the prefixed id.
        return getReference();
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
    public boolean hasRelatedDocs() {
        // True as soon as the base class reports any related document.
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
    public long addDocLineStdImpl(LMBArticle article, OnResultAddDocLine result) {
        // Adds one unit of the article.
        return addDocLineStdImpl(article, BigDecimal.ONE, result);
    }

    @Override
    public long addDocLineStdImpl(LMBArticle article, BigDecimal qte, OnResultAddDocLine result) {
        // DetailLineHelper prices the article for this quantity in the document's price list. The
        // line is then added with an empty comment.
        DetailLineHelper helper = new DetailLineHelper(article, qte, getIdTarif());
        return addDocLineStdImpl(article, helper.getPuTtc(), helper.getDetailPu(), qte, "", result);
    }

    @Override
    public long addDocLineStdImpl(LMBArticle article, BigDecimal qte, DetailPuObject detailPu, BigDecimal pu, String comment, OnResultAddDocLine result) {
        return addDocLineStdImpl(requestNewDocLineArticle(article, qte, detailPu, pu, comment), result);
    }

    @Override
    public long addDocLineStdImpl(SourceAddArticle source, LMBArticle article, BigDecimal qte, DetailPuObject detailPu, BigDecimal pu, String comment, OnResultAddDocLine result) {
        L line = requestNewDocLineArticle(article, qte, detailPu, pu, comment);
        // The source is attached before the line is handed on to be linked and written.
        line.addSource(source);
        return addDocLineStdImpl(line, result);
    }

    @Override
    public long addDocLineStdImpl(LMBArticle article, BigDecimal qte, DetailPuObject detailPu, BigDecimal pu, long idParent, List<DocLineCarac> caracs, OnResultAddDocLine result) {
        // When no taxes are given, the line takes the article's own taxes.
        return addDocLineStdImpl(article, qte, detailPu, pu, idParent, article.getTaxes(), caracs, result);
    }

    @Override
    public long addDocLineStdImpl(LMBArticle article, BigDecimal qte, DetailPuObject detailPu, BigDecimal pu, long idParent, List<LMBTaxe> taxes, List<DocLineCarac> caracs, OnResultAddDocLine result) {
        L line = requestNewDocLineArticle(article, qte, detailPu, pu, "");
        line.setTaxes(taxes);
        // Null caracs become an empty list. The parent is set only when positive, so passing -1
        // leaves a top-level line.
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
}
