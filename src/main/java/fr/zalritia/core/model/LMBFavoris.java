package fr.zalritia.core.model;

/* SKELETON */
public class LMBFavoris extends fr.zalritia.core.model.LMBMetaModel {
    public LMBFavoris() {
        super();
    }

    public LMBFavoris(java.util.HashMap<String, Object> datas) {
        super(datas);
    }

    public String getSQLTable() { return null; }
    public String getKeyName() { return null; }
    public String[] getDBModel() { return new String[0]; }
    public int describeContents() { return 0; }
}
