/*
 * Models the header of a stock exit as a row of sorties_stocks: the stock, reason, date, user,
 * comment and status. It can be created from a column map, a Parcel or a JSON object.
 * getEvtModelName gives the name the record carries in events. Its lines are LMBSortieStockLine
 * rows that point back to it through id_sortie_stock.
 */
package fr.zalritia.core.model.sortieStock;

import android.os.Parcel;

import org.json.JSONObject;

import java.util.HashMap;

import fr.zalritia.core.model.LMBMetaModel;

/**
 * Goods taken out of a stock for a reason (breakage, theft, own use...): sorties_stocks, its
 * lines in sorties_stocks_contenu.
 */
public class LMBSortieStock extends LMBMetaModel {
    public static final String SQL_TABLE = "sorties_stocks";
    public static final String PRIMARY = "id_sortie_stock";
    public static final String ID_STOCK = "id_stock";
    public static final String ID_RAISON_SORTIE_STOCK = "id_raison_sortie_stock";
    public static final String DATE = "date";
    public static final String ID_USER = "id_user";
    public static final String COMMENTAIRE = "commentaire";
    public static final String STATUT = "statut";

    public LMBSortieStock() {
        super();
    }

    public LMBSortieStock(HashMap<String, Object> datas) {
        super(datas);
    }

    protected LMBSortieStock(Parcel in) {
        super(in);
    }

    /** Read from a message (or a row as JSON). */
    public LMBSortieStock(JSONObject json) {
        super();
        // Copies only the declared columns, so extra JSON keys are dropped. Missing or JSON-null
        // values are not set, which leaves those columns absent rather than null.
        for (String col : getDBModel()) {
            if (json.has(col) && !json.isNull(col)) {
                setData(col, json.opt(col));
            }
        }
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
        return new String[]{PRIMARY, ID_STOCK, ID_RAISON_SORTIE_STOCK, DATE, ID_USER, COMMENTAIRE, STATUT};
    }

    @Override
    public String getEvtModelName() {
        // This is the model name used when the record is sent as an event; it differs from the
        // table name.
        return "sortie_stock";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LMBSortieStock> CREATOR = new Creator<LMBSortieStock>() {
        @Override
        public LMBSortieStock createFromParcel(Parcel in) {
            return new LMBSortieStock(in);
        }

        @Override
        public LMBSortieStock[] newArray(int size) {
            return new LMBSortieStock[size];
        }
    };
}
