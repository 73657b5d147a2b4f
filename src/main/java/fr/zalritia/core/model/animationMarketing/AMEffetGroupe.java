package fr.zalritia.core.model.animationMarketing;

/* SKELETON */
public class AMEffetGroupe extends fr.zalritia.core.model.LMBMetaModel {
    public AMEffetGroupe() {
        super();
    }

    public AMEffetGroupe(java.util.HashMap<String, Object> datas) {
        super(datas);
    }

    public String getSQLTable() { return null; }
    public String getKeyName() { return null; }
    public String[] getDBModel() { return new String[0]; }
    public int describeContents() { return 0; }
}
