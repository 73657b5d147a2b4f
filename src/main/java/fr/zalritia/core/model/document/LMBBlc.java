/*
 * Models a delivery note whose status is stored by constant name under blc_statut. The overrides
 * give the table, key, line table and reference column that its parent type works with. A new note
 * starts as encours; setValidated moves it to livre without saving, while cancelDocument moves it
 * to annule and saves at once. tranformIntoBlc copies another document's lines into a new saved
 * note, and createBlcFrom also writes the link row to the order, which getRelatedCDC reads back.
 * Only standard lines can be copied into a delivery note.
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
 * A delivery note (blcs) of the articles of an order, with its lines (blcs_contenu).
 */
public class LMBBlc extends LMBSimpleDocument<LMBDocLineBlc> {

    /**
     * Table, key and column names that the overrides below return; they must match the database
     * columns.
     */
    public static final String SQL_TABLE = "blcs";
    public static final String PRIMARY = "id_blc";
    public static final String STATUT = "blc_statut";
    public static final String REF = "ref_blc";
    public static final String CONTENT_TABLE = LMBDocLineBlc.SQL_TABLE;
    public static final String SOURCE_TYPE = "BLC";

    /**
     * Statuses are stored by constant name, so renaming a constant makes stored notes read as
     * encours through get.
     */
    public enum BlcStatut implements withDisplayableLib {
        encours(R.string.status_blc_encours),
        prepare(R.string.status_blc_prepare),
        livre(R.string.status_blc_livre),
        annule(R.string.status_blc_cancelled);

        /**
         * String resource id, returned both as the identifier and, resolved, as the label.
         */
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
            // valueOf throws for an unknown name or a null one; catching Exception covers both, so
            // a note with no status reads as encours.
            try {
                return valueOf(name);
            } catch (Exception e) {
                return encours;
            }
        }
    }

    public LMBBlc() {
        super();
        // A new note starts encours; the map and Parcel constructors keep whatever status their
        // data holds.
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
        // Each line read from JSON is bound to this note's key and calculation mode.
        return new LMBDocLineBlc(getKeyValue(), getModeCalcul(), json);
    }

    @Override
    public String getContentKeyName() {
        return LMBDocLineBlc.PRIMARY;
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
    public String getSourceType() {
        return SOURCE_TYPE;
    }

    @Override
    public String getHeaderTicketLib(Context context) {
        return context.getString(R.string.document_blc);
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
        // All four statuses, in declaration order.
        return Arrays.asList(BlcStatut.values());
    }

    @Override
    public boolean isValidated() {
        // Only livre counts as validated; prepare does not.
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
        // Runs the parent's validation first, then sets livre; unlike cancelDocument it does not
        // save.
        super.setValidated();
        setStatut(BlcStatut.livre);
    }

    @Override
    public void cancelDocument() {
        setStatut(BlcStatut.annule);
        // Cancelling saves at once.
        doSaveOrUpdate();
    }

    /** The order the delivery note delivers; null when none. */
    public LMBCommande getRelatedCDC() {
        // Looks up with the same table, type 2 and columns that createBlcFrom writes.
        return getLiaison(new UnitaryLiaison<>(new LMBCommande(), "liaisons_commandes_blcs", 2, "id_blc", "id_commande"));
    }

    @Override
    public List<LMBAbstractDocument> getAllRelatedDocs() {
        // Holds at most one document, the order, and is empty when no link exists.
        List<LMBAbstractDocument> docs = new ArrayList<>();
        LMBCommande commande = getRelatedCDC();
        if (commande != null) {
            docs.add(commande);
        }
        return docs;
    }

    /** A delivery note with the lines of the document. */
    public static LMBBlc tranformIntoBlc(LMDocument doc) {
        // The new note is dated now and takes the client, seller, calculation mode and tariff of
        // the source.
        LMBBlc blc = new LMBBlc(doc.getClient(), doc.getVendeur(), new Date(), doc.getModeCalcul(), doc.getIdTarif());
        blc.addLinesFrom(doc, false);
        blc.doSaveOrUpdate();
        // its reference (BLC-12), stored with its next save, as the history lists it
        blc.setData(REF, blc.getNiceId());
        return blc;
    }

    /** The delivery note of an order: its lines, linked to it (liaisons_commandes_blcs). */
    public static LMBBlc createBlcFrom(LMBCommande commande) {
        // The note is built and saved before the link row is written, and its key fills id_blc.
        LMBBlc blc = tranformIntoBlc(commande);
        android.content.ContentValues liaison = new android.content.ContentValues();
        liaison.put("id_commande", commande.getKeyValue());
        liaison.put("id_blc", blc.getKeyValue());
        // Type 2 must match the type getRelatedCDC looks up, or the order is not found.
        liaison.put("id_liaison_type", 2);
        fr.zalritia.core.database.QueryExecutor.rawInsert("liaisons_commandes_blcs", liaison);
        return blc;
    }

    @Override
    public String getDocTypeString() {
        return DocTypes.blc.name();
    }

    @Override
    public WrapperType getWrapperType() {
        return WrapperType.blc;
    }

    /*
     *  Lines
     */

    @Override
    protected LMBDocLineBlc createLineFrom(LMBDocLineWithCarac lineT, BigDecimal qtyAdded, int nbDecimalesMax) {
        // Only standard lines are converted; any other kind of line gives null.
        if (!(lineT instanceof LMBDocLineStandard)) {
            return null;
        }
        LMBDocLineStandard std = (LMBDocLineStandard) lineT;
        // The same quantity fills both quantity arguments of the constructor, as in
        // requestNewDocLineArticle.
        LMBDocLineBlc line = new LMBDocLineBlc(getKeyValue(), getModeCalcul(), std.getArticle(), std.getPuTtc(), std.getDetailPu(), qtyAdded, qtyAdded, std.getComment(), std.getTaxes(), std.getDocLineCaracs(), std.getNumLine());
        line.setQteNbDecimales(nbDecimalesMax);
        // The constructor takes no label, so the source line's label is copied afterwards.
        line.setLibelle(std.getLibelle());
        return line;
    }

    @Override
    public LMBDocLineBlc requestNewDocLineArticle(LMBArticle article, BigDecimal pu, DetailPuObject detailPu, BigDecimal qte, String comment) {
        // A line added by hand takes the article's own taxes, no characteristics and the next line
        // number.
        return new LMBDocLineBlc(getKeyValue(), getModeCalcul(), article, pu, detailPu, qte, qte, comment, article.getTaxes(), new ArrayList<DocLineCarac>(), getNextNumLine());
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
