/*
 * Maps one row of the review table to a model: its column names, the table and key the base class
 * uses, a note accessor, its event model name and the Parcelable creator.
 */
package fr.zalritia.core.model.articles;

import android.os.Parcel;

import java.util.HashMap;

import fr.zalritia.core.model.LMBMetaModel;

/**
 * A customer's review of an article (avis_articles): a note out of 5, a title and a text.
 */
public class LMBAvisArticle extends LMBMetaModel {
    public static final String SQL_TABLE = "avis_articles";
    public static final String PRIMARY = "id_avis_article";
    public static final String ID_ARTICLE = "id_article";
    public static final String ID_CLIENT = "id_client";
    public static final String NOTE = "note";
    public static final String TITRE = "titre";
    public static final String CORPS = "corps";
    public static final String DATE = "date";

    public LMBAvisArticle() {
        super();
    }

    public LMBAvisArticle(HashMap<String, Object> datas) {
        super(datas);
    }

    protected LMBAvisArticle(Parcel in) {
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
        return new String[]{PRIMARY, ID_ARTICLE, ID_CLIENT, NOTE, TITRE, CORPS, DATE};
    }

    /**
     * Returns the stored value as an int; nothing here holds it within the 0 to 5 range.
     */
    public int getNote() {
        return getDataAsInt(NOTE);
    }

    @Override
    public String getEvtModelName() {
        return "avis_article";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds a review from a Parcel through the protected Parcel constructor, which hands the
     * reading to the base class.
     */
    public static final Creator<LMBAvisArticle> CREATOR = new Creator<LMBAvisArticle>() {
        @Override
        public LMBAvisArticle createFromParcel(Parcel in) {
            return new LMBAvisArticle(in);
        }

        @Override
        public LMBAvisArticle[] newArray(int size) {
            return new LMBAvisArticle[size];
        }
    };
}
