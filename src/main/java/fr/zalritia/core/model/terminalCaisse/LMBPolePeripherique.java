package fr.zalritia.core.model.terminalCaisse;

/* SKELETON */
public class LMBPolePeripherique extends fr.zalritia.core.model.LMBMetaModel {
    public LMBPolePeripherique() {
        super();
    }

    public LMBPolePeripherique(java.util.HashMap<String, Object> datas) {
        super(datas);
    }

    public String getSQLTable() { return null; }
    public String getKeyName() { return null; }
    public String[] getDBModel() { return new String[0]; }
    public int describeContents() { return 0; }
}
