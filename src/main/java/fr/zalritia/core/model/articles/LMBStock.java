package fr.zalritia.core.model.articles;

import fr.zalritia.core.model.LMBMetaModel;

/* SKELETON */
public class LMBStock extends LMBMetaModel {
    public String getSQLTable() { return null; }
    public String getKeyName() { return null; }
    public String[] getDBModel() { return null; }
    public int describeContents() { return 0; }
}
