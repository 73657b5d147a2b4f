/*
 * Brand model over catalogue_marques that carries a UI selection flag next to its row data.
 * getArticlesID reads the articles table by id_marque and returns the ids of the brand's articles
 * as strings. The flag is a plain field that the Parcel constructor, which only calls the parent,
 * does not read, so a parcelled brand comes back unselected.
 */
package fr.zalritia.core.model.MetaFilter;

import android.os.Parcel;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.model.LMBMetaModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A brand of the catalogue (catalogue_marques), which the article search can filter on.
 */
public class LMBConstructeur extends LMBMetaModel {

    public static final String SQL_TABLE = "catalogue_marques";
    public static final String PRIMARY = "id_marque";
    public static final String LIB = "lib_marque";

    private boolean selected;

    public LMBConstructeur() {
        super();
    }

    public LMBConstructeur(HashMap<String, Object> datas) {
        super(datas);
    }

    protected LMBConstructeur(Parcel in) {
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
        return new String[]{PRIMARY, LIB};
    }

    @Override
    public String getEvtModelName() {
        return "marque";
    }

    public String getLibelle() {
        return getDataAsString(LIB);
    }

    public void setLibelle(String libelle) {
        setData(LIB, libelle);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** Ids of the articles of the brand. */
    public List<String> getArticlesID() {
        List<String> ids = new ArrayList<>();
        // Ids are read as longs and turned into strings; a brand with no articles gives an empty
        // list.
        for (Long id : QueryExecutor.rawSelectLongs("SELECT id_article FROM articles WHERE id_marque = " + getKeyValue())) {
            ids.add(String.valueOf(id));
        }
        return ids;
    }

    @Override
    public String toString() {
        // toString gives the brand label, so displays built from toString show the brand name.
        return getLibelle();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LMBConstructeur> CREATOR = new Creator<LMBConstructeur>() {
        @Override
        public LMBConstructeur createFromParcel(Parcel in) {
            return new LMBConstructeur(in);
        }

        @Override
        public LMBConstructeur[] newArray(int size) {
            return new LMBConstructeur[size];
        }
    };
}
