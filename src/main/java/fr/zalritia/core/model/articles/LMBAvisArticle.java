package fr.zalritia.core.model.articles;

/* SKELETON */
public class LMBAvisArticle extends fr.zalritia.core.model.LMBMetaModel {
    public LMBAvisArticle() {
        super();
    }

    public LMBAvisArticle(java.util.HashMap<String, Object> datas) {
        super(datas);
    }

    public String getSQLTable() { return null; }
    public String getKeyName() { return null; }
    public String[] getDBModel() { return new String[0]; }
    public int describeContents() { return 0; }
}
