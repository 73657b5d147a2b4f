package fr.zalritia.core.model.fidelity;

/* SKELETON */
public class LMBFideliteHisto extends fr.zalritia.core.model.LMBMetaModel {
    public LMBFideliteHisto() {
        super();
    }

    public LMBFideliteHisto(java.util.HashMap<String, Object> datas) {
        super(datas);
    }

    public String getSQLTable() { return null; }
    public String getKeyName() { return null; }
    public String[] getDBModel() { return new String[0]; }
    public int describeContents() { return 0; }
}
