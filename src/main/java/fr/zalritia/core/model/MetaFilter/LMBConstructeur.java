package fr.zalritia.core.model.MetaFilter;

import fr.zalritia.core.model.LMBMetaModel;

/* SKELETON */
public class LMBConstructeur extends LMBMetaModel {
    public String getSQLTable() { return null; }
    public String getKeyName() { return null; }
    public String[] getDBModel() { return null; }
    public int describeContents() { return 0; }
}
