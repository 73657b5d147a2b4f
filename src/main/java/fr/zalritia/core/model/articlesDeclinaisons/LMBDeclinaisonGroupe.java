package fr.zalritia.core.model.articlesDeclinaisons;

/* SKELETON */
public class LMBDeclinaisonGroupe extends fr.zalritia.core.model.LMBMetaModel {
    public LMBDeclinaisonGroupe() {
        super();
    }

    public LMBDeclinaisonGroupe(java.util.HashMap<String, Object> datas) {
        super(datas);
    }

    public String getSQLTable() { return null; }
    public String getKeyName() { return null; }
    public String[] getDBModel() { return new String[0]; }
    public int describeContents() { return 0; }
}
