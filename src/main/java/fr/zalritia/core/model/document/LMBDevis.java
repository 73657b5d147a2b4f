/*
 * Models a quote whose status is stored by constant name under devis_statut. A quote starts as
 * ensaisie, and setValidated moves ensaisie or encours to valide. setAccepted and setRejected then
 * set accepte or refuse and save. Only accepte counts as validated, and a quote never moves stock.
 * getAllRelatedDocs gathers the sales and orders linked to the quote. transformIntoDevis copies
 * any document's lines into a new saved quote, and createDevisFrom copies a quote the same way.
 */
package fr.zalritia.core.model.document;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.LMBUUID;
import fr.zalritia.core.R;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.withDisplayableLib;
import fr.zalritia.core.printer.wrappers.WrapperType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * A quote (devis) to a customer, with its lines (devis_contenu); accepted, it becomes a sale or an order.
 */
public class LMBDevis extends LMBSimpleDocument<LMBDocLineDevis> {

    /**
     * Table, key and column names that the overrides below return; they must match the database
     * columns.
     */
    public static final String SQL_TABLE = "devis";
    public static final String PRIMARY = "id_devis";
    public static final String STATUT = "devis_statut";
    public static final String REF = "ref_devis";
    public static final String CONTENT_TABLE = LMBDocLineDevis.SQL_TABLE;
    public static final String SOURCE_TYPE = "DEV";

    /**
     * Statuses are stored by name; a stored name that is unknown or absent reads as ensaisie
     * through get.
     */
    public enum DevisStatut implements withDisplayableLib {
        ensaisie(R.string.status_devis_ensaisie),
        encours(R.string.status_devis_encours),
        valide(R.string.status_devis_valide),
        accepte(R.string.status_devis_accepte),
        refuse(R.string.status_devis_refuse);

        private final int lib;

        DevisStatut(int lib) {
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

        /** The status of a name; ensaisie when unknown. */
        public static DevisStatut get(String name) {
            // valueOf throws for unknown or null names; the catch turns both into ensaisie.
            try {
                return valueOf(name);
            } catch (Exception e) {
                return ensaisie;
            }
        }
    }

    public LMBDevis() {
        super();
        // A new quote starts ensaisie; the map and Parcel constructors keep the status their data
        // holds.
        setData(STATUT, DevisStatut.ensaisie.name());
    }

    public LMBDevis(Client client, LMBVendeur vendeur, Date date, MODE_CALCUL mode, Long idTarif) {
        super(client, vendeur, date, mode, idTarif);
        setData(STATUT, DevisStatut.ensaisie.name());
    }

    public LMBDevis(HashMap<String, Object> datas) {
        super(datas);
    }

