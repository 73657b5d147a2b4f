package fr.zalritia.core.model.inventaire;

/* SKELETON */
public class LMBInventaire extends fr.zalritia.core.model.LMBMetaModel {
    public LMBInventaire() {
        super();
    }

    public LMBInventaire(java.util.HashMap<String, Object> datas) {
        super(datas);
    }

    public String getSQLTable() { return null; }
    public String getKeyName() { return null; }
    public String[] getDBModel() { return new String[0]; }
    public int describeContents() { return 0; }
}
