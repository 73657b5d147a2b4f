package fr.zalritia.core.model.animationMarketing;

/* SKELETON */
public class AMConditionGroupe extends fr.zalritia.core.model.LMBMetaModel {
    public AMConditionGroupe() {
        super();
    }

    public AMConditionGroupe(java.util.HashMap<String, Object> datas) {
        super(datas);
    }

    public String getSQLTable() { return null; }
    public String getKeyName() { return null; }
    public String[] getDBModel() { return new String[0]; }
    public int describeContents() { return 0; }
}
