/*
 * Stores history entries for a document identified by uuid_cdc, using LMBMetaModel's key/value
 * data and the histo_commandes table. Each static commandeEvent helper pairs a RefHistoType with a
 * detail object from HistoBonDetails, then builds and saves the entry. The constructor stamps the
 * date, VendeurHolder's current id and the tablet's label. After a save, a device that is not the
 * master sends a CREATE exchange event, and getCSE wraps the entry in CSE_Event.HistoCdc.
 */
package fr.zalritia.core.model.histo;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.clientServeur.CSE_Event;
import fr.zalritia.core.clientServeur.CSEventMaker;
import fr.zalritia.core.clientServeur.devices.TabletDeviceHolder;
import fr.zalritia.core.clientServeur.exchange.ClientServerExchange;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.document.LMBDocLineStandard;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class HistoCommande extends LMBMetaModel implements CSEventMaker {
    /**
     * Rebuilds entries through the protected Parcel constructor, which hands the parcel to
     * LMBMetaModel.
     */
    public static final Parcelable.Creator<HistoCommande> CREATOR = new Parcelable.Creator<HistoCommande>() {
        @Override
        public HistoCommande createFromParcel(Parcel in) {
            return new HistoCommande(in);
        }

        @Override
        public HistoCommande[] newArray(int size) {
            return new HistoCommande[size];
        }
    };
    public static final String SQL_TABLE = "histo_commandes";

    /**
     * The constructor stores name() as text, so renaming a constant changes the value written to
     * ref_type_histo.
     */
    public enum RefHistoType {
        // Valeur distante
        ajout_ligne,
        suppression_ligne,
        maj_qte,
        maj_options,
        maj_ordre_preparation,
        transfert_out,
        transfert_in
    }

    public static final String PRIMARY = "id_histo_cdc";
    public static final String UUID_CDC = "uuid_cdc";
    public static final String REF_TYPE_HISTO = "ref_type_histo";
    public static final String DETAILS_HISTO = "details_histo";
    public static final String DATE = "date";
    public static final String ID_USER = "id_user";
    public static final String TERMINAL_SOURCE = "terminal_source";

    public HistoCommande() {
    }

    public HistoCommande(HashMap<String, Object> content) {
        super(content);
    }

    /**
     * The date is formatted when the object is built, not when it is saved. The user id and
     * terminal label are read from their holders at that same moment.
     */
    public HistoCommande(String uuidCdc, RefHistoType refTypeHisto, JSONObject details){
        setData(UUID_CDC, uuidCdc);
        setData(REF_TYPE_HISTO, refTypeHisto.name());
        setData(DETAILS_HISTO, details);
        setData(DATE , LMBDateFormatters.getFormatterForRequest().format(new Date()));
        setData(ID_USER, VendeurHolder.getCurrentId());
        setData(TERMINAL_SOURCE , TabletDeviceHolder.getInstance().getLib());
    }

    @Override
    public String getSQLTable() {
        return HistoCommande.SQL_TABLE;
    }

    @Override
    public String getKeyName() {
        return HistoCommande.PRIMARY;
    }

    @Override
    public String[] getDBModel() {
        // The key column is not listed here; getKeyName supplies it separately.
        return new String[]{
                HistoCommande.UUID_CDC, HistoCommande.REF_TYPE_HISTO, HistoCommande.DETAILS_HISTO, HistoCommande.DATE, HistoCommande.ID_USER, HistoCommande.TERMINAL_SOURCE
        };
    }

    //Parcelable
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This class keeps no fields of its own, so the superclass data is the whole parcel.
        super.writeToParcel(dest, flags);
    }

    protected HistoCommande(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void readFromParcel(Parcel in) {
    }

    @Override
    public ClientServerExchange.Event getCSE(LMBEvent.Type type) {
        return new CSE_Event.HistoCdc(this);
    }

    @Override
    public void onSaved(long id) {
        super.onSaved(id);
        if(!TabletDeviceHolder.getInstance().getDevice().isMaster()){
            send(LMBEvent.Type.CREATE);
        }
    }

    /**
     * Each helper builds and saves in one step and returns nothing to the caller.
     */
    public static void commandeEventAddLine(String uuidCdc, LMBDocLineStandard line){
        HistoCommande histo = new HistoCommande(uuidCdc, RefHistoType.ajout_ligne, HistoBonDetails.onLineAdded(line));
        histo.save();
    }

    public static void commandeEventRemoveLine(String uuidCdc, LMBDocLineStandard line){
        HistoCommande histo = new HistoCommande(uuidCdc, RefHistoType.suppression_ligne, HistoBonDetails.onLineDeleted(line));
        histo.save();
    }
    /**
     * lastQte becomes qte_before and newQte becomes qte_after in the details.
     */
    public static void commandeEventUpdateQte(String uuidCdc, LMBDocLineStandard line ,  BigDecimal lastQte , BigDecimal newQte){
        HistoCommande histo = new HistoCommande(uuidCdc, RefHistoType.maj_qte, HistoBonDetails.updateQte(line, lastQte, newQte));
        histo.save();
    }

    public static void commandeEventUpdateOrdre(String uuidCdc, LMBDocLineStandard line ,  int ordreBefore , int ordreAfter){
        HistoCommande histo = new HistoCommande(uuidCdc, RefHistoType.maj_ordre_preparation, HistoBonDetails.onOrdreUpdated(line, ordreBefore, ordreAfter));
        histo.save();
    }
}
