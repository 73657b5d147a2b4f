/*
 * Models one line of a stock exit as a row of sorties_stocks_contenu: an article and its quantity,
 * with an optional serial number. The line is linked to its header by id_sortie_stock. Like the
 * header, it is built from a column map, a Parcel or a JSON object, and it exposes the article id
 * and quantity as typed values.
 */
package fr.zalritia.core.model.sortieStock;

import android.os.Parcel;

import org.json.JSONObject;

import java.util.HashMap;

import fr.zalritia.core.model.LMBMetaModel;

/**
 * An article taken out of stock with its quantity (sorties_stocks_contenu).
 */
public class LMBSortieStockLine extends LMBMetaModel {
    public static final String SQL_TABLE = "sorties_stocks_contenu";
    public static final String PRIMARY = "id_sortie_stock_contenu";
    public static final String ID_SORTIE_STOCK = "id_sortie_stock";
    public static final String ID_ARTICLE = "id_article";
    public static final String QTE = "qte";
    public static final String NUMERO_SERIE = "numero_serie";

    public LMBSortieStockLine() {
        super();
    }

    public LMBSortieStockLine(HashMap<String, Object> datas) {
        super(datas);
    }

    protected LMBSortieStockLine(Parcel in) {
        super(in);
    }

    /** Read from a message (or a row as JSON). */
    public LMBSortieStockLine(JSONObject json) {
        super();
        // Same column filter as the header: unknown keys are ignored and JSON nulls leave the
        // column unset, e.g. {"qte": 2, "numero_serie": null} sets only qte.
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
        return new String[]{PRIMARY, ID_SORTIE_STOCK, ID_ARTICLE, QTE, NUMERO_SERIE};
    }

    public long getIdArticle() {
        return getDataAsLong(ID_ARTICLE);
    }

    public java.math.BigDecimal getQte() {
        // Read as a BigDecimal, so a fractional quantity keeps its exact decimal value.
        return getDataAsBigDecimal(QTE);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LMBSortieStockLine> CREATOR = new Creator<LMBSortieStockLine>() {
        @Override
        public LMBSortieStockLine createFromParcel(Parcel in) {
            return new LMBSortieStockLine(in);
        }

        @Override
        public LMBSortieStockLine[] newArray(int size) {
            return new LMBSortieStockLine[size];
        }
    };
}
