package fr.zalritia.core.model.caisseControle;

/* SKELETON */
public class LMBTerminalModeOuverture extends fr.zalritia.core.model.LMBMetaModel {
    public LMBTerminalModeOuverture() {
        super();
    }

    public LMBTerminalModeOuverture(java.util.HashMap<String, Object> datas) {
        super(datas);
    }

    public String getSQLTable() { return null; }
    public String getKeyName() { return null; }
    public String[] getDBModel() { return new String[0]; }
    public int describeContents() { return 0; }
}
