package fr.zalritia.core.model.ouvertureTiroir;

/* SKELETON */
public class MotifOuvertureTiroir extends fr.zalritia.core.model.LMBMetaModel {
    public MotifOuvertureTiroir() {
        super();
    }

    public MotifOuvertureTiroir(java.util.HashMap<String, Object> datas) {
        super(datas);
    }

    public String getSQLTable() { return null; }
    public String getKeyName() { return null; }
    public String[] getDBModel() { return new String[0]; }
    public int describeContents() { return 0; }
}
