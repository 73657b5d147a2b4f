package fr.zalritia.core.model.terminalCaisse;

/* SKELETON */
public class LMBTiroirCaisse extends fr.zalritia.core.model.LMBMetaModel {
    public LMBTiroirCaisse() {
        super();
    }

    public LMBTiroirCaisse(java.util.HashMap<String, Object> datas) {
        super(datas);
    }

    public String getSQLTable() { return null; }
    public String getKeyName() { return null; }
    public String[] getDBModel() { return new String[0]; }
    public int describeContents() { return 0; }
    public enum CaisseControleMode { non, optionnelle, obligatoire }
    public enum PrelevementPreferences { total, saisie_fonds_laisse }
}
