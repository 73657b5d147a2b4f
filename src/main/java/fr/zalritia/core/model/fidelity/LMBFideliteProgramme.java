package fr.zalritia.core.model.fidelity;

/* SKELETON */
public class LMBFideliteProgramme extends fr.zalritia.core.model.LMBMetaModel {
    public LMBFideliteProgramme() {
        super();
    }

    public LMBFideliteProgramme(java.util.HashMap<String, Object> datas) {
        super(datas);
    }

    public String getSQLTable() { return null; }
    public String getKeyName() { return null; }
    public String[] getDBModel() { return new String[0]; }
    public int describeContents() { return 0; }
}
