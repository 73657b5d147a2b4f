/*
 * Maps a row of articles_favoris, where the article id itself is the key and ordre holds the
 * favourite's position.
 */
package fr.zalritia.core.model;

import android.os.Parcel;

import java.util.HashMap;

/**
 * A favourite article shown first at checkout (articles_favoris), in its order.
 */
public class LMBFavoris extends LMBMetaModel {
    public static final String SQL_TABLE = "articles_favoris";
    public static final String PRIMARY = "id_article";
    public static final String ORDRE = "ordre";

    public LMBFavoris() {
        super();
    }

    public LMBFavoris(HashMap<String, Object> datas) {
        super(datas);
    }

    protected LMBFavoris(Parcel in) {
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
        return new String[]{PRIMARY, ORDRE};
    }

    public long getIdArticle() {
        // The key column is id_article, so the article id is the model's key value, with -1 as the
        // fallback that getKeyValue passes when no key is set.
        return getKeyValue();
    }

    public int getOrdre() {
        // The position is read as an int from whatever value is stored under ordre.
        return getDataAsInt(ORDRE);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds a favourite from a Parcel through the protected constructor.
     */
    public static final Creator<LMBFavoris> CREATOR = new Creator<LMBFavoris>() {
        @Override
        public LMBFavoris createFromParcel(Parcel in) {
            return new LMBFavoris(in);
        }

        @Override
        public LMBFavoris[] newArray(int size) {
            return new LMBFavoris[size];
        }
    };
}
