package fr.zalritia.core.model.clients;

/* SKELETON */
public class LMBClientAchat extends fr.zalritia.core.model.LMBMetaModel {
    public LMBClientAchat() {
        super();
    }

    public LMBClientAchat(java.util.HashMap<String, Object> datas) {
        super(datas);
    }

    public String getSQLTable() { return null; }
    public String getKeyName() { return null; }
    public String[] getDBModel() { return new String[0]; }
    public int describeContents() { return 0; }
}
