package fr.zalritia.core.model.sortieStock;

/* SKELETON */
public class LMBSortieStock extends fr.zalritia.core.model.LMBMetaModel {
    public LMBSortieStock() {
        super();
    }

    public LMBSortieStock(java.util.HashMap<String, Object> datas) {
        super(datas);
    }

    public String getSQLTable() { return null; }
    public String getKeyName() { return null; }
    public String[] getDBModel() { return new String[0]; }
    public int describeContents() { return 0; }
}
