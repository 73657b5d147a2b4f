package fr.zalritia.core.model.clients;

/* SKELETON */
public class LMBClientCategorie extends fr.zalritia.core.model.LMBMetaModel {
    public LMBClientCategorie() {
        super();
    }

    public LMBClientCategorie(java.util.HashMap<String, Object> datas) {
        super(datas);
    }

    public String getSQLTable() { return null; }
    public String getKeyName() { return null; }
    public String[] getDBModel() { return new String[0]; }
    public int describeContents() { return 0; }
}
