package fr.zalritia.core.model;



/* SKELETON */
public class LMBMagasin extends LMBMetaModel {
    public String getSQLTable() { return null; }
    public String getKeyName() { return null; }
    public String[] getDBModel() { return null; }
    public int describeContents() { return 0; }
}
