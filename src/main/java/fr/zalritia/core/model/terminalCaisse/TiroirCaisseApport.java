package fr.zalritia.core.model.terminalCaisse;

/* SKELETON */
public class TiroirCaisseApport extends fr.zalritia.core.model.LMBMetaModel {
    public TiroirCaisseApport() {
        super();
    }

    public TiroirCaisseApport(java.util.HashMap<String, Object> datas) {
        super(datas);
    }

    public String getSQLTable() { return null; }
    public String getKeyName() { return null; }
    public String[] getDBModel() { return new String[0]; }
    public int describeContents() { return 0; }
}