    protected LMBDevis(Parcel in) {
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
    public String getEvtModelName() {
        return "devis";
    }

    @Override
    public LMBUUID.ID_TYPE getTypeObjectIdForLmUuid() {
        return LMBUUID.ID_TYPE.ID_TYPE_DEVIS;
    }

    @Override
    public String getContentTableName() {
        return CONTENT_TABLE;
    }

    @Override
    public LMBDocLineDevis fromJsonObject(JSONObject json) {
        // Each line read from JSON is bound to this quote's key and calculation mode.
        return new LMBDocLineDevis(getKeyValue(), getModeCalcul(), json);
    }

    @Override
    public String getContentKeyName() {
        return LMBDocLineDevis.PRIMARY;
    }

    @Override
    public String getContentParentKeyName() {
        return LMBDocLineDevis.PARENT_ID_DEVIS_CONTENU;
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
    public String getSourceType() {
        return SOURCE_TYPE;
    }

    @Override
    public String getHeaderTicketLib(Context context) {
        return context.getString(R.string.document_devis);
    }

    @Override
    public DevisStatut getStatut() {
        return DevisStatut.get(getDataAsString(STATUT));
    }

    public void setStatut(DevisStatut statut) {
        setData(STATUT, statut.name());
    }

    @Override
    public List<DevisStatut> getPossiblesStatus() {
        return Arrays.asList(DevisStatut.values());
    }

    @Override
    public boolean isValidated() {
        // A quote that is only valide is not validated here; only accepte counts.
        return getStatut() == DevisStatut.accepte;
    }

    @Override
    public boolean isCancelled() {
        return getStatut() == DevisStatut.refuse;
    }

    @Override
    public boolean updateStockOnValidationAllowed() {
        // Neither validating nor accepting a quote changes stock.
        return false;
    }

    /** The customer accepted the quote. */
    public void setAccepted() {
        // accepte is set before setValidated, whose check leaves accepte alone: from ensaisie the
        // trace is accepte, then the parent's validation, no change to valide, a save, then the
        // save below, so the quote is saved twice.
        setStatut(DevisStatut.accepte);
        setValidated();
        doSaveOrUpdate();
    }

    /** The customer refused the quote. */
    public void setRejected() {
        // Refusing saves but, unlike acceptance, does not run the parent's validation.
        setStatut(DevisStatut.refuse);
        doSaveOrUpdate();
    }

    @Override
    public void setEnCours() {
        // Sets the status only; nothing is saved.
        setStatut(DevisStatut.encours);
    }

    /** A quote made ready is valid, for its customer to accept; an accepted or refused one keeps its status. */
    @Override
    public void setValidated() {
        super.setValidated();
        // For example, ensaisie or encours becomes valide, while valide, accepte and refuse stay
        // as they are.
        if (getStatut() == DevisStatut.ensaisie || getStatut() == DevisStatut.encours) {
            setStatut(DevisStatut.valide);
        }
        // Saves on every call, including when setAccepted calls it.
        doSaveOrUpdate();
    }

    @Override
    public void cancelDocument() {
        // Cancelling a quote marks it refused and saves it.
        setRejected();
    }

    /** Its options (print, send, accept, a sale or an order from it) are offered in the basket. */
    @Override
    public List<DocumentOptions> getDocumentOptions() {
        // A new list is built on each call, so changing it does not change OPTIONS_GENERALES.
        return new ArrayList<>(Arrays.asList(DocumentOptions.OPTIONS_GENERALES));
    }

    @Override
    public List<LMBAbstractDocument> getAllRelatedDocs() {
        List<LMBAbstractDocument> docs = new ArrayList<>();
        // Sales linked with type 6 come first, then orders linked with type 3; either list may
        // hold several documents or none.
        docs.addAll(getLiaisons(new MultipleLiaison<>(new LMBVente(), "liaisons_devis_ventes", 6, "id_devis", "id_vente")));
        docs.addAll(getLiaisons(new MultipleLiaison<>(new LMBCommande(), "liaisons_devis_commandes", 3, "id_devis", "id_commande")));
        return docs;
    }

    /** A new quote with the lines of the document (a basket turned into a quote). */
    public static LMBDevis transformIntoDevis(LMDocument doc) {
        // The new quote is dated now, starts ensaisie and takes the client, seller, calculation
        // mode and tariff of the source.
        LMBDevis devis = new LMBDevis(doc.getClient(), doc.getVendeur(), new Date(), doc.getModeCalcul(), doc.getIdTarif());
        devis.addLinesFrom(doc, false);
        devis.doSaveOrUpdate();
        return devis;
    }

    /** A copy of the quote, under a new reference. */
    public static LMBDevis createDevisFrom(LMBDevis source) {
        // The copy starts ensaisie with today's date, and no link between the two quotes is
        // recorded.
        return transformIntoDevis(source);
    }

    @Override
    public String getDocTypeString() {
        return DocTypes.dev.name();
    }

    @Override
    public WrapperType getWrapperType() {
        return WrapperType.dev;
    }

    /*
     *  Lines
     */

    @Override
    protected LMBDocLineDevis createLineFrom(LMBDocLineWithCarac lineT, BigDecimal qtyAdded, int nbDecimalesMax) {
        // Only standard lines are converted; any other kind of line gives null.
        if (!(lineT instanceof LMBDocLineStandard)) {
            return null;
        }
        LMBDocLineStandard std = (LMBDocLineStandard) lineT;
        // Unlike a delivery note line, a quote line takes a single quantity plus the quote's
        // tariff id; the label is copied after construction.
        LMBDocLineDevis line = new LMBDocLineDevis(getKeyValue(), getModeCalcul(), std.getArticle(), std.getPuTtc(), std.getDetailPu(), qtyAdded, std.getComment(), std.getTaxes(), std.getDocLineCaracs(), std.getNumLine(), getIdTarif());
        line.setQteNbDecimales(nbDecimalesMax);
        line.setLibelle(std.getLibelle());
        return line;
    }

    @Override
    public LMBDocLineDevis requestNewDocLineArticle(LMBArticle article, BigDecimal pu, DetailPuObject detailPu, BigDecimal qte, String comment) {
        // A line added by hand takes the article's own taxes, no characteristics and the next line
        // number.
        return new LMBDocLineDevis(getKeyValue(), getModeCalcul(), article, pu, detailPu, qte, comment, article.getTaxes(), new ArrayList<DocLineCarac>(), getNextNumLine(), getIdTarif());
    }

    public static final Parcelable.Creator<LMBDevis> CREATOR = new Parcelable.Creator<LMBDevis>() {
        @Override
        public LMBDevis createFromParcel(Parcel in) {
            return new LMBDevis(in);
        }

        @Override
        public LMBDevis[] newArray(int size) {
            return new LMBDevis[size];
        }
    };
}
